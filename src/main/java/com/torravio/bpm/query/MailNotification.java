/*
 * Sends one mail for each notification field in the request whose name starts with _USER_NOTIFY. A
 * field is skipped when RegistryNotification.manageHistory returns false. Otherwise its companion
 * CLASSNAME, MESSAGE and MAIL fields are read and cleared, and a MailSender is started with them.
 * execute sets the shared detail field before the getters read from it.
 */
package com.torravio.bpm.query;

import com.torravio.bpm.maintenance.RegistryNotification;
import com.torravio.bpm.query.mail.AbstractMailTemplate;
import com.torravio.common.MailSender;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.query.QueryCommand;

import java.util.ArrayList;
import java.util.List;

public class MailNotification extends QueryCommand {

	private static final long serialVersionUID = 1L;
	private Detail detail;

	public Detail execute(Detail pDetail) throws Exception {
		detail = pDetail;
		String subject = null;
		for (Field f : getUsersToNotify(pDetail)) {
			//Si ya se notifico no volver a hacerlo
			if  (!new RegistryNotification().manageHistory( f.getStringValue(),pDetail) ) {
				continue;
			}
			subject = AbstractMailTemplate.getNotificationOrder(getClassName(f));
			// When the class name yields no subject, the fixed "TorraVio Informa" subject is used.
			// The address is lower-cased before sending.
			sendMail(((subject != null) ? subject : "TorraVio Informa"), getMessage(f), getMail(f).toLowerCase());
		}
		return detail;
	}

	private List<Field> getUsersToNotify(Detail pDetail) throws Exception {
		List<Field> l = new ArrayList<Field>();
		for (Field f : pDetail.getFields()) {
			if (f.getName().indexOf("_USER_NOTIFY") == 0) {
				l.add(f);
			}
		}
		return l;
	}

	private String getMessage(Field f) throws Exception {
		String m = (String) detail.findFieldByName("MESSAGE" + f.getName()).getValue();
		// Each getter empties its field after reading it, so a later pass over the same detail
		// finds blank values.
		detail.findFieldByName("MESSAGE" + f.getName()).setValue("");
		return m;
	}

	private String getMail(Field f) throws Exception {
		String m = (String) detail.findFieldByName("MAIL" + f.getName()).getValue();
		detail.findFieldByName("MAIL" + f.getName()).setValue("");
		return m;
	}

	private String getClassName(Field f) throws Exception {
		String m = (String) detail.findFieldByName("CLASSNAME" + f.getName()).getValue();
		detail.findFieldByName("CLASSNAME" + f.getName()).setValue("");
		return m;
	}

	private boolean sendMail(String subject, String text, String email) throws Exception {
		TorravioLogger.getLogger().info(" Subject :: " + subject + " mail :: " + email);
		MailSender ms = new MailSender(subject, text, email);
		// The sender is started with start(), and true is returned without waiting for any
		// outcome.
		ms.start();
		return true;
	}
}

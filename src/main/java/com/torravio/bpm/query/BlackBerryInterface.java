/*
 * Splices a footer link, built from the "mail.fotter" property, into notification messages, but
 * only when the _AUT_ESTADO field equals AUTORIZACION. execute stores the detail and a properties
 * handler in fields that the helpers read, so it must run before them. For each field whose name
 * starts with _USER_NOTIFY, it looks up the companion CLASSNAME and MESSAGE fields. When the class
 * name yields a notification subject, the footer is formatted with five parameters and replaces
 * the marker in that MESSAGE field.
 */
package com.torravio.bpm.query;

import com.torravio.bpm.query.mail.AbstractMailTemplate;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.query.QueryCommand;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class BlackBerryInterface extends QueryCommand {

	private static final long serialVersionUID = 1L;
	private Detail detail;
	private PropertiesHandler ph;

	public Detail execute(Detail pDetail) throws Exception {
		detail = pDetail;
		ph = new PropertiesHandler("fitbpm");
		Object autoEstado = detail.findFieldByNameCreate("_AUT_ESTADO").getValue();
		// Any other status, including a null value, returns the detail untouched.
		if (!"AUTORIZACION".equals(autoEstado)) {
			return detail;
		}
		String subject = null;
		for (Field f : getUsersToNotify(pDetail)) {
			subject = AbstractMailTemplate.getNotificationOrder(getClassName(f));
			// A user whose class name gives no subject keeps the message unchanged.
			if (subject != null) {
				addLinkBlackBerry(getMessage(f), f, getParams(pDetail, f));
			}
		}
		return detail;
	}

	private void addLinkBlackBerry(String data, Field f, Object[] params) throws Exception {
		String marker = "<!--BlackBerry-->";
		String link = ph.getStringValue("mail.fotter");
		// The property is a MessageFormat pattern whose placeholders {0} to {4} take the values
		// built by getParams.
		link = MessageFormat.format(link, params);
		Integer position = data.indexOf(marker);
		// Only the first marker is replaced, and a message without a marker is left as it is.
		if (position >= 0) {
			String newData = data.substring(0, position) + link
					+ data.substring(position + marker.length(), data.length());
			detail.findFieldByName("MESSAGE" + f.getName()).setValue(newData);
		}
	}

	private Object[] getParams(Detail pDetail, Field f) throws Exception {
		Object[] params = new Object[5];
		String secuencia = detail.findFieldByNameCreate("SECAUTORIZACION").getStringValue();
		String bpmInstance = detail.findFieldByNameCreate("BPMInstanceName").getStringValue();
		bpmInstance = bpmInstance == null ? "" : bpmInstance;
		String numMensaje = detail.findFieldByNameCreate("_ORIGIN_MESSAGE").getStringValue();
		params[0] = f.getValue();
		params[1] = secuencia;
		// An instance name with a dot after its first character, e.g. "A.1", is sent with flag
		// "1". Otherwise the origin message number is sent with flag "0". A leading dot counts as
		// no dot.
		params[2] = bpmInstance.indexOf('.') > 0 ? bpmInstance : numMensaje;
		params[3] = pDetail.getOriginOffice();
		params[4] = bpmInstance.indexOf('.') > 0 ? "1" : "0";
		return params;
	}

	private List<Field> getUsersToNotify(Detail pDetail) throws Exception {
		List<Field> l = new ArrayList<Field>();
		for (Field f : pDetail.getFields()) {
			// indexOf equal to 0 means the name starts with the prefix. For example, _USER_NOTIFY1
			// pairs with MESSAGE_USER_NOTIFY1 and CLASSNAME_USER_NOTIFY1.
			if (f.getName().indexOf("_USER_NOTIFY") == 0) {
				l.add(f);
			}
		}
		return l;
	}

	private String getMessage(Field f) throws Exception {
		return (String) detail.findFieldByName("MESSAGE" + f.getName()).getValue();
	}

	private String getClassName(Field f) throws Exception {
		return (String) detail.findFieldByName("CLASSNAME" + f.getName()).getValue();
	}
}

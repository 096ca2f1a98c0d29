/*
 * A command whose forward step hands the whole detail to MailNotification and returns its result,
 * and whose reverse step returns the detail unchanged.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.query.MailNotification;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

/**
 * Enviar un e-mail a una lista de usuarios
 */
public class MailNotificationSender extends MaintenanceCommand {

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		return new MailNotification().execute(pDetail);
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

}

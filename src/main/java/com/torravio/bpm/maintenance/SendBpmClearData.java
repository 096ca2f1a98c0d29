/*
 * Sends the detail through BPMClient with both _BPM_CLASSNAME and BPMInstanceName set to the
 * BpmFitRuleClear class name; reverse does nothing.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.client.BPMClient;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class SendBpmClearData extends MaintenanceCommand {

	@Override
	public Detail executeNormal(Detail detail) throws Exception {

		detail.findFieldByNameCreate("_BPM_CLASSNAME").setValue("com.torravio.bpm.maintenance.BpmFitRuleClear");
		detail.findFieldByNameCreate("BPMInstanceName").setValue("com.torravio.bpm.maintenance.BpmFitRuleClear");
		BPMClient bpm = new BPMClient();
		// The detail that comes back replaces the local reference, so the caller receives the
		// response rather than the request.
		detail = bpm.sendSerializable(detail);
		
		return detail;
	}

	@Override
	public Detail executeReverse(Detail detail) throws Exception {
		return detail;
	}

}

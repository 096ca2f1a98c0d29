package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMClient;
import com.torravio.dto.management.Detail;
import com.torravio.processor.query.QueryCommand;

/**
 * Obtiene informacion de la tarea de jBPM, basandose en el ID de la
 * instancia del proceso
 */
public class BPMStatus extends QueryCommand {

	public Detail execute(Detail pDetail) throws Exception {
		BPMClient bpm = new BPMClient();
		String instancename=pDetail.findFieldByNameCreate("BPMInstance").getStringValue();
		// The remote side reads the instance from BPMInstanceName and runs the class named in
		// _BPM_CLASSNAME.
		pDetail.findFieldByNameCreate("BPMInstanceName").setValue(instancename);
		pDetail.findFieldByNameCreate("_BPM_CLASSNAME").setValue("com.torravio.bpm.command.BPMStatusData");
		return bpm.sendSerializable(pDetail);
	}

}

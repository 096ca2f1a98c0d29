/*
 * Signals a BPM process with a transaction outcome: _TRNSTATUS 2 sends "OK", 3 sends "NO", and any
 * other value raises BPM-07. The answer is also stored in RESPONSE, and the "detail" variable is
 * written back before the signal.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class BPMSendMessage extends MaintenanceCommand {
	private static final long serialVersionUID = 1L;

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		BPMProcessor client = new BPMProcessor((String) pDetail.findFieldByName("BPMInstanceName").getValue());
		
		Detail det = (Detail) client.getVariable("detail");
		
		String response = getBPMStatus((String) pDetail.findFieldByName("_TRNSTATUS").getValue());
		pDetail.findFieldByNameCreate("RESPONSE").setValue(response);
		client.setVariable("detail",det);
		client.sendSignSub(response);
		
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * Non-numeric status text makes Integer.valueOf throw NumberFormatException before the switch.
	 */
	private String getBPMStatus(String transactionStatus) throws Exception{
		switch (Integer.valueOf(transactionStatus)) {
		case 2: return "OK";
		case 3: return "NO";
		default: throw new TorravioException("BPM-07", "ESTATUS {0} NO RECONOCIDO PRA BPM", transactionStatus);
		} 
	}
	
}

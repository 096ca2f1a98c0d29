/*
 * Ends the BPM process instance whose id BPMHelper takes from the detail, then has BPMHelper
 * update the status for that id; the reverse call returns the detail unchanged.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class BPMFinishFlow extends MaintenanceCommand {

	private static final long serialVersionUID = 1L;

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		String pid = BPMHelper.getInstance().getPID(pDetail);
		try{
			BPMProcessor client = new BPMProcessor(pid);
			client.end();
		}catch(Exception e){}
		BPMHelper.getInstance().updateStatus(pid);
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

}

package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMClient;
import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.dto.management.Detail;

/**
 * Inicializa un flujo BPM
 * <b>Parameters:</b> Identificador de flujo
 */
public class BPMInitFlowFinish extends BPMInitFlow {

	
	private static final long serialVersionUID = 1L;

	/**
	 * Al finalizar el llamado normal del comando se preguntan los hilos por autorizaciones registradas
	 */
	public Detail executeNormal(Detail pDetail) throws Exception {
		// Clears any earlier instance name and takes the flow key from the command parameter
		// before sending the detail to the BPM client.
		pDetail.findFieldByNameCreate(BPM_INSTANCE).setValue(null);
		pDetail.findFieldByNameCreate("_FLOWNAME").setValue(getParameter());
		BPMClient bpm = new BPMClient(); 
		pDetail = bpm.sendSerializable(pDetail);

		// An ended flow returns normally with _BPMEND reset, and a non-zero response code also
		// returns. Otherwise a commitable exception reports that authorization has started.
		String end = pDetail.findFieldByNameCreate("_BPMEND").getStringValue();
		if (end!= null && end.compareTo("1")==0){
			pDetail.findFieldByNameCreate("_BPMEND").setValue(null);
			return pDetail;
		}
		if(pDetail.getResponse()!=null && !pDetail.getResponse().getCode().equals("0")){
			return pDetail;
		}
		throw new TorravioCommitableException("BPM-1000","SE HA INICIADO EL PROCESO DE AUTORIZACION");
	}
	

}

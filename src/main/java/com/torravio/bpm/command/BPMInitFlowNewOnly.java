package com.torravio.bpm.command;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

/**
 * Inicializa un flujo BPM si se trata de una nueva inserccion
 * <b>Parameters:</b> Identificador de flujo
 */
public class BPMInitFlowNewOnly extends BPMInitFlow {

	
	private static final long serialVersionUID = 1L;

	/**
	 * En finalizar el llamado normal del comando se inicia el flujo
	 */
	public Detail executeNormal(Detail pDetail) throws Exception {
		Field f = pDetail.findFieldByNameCreate("NUEVA");
		if(f!=null && f.getValue()!=null && f.getStringValue().compareTo("SI")==0){
			return super.executeNormal(pDetail);
		}
		return pDetail;
	}

   
}

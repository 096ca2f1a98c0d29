/*
 * Starts the flow through BPMInitFlow, then reads back the process detail stored under DETAIL. If
 * that detail has _BPMEND equal to "1", its fields are copied into the caller's detail, which is
 * returned.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import org.apache.log4j.Logger;

/**
 * Inicializa un flujo BPM
 * <b>Parameters:</b> Identificador de flujo
 */
public class BPMInitFlowWait extends BPMInitFlow {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = TorravioLogger.getLogger();
	/**
	 * En finalizar el llamado normal del comando se inicia el flujo
	 */
	public Detail executeNormal(Detail pDetail) throws Exception {
		LOG.debug("Antes de crear el flujo");
		super.executeNormal(pDetail);
		// The pid comes from the caller's detail, where registerFlow stamps it; the return value
		// of super is not used.
		String pid = pDetail.findFieldByNameCreate(BPM_INSTANCE).getStringValue();
		LOG.debug("PID: del flujo "+pid);
		if (pid!=null){
			BPMProcessor c = new BPMProcessor(pid);
			LOG.debug("PID: actividad "+c.findActualStates());
			Detail det = (Detail) c.getVariable(DETAIL);
			String val = det.findFieldByNameCreate("_BPMEND").getStringValue();
			LOG.debug("PID: detail "+ det.toErrorXml());
			if(val!=null && val.compareTo("1")==0){
				// Fields of the same name are overwritten and missing ones are created.
				for(Field f: det.getFields()){				
					pDetail.findFieldByNameCreate(f.getName()).setValue(f.getValue());
				}
			}
			
		}
		LOG.debug("Detail Respuesta"+pDetail.toErrorXml());
		return pDetail;
	}
	
	
}

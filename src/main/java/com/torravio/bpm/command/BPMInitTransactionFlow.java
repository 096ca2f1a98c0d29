/*
 * Starts or continues a BPM process for a transaction and reports its next step. _BPM_KEY must be
 * a non-empty string, or a BPM-020 exception names the command parameter. createOrModify reuses
 * the process in _BPM_ID or starts the one named by the parameter. The pid goes back to _BPM_ID,
 * and a Tflowinstance row holding pid, key, ended flag and current activity is saved.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tflowinstance;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPMInitTransactionFlow extends MaintenanceCommand {

	private static final long serialVersionUID = 1L;

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		TorravioLogger.getLogger().info(pDetail.toErrorXml());
		String key = pDetail.findFieldByNameCreate("_BPM_KEY").getStringValue();
		if(key!=null && key.compareTo("")!=0){
			BPMProcessor client = createOrModify(pDetail);
			String pid = client.getPid();
			pDetail.findFieldByNameCreate("_BPM_ID").setValue(pid);
			// Reloads the process by pid so the ended flag and states reflect it after
			// createOrModify.
			client = new BPMProcessor(pid);
			Tflowinstance fi = new Tflowinstance(pid, key, client.getProcessInstance().isEnded()?"1":"0");
			List<String> states = client.findActualStates();
			// Only the first current activity is used. For activity "revision" it reads
			// "revision_NEXT" and "revision_NEXT_FIELDS". A deleted flow has none: its activity is "".
			String actual=states.isEmpty()?"":states.get(0);
			pDetail.findFieldByNameCreate("_BPM_NEXT").setValue(client.getVariable(actual+"_NEXT"));
			pDetail.findFieldByNameCreate("_BPM_VALUES").setValue(client.getVariable(actual+"_NEXT_FIELDS"));
			fi.setActividadactual(actual);
			Helper.saveOrUpdate(fi);
			return pDetail;
		}
		throw new TorravioException("BPM-020","NO SE HA PODIDO DETERMINAR EL KEY DEL FLUJO {0}", getParameter());
	}

	/**
	 * Any non-null _BPM_ID, even an empty one, is continued by updating its _BPM_VALUES and
	 * _BPM_FIELDS variables. Otherwise a new process starts with those values and the database
	 * timestamp as _ORIGIN_TIME.
	 */
	private BPMProcessor createOrModify(Detail pDetail) throws Exception {
		BPMProcessor client = null;
		String id = pDetail.findFieldByNameCreate("_BPM_ID").getStringValue();
		if (id!=null){
			client = new BPMProcessor(id);
			client.setVariable("_BPM_VALUES", pDetail.findFieldByNameCreate("_BPM_VALUES").getValue());
			client.setVariable("_BPM_FIELDS", pDetail.findFieldByNameCreate("_BPM_FIELDS").getValue());
		}else{
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("_ORIGIN_TIME", ApplicationDates.getInstance().getDataBaseTimestamp());
			parameters.put("_BPM_VALUES", pDetail.findFieldByNameCreate("_BPM_VALUES").getValue());
			parameters.put("_BPM_FIELDS", pDetail.findFieldByNameCreate("_BPM_FIELDS").getValue());
			client = new BPMProcessor(getParameter(), parameters);
		}
		return client;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

}

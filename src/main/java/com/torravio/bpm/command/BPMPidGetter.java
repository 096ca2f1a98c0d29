/*
 * Finds the BPM process tied to a solicitude. It reads CSOLICITUD and SECUENCIA from the first
 * TSOLICITUD record and loads that solicitude, then uses its message number to load the
 * Tflowinstance. The instance name goes into BPMInstanceName and the solicitude status into
 * _TRNSTATUS, which BPMSendMessage reads.
 */
package com.torravio.bpm.command;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.Tflowinstance;
import com.torravio.hb.persistence.soli.Tsolicitude;
import com.torravio.hb.persistence.soli.TsolicitudeKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class BPMPidGetter extends MaintenanceCommand {
	private static final long serialVersionUID = 1L;
	
	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {

		String messageNumber = getMessageNumber(Long.valueOf(getFieldFromTable(pDetail, "TSOLICITUD", "CSOLICITUD")),
												Integer.valueOf(getFieldFromTable(pDetail, "TSOLICITUD", "SECUENCIA")), pDetail.getCompany());

		Tflowinstance flowInstance = Helper.getSession().get(
				Tflowinstance.class, messageNumber);

		// A missing flow row raises BPM-07 naming the message number.
		if (flowInstance == null) {
			throw new TorravioException("BPM-07", "SIN FLUJO PARA LA SOLICITUD {0}", messageNumber);
		}

		pDetail.findFieldByNameCreate("BPMInstanceName").setValue(flowInstance.getNombreinstancia());
		pDetail.findFieldByNameCreate("_TRNSTATUS").setValue(getFieldFromTable(pDetail, "TSOLICITUD", "CESTATUSSOLICITUD"));

		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}


	/**
	 * Only the first record of the named table is read, and a missing field raises BPM-06. The
	 * value is cast to String, so a value of another type fails with ClassCastException.
	 */
	private String getFieldFromTable(Detail pDetail, String tableName, String fieldName) throws Exception{
		Field field = pDetail.findTableByName(tableName).getRecords().iterator().next().findFieldByName(fieldName);
		if(field == null)
			throw new TorravioException("BPM-06", "SIN CAMPO {0} EN LA TABLA {1}", fieldName, tableName);
		return (String)field.getValue();
	}

	/**
	 * The key joins number and sequence with the default expiry timestamp and the company passed
	 * as cperson.
	 */
	private String getMessageNumber(Long cSolicitud, Integer sequence, Integer cperson) throws Exception{
		TsolicitudeKey key = new TsolicitudeKey(cSolicitud, sequence, ApplicationDates.getDefaultExpiryTimestamp(), cperson);
		Tsolicitude solicitude = Helper.getSession().get(Tsolicitude.class, key);
		return solicitude.getNumeromensaje();
	}

}

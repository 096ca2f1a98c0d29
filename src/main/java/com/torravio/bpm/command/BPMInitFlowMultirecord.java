/*
 * Starts the inherited flow for a single-record change, then stops with a commitable BPM-1000
 * exception saying verification and authorization began. The table comes from the alias in _TABLE;
 * an unknown alias skips all of this.
 */
package com.torravio.bpm.command;

import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

/**
 * Inicia el flujo de modificacion de registros
 */
public class BPMInitFlowMultirecord extends BPMInitFlow {

	private static final long serialVersionUID = 1L;

	public Detail executeNormal(Detail pDetail) throws Exception {
		Table t = pDetail.findTableByAlias(pDetail.findFieldByNameCreate("_TABLE").getStringValue());
		if(t!=null){
			// Exactly one record is allowed, so an empty table also fails here.
			if(t.getRecordCount()!=1){
				throw new TorravioException("DVI237","NO PUEDE MODIFICAR Y/O INSERTAR MAS DE UN REGISTRO A LA VEZ");
			}
			Record r = t.getRecords().iterator().next();
			// A negative VERSIONCONTROL returns without a flow. Otherwise _RECORD becomes 0 and
			// _WEBRECORD keeps the record's number.
			if(r.findFieldByName("VERSIONCONTROL").getIntegerValue()>=0){
				pDetail.findFieldByNameCreate("_RECORD").setValue(0);
				pDetail.findFieldByNameCreate("_WEBRECORD").setValue(r.getNumber());
				TorravioLogger.getLogger().debug(pDetail.toErrorXml());
				super.executeNormal(pDetail);
				throw new TorravioCommitableException("BPM-1000","SE HA INICIADO EL PROCESO DE VERIFICACION-AUTORIZACION");
			}
		}
		return pDetail;
	}

}

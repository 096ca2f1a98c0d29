/*
 * Runs the transaction named by the fields __EVENT_SUBSYSTEM__, __EVENT_TRANSACTION__ and
 * __EVENT_VERSION__ on the flow's original message, taking session, terminal and user from the
 * current request. After a successful send, processLoanForBack checks the first TAUTORIZACIONFLUJO
 * record of the untouched original. Subsystem 06 with transaction 2200 sends that original a
 * second time as 05/7700/01. Success sets _BPMEND to "1", and any failure clears it and rethrows.
 */
package com.torravio.bpm.common;

import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

/**
 * 
 *          Ejecuta el periodo 
 * 
 */
public class BPMExecuteTransaction extends AbstractBpmProcess {
    
    private static final String BPMEND="_BPMEND";
    
    /**
     * Ejecuta la transaccion indicada en los campos del evento con el mensaje origen del periodo
     */
    @Override
    public Detail execute(Detail pDetail) throws Exception {
        String pSubsystem =pDetail.findFieldByNameCreate("__EVENT_SUBSYSTEM__").getStringValue();
        String pTransaction=pDetail.findFieldByNameCreate("__EVENT_TRANSACTION__").getStringValue();
        String pVersion=pDetail.findFieldByNameCreate("__EVENT_VERSION__").getStringValue();
        // Cloned before the header is rewritten, so the follow-up in processLoanForBack starts
        // from the unchanged original.
        Detail originalDetail=pDetail.cloneMe();
        try{
        this.setDetailHeader(pDetail, pSubsystem, pTransaction, pVersion);
        pDetail=this.send(pDetail);
        pDetail.findFieldByNameCreate(BPMExecuteTransaction.BPMEND).setValue("1");
        // Runs after the main send; if it throws, the catch blocks below clear _BPMEND on the main
        // send's reply and rethrow.
        processLoanForBack(originalDetail);
        return pDetail;
        }catch(TorravioException e){
            TorravioLogger.getLogger().warn(e,e);
            pDetail.findFieldByNameCreate(BPMExecuteTransaction.BPMEND).setValue(null);
            // A TorravioException's code and message are kept in _BPM_FIT_RES; other exceptions
            // only clear the flag.
            GeneralResponse gr=new GeneralResponse(e.getCode(),  e.getMessage());
            pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(gr);
            throw e;
        } catch (Exception e) {
            TorravioLogger.getLogger().warn(e,e);
            pDetail.findFieldByNameCreate(BPMExecuteTransaction.BPMEND).setValue(null);
            throw e;
        }
        
    }
    
    private void setDetailHeader(Detail pDetail,String pSubsystem,String pTransaction,String pVersion) throws Exception{
            pDetail.setSubsystem(pSubsystem);
            pDetail.setTransaction(pTransaction);
            pDetail.setVersion(pVersion);
            // Session, terminal and user come from the message bound to the current request, not
            // from the stored message.
            pDetail.setSessionid(RequestData.getDetail().getSessionid());
            pDetail.setTerminal(RequestData.getDetail().getTerminal());
            pDetail.setUser(RequestData.getDetail().getUser());
            pDetail.findFieldByNameCreate("__BPM_CALL_").setValue("1");
            
            /**
             * limpiar valores de la respuesta original
             */
            for(Field f:pDetail.getFields()){
            // Same cleanup as the origin resend: RESPONSE, _AUT_ESTADO and every name starting
            // with _USER_ are emptied.
            if (f.getName().compareTo("RESPONSE")==0||
                    f.getName().indexOf("_USER_")==0||f.getName().compareTo("_AUT_ESTADO")==0)
                    f.setValue(null);
        }
        }
    
    private void processLoanForBack(Detail pDetail) throws Exception{
        Table t=pDetail.findTableByName("TAUTORIZACIONFLUJO");
        if (t==null)
            return;
        // Only the first record of the table is examined; a missing or empty table, or a record
        // without the subsystem field, ends the check.
        Record record=t.getRecords().isEmpty()?null:t.getRecords().iterator().next();
        if(record!=null){
            if(record.findFieldByName("TSUBSISTEMATRANSACCIONES+CSUBSISTEMA")==null)
                return;
            String subsystem=(String)record.findFieldByName("TSUBSISTEMATRANSACCIONES+CSUBSISTEMA").getValue();
            String transaction=(String)record.findFieldByName("TSUBSISTEMATRANSACCIONES+CTRANSACCION").getValue();
            // Example: subsystem "06" with transaction "2200" sends the clone again as subsystem
            // "05", transaction "7700", version "01", with SECUENCIASOLICITUD 1 and
            // CHECKBACKTOBCKARULES "1"; any other pair sends nothing.
            if("06".compareTo(subsystem)==0 && "2200".compareTo(transaction)==0){
                this.setDetailHeader(pDetail, "05", "7700", "01");
                pDetail.findFieldByNameCreate("SECUENCIASOLICITUD").setValue(1);
                pDetail.findFieldByNameCreate("CHECKBACKTOBCKARULES").setValue("1");
                // The reply of this second send is flagged locally but not returned, so execute
                // still returns the main send's reply.
                pDetail=this.send(pDetail);
                pDetail.findFieldByNameCreate(BPMExecuteTransaction.BPMEND).setValue("1");
            }
        }
        
    }


}

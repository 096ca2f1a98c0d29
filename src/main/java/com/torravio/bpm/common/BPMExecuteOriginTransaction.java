/*
 * Resends the flow's original message through the inherited send after clearing response and user
 * values from its earlier run. It flags the reply as finished, or clears the flag on failure.
 */
package com.torravio.bpm.common;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

public class BPMExecuteOriginTransaction extends AbstractBpmProcess {

     
    @Override
    public Detail execute(Detail pDetail) throws Exception {
        TorravioLogger.getLogger().debug("Numero de tablas del mensaje original "+pDetail.getTablesCount()); 

        // Fields named RESPONSE or _AUT_ESTADO, and any name starting with _USER_, are emptied so
        // that earlier results are not sent again.
        for(Field f:pDetail.getFields()){
            if (f.getName().compareTo("RESPONSE")==0||
                    f.getName().indexOf("_USER_")==0||f.getName().compareTo("_AUT_ESTADO")==0)
                    f.setValue(null);
        }
        try{
        // _AUTOLOTE and __BPM_CALL_ are set to "1" on every resend.
        pDetail.findFieldByNameCreate("_AUTOLOTE").setValue("1");
                                            pDetail.findFieldByNameCreate("__BPM_CALL_").setValue("1");
        
        pDetail=this.send(pDetail);
        // _BPMEND "1" is set on the reply only. On failure it is cleared on the message that was
        // sent, and a TorravioException's code and message are also stored in _BPM_FIT_RES before
        // rethrowing.
        pDetail.findFieldByNameCreate("_BPMEND").setValue("1");
        
        return pDetail;
        }catch(TorravioException e){
            TorravioLogger.getLogger().warn("TorravioException al procesar el perido BPM, el flujo se marcara como no terminado",e);
            pDetail.findFieldByNameCreate("_BPMEND").setValue(null);
            GeneralResponse gr=new GeneralResponse(e.getCode(),  e.getMessage());
            pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(gr);
            throw e;
        } catch (Exception e) {
            TorravioLogger.getLogger().warn("Exception al procesar el perido BPM, el flujo se marcara como no terminado",e);
            pDetail.findFieldByNameCreate("_BPMEND").setValue(null);
            throw e;
        }
        
    }


}

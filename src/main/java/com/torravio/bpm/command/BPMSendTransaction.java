/*
 * Signals the process named in _BPM_ID with the action in _BPM_ACTION through sendSignSub. It then
 * reports the next step of the resulting state back in the detail and stores the detail's
 * _BPM_NEXT_VALUES on the process.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.List;

public class BPMSendTransaction extends MaintenanceCommand {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        BPMProcessor client = new BPMProcessor((String)pDetail.findFieldByName("_BPM_ID").getValue());
        client.sendSignSub(pDetail.findFieldByName("_BPM_ACTION").getStringValue());
        List<String> states=client.findActualStates();
        // Only the first current state is read; if the signal leaves the process at node S,
        // _BPM_NEXT receives the variable "S_NEXT".
        String actual=states.get(0);
        pDetail.findFieldByNameCreate("_BPM_NEXT").setValue(client.getVariable(actual+"_NEXT"));

        client.setVariable("_BPM_NEXT_VALUES", pDetail.findFieldByName("_BPM_NEXT_VALUES").getValue());
        return pDetail;
    }

    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }

}

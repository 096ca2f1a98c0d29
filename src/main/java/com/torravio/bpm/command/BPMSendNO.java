/*
 * Sends a NO decision to the process whose pid BPMHelper reads from the detail. It passes the
 * command parameter when one is set and otherwise uses the no-argument sendNO. It then has
 * BPMHelper refresh that process's status.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class BPMSendNO extends MaintenanceCommand {

    private static final long serialVersionUID = 1L;

    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        String pid = BPMHelper.getInstance().getPID(pDetail);
        BPMProcessor client = new BPMProcessor(pid);
        String parameter = this.getParameter();
        if (parameter==null) {
            client.sendNO();
        } else {
            client.sendNO(parameter);
        }
        BPMHelper.getInstance().updateStatus(pid);
        return pDetail;
    }

    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }
}

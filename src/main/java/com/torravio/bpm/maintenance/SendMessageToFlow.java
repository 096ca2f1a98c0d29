/*
 * Passes the whole detail to BPMClient.sendSerializable and returns the detail it gives back; the
 * reverse run returns the detail untouched.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.client.BPMClient;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class SendMessageToFlow extends MaintenanceCommand {

    public Detail executeNormal(Detail pDetail) throws Exception {

        BPMClient bpm = new BPMClient();

        pDetail = bpm.sendSerializable(pDetail);

        return pDetail;
    }

    public Detail executeReverse(Detail detail) throws Exception {

        return detail;
    }

}

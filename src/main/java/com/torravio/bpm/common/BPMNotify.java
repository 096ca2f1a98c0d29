/*
 * Sends a notification message built by prepareDetail with the codes "CON", "01", "8005", "01",
 * carrying the users in _USER_NOTIFY and the BPMInstanceName. It then records those users in
 * __BPMAUTHUSERS__ on the request's message and stamps _NOTIFY_TIME on the input message. The
 * input message is returned, not the reply of the send.
 */
package com.torravio.bpm.common;

import com.torravio.common.ApplicationDates;
import com.torravio.common.RequestData;
import com.torravio.dto.management.Detail;

public class BPMNotify extends AbstractBpmProcess{
    
    private static final String AUTH="_USER_NOTIFY";
    
    @Override
    public Detail execute(Detail pDetail) throws Exception {
        Detail det=this.prepareDetail( pDetail, "CON", "01", "8005", "01");
        det.findFieldByNameCreate("_USER_NOTIFY").setValue(pDetail.findFieldByNameCreate("_USER_NOTIFY").getValue());
        det.findFieldByNameCreate("BPMInstanceName").setValue(pDetail.findFieldByNameCreate("BPMInstanceName").getValue());
        det.findFieldByNameCreate("_AUTOLOTE").setValue("1");
        // When no message is bound to the request, the notification itself is bound, so the lookup
        // after the send has a message to write to.
        if(RequestData.getDetail()==null)
            RequestData.setSession(det);
        this.send( det);
          RequestData.getDetail().findFieldByNameCreate("__BPMAUTHUSERS__").setValue(pDetail.findFieldByNameCreate(BPMNotify.AUTH).getStringValue());
          pDetail.findFieldByNameCreate("_NOTIFY_TIME").setValue(ApplicationDates.getDBTimestamp());
          return pDetail;
    }

    
        
}

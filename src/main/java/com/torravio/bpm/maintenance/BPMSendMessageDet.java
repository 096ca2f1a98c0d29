/*
 * Relays an authorization decision to a running workflow instance. executeNormal reads the
 * instance name from the incoming detail, checks that the user may act on the flow state, pushes
 * the detail into the active sub-flow and merges observations and missing fields from the flow's
 * stored detail. It then maps the transaction status to OK or NO, advances the recommendation
 * level, stores the merged detail back on the instance and sends the signal. The protected
 * response field keeps the last mapped status, and the reverse step returns its input unchanged.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.ApplicationDates;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.Map;

/**
 * Envia el mensaje de autorizacion a la instancia correcta
 */

public class BPMSendMessageDet extends MaintenanceCommand {

    /**
     * Set by executeNormal to "OK" or "NO" before the signal is sent; it is protected, so
     * subclasses can read it.
     */
    protected String response;

    private static final long serialVersionUID = 1L;

    private static final String DETAIL = "detail";

    private static final Double MONTO = 1000000.00;

    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        // The caller must supply the instance name; a null value stops the command with BPM-10
        // before any flow access.
        String pid = (String) pDetail.findFieldByNameCreate("BPMInstanceName").getValue(); // get from the original
                                                                                           // transaction

        if (pid == null) {
            throw new TorravioException("BPM-10", "NOMBRE DE INSTANCIA DE FLUJO NO ENCONTRADO");
        }

        BPMProcessor client = new BPMProcessor(pid);
        // The flow's "detail" variable is the source that the loop below merges from.
        Detail det = (Detail) client.getVariable(BPMSendMessageDet.DETAIL);

        Detail detVar = (Detail) client.getVariable("det");

        // Authorization is checked against the command parameter and the caller's user before
        // anything is written to the flow.
        if (!client.getAuthorizer(this.getParameter(), pDetail.getUser())) {
            throw new TorravioException("BPM-12", "EL USUARIO {0} NO ESTA AUTORIZADO PARA MODIFICAR EL FLUJO",
                    pDetail.getUser());
        }

        // On the first message the "det" variable is seeded from the current "detail". Later calls
        // keep that first snapshot, while "detail" is overwritten near the end.
        if (detVar == null) {
            client.setVariable("det", det);
        }

        Field fOBS = pDetail.findFieldByNameCreate("_BPM_OBS");
        // The sub-flow is handled before observations are stamped, because the state it returns is
        // part of the stamp.
        String state = manageSubFlow(client, pDetail);

        // Example: state S1, user U1 and note "ok" give "|S1 @ U1 @ ok".
        if (fOBS.getValue() != null) {
            String newObs = "|" + state + " @ " + pDetail.getUser() + " @ " + fOBS.getValue();
            fOBS.setValue(newObs);
        }
        // The stored _BPM_OBS history is prepended to the new note. Other stored fields are copied
        // only when the incoming detail lacks them, so values sent with the message win.
        for (Field f: det.getFields()) {

            if (f.getName().compareTo("_BPM_OBS") == 0) {
                manageObs(f, pDetail);
            } else {
                if (pDetail.findFieldByName(f.getName()) == null) {
                    pDetail.findFieldByNameCreate(f.getName()).setValue(f.getValue());
                }
            }
        }

        // A null status stops the command with BPM-11.
        String status = (String) pDetail.findFieldByNameCreate("_TRNSTATUS").getValue();

        if (status == null) {
            throw new TorravioException("BPM-11", "ESTATUS DE INSTANCIA DE FLUJO NO ENCONTRADO");
        }
        // Status "2" maps to OK and "3" maps to NO; any other value throws BPM-07.
        response = this.getBPMStatus(status);

        pDetail.findFieldByNameCreate("RESPONSE").setValue(response);

        // Each message moves the recommendation one level: N1 to N2, N2 to N3, N3 to "-". Other
        // values, including null, are left as they are.
        if (pDetail.findFieldByNameCreate("_RECOM") != null) {
            String recomendacion = (String) pDetail.findFieldByNameCreate("_RECOM").getValue();
            if ("N1".equals(recomendacion)) {
                pDetail.findFieldByNameCreate("_RECOM").setValue("N2");
            } else if ("N2".equals(recomendacion)) {
                pDetail.findFieldByNameCreate("_RECOM").setValue("N3");
            } else if ("N3".equals(recomendacion)) {
                pDetail.findFieldByNameCreate("_RECOM").setValue("-");
            }

        }
        // The merged detail replaces the instance's "detail" variable before the signal is sent.
        client.setVariable(BPMSendMessageDet.DETAIL, pDetail);

        try {
            // After a successful send, the observation field of the returned detail is emptied.
            client.sendSign(state, response);
            fOBS.setValue("");
        } catch (Exception e) {
            // On failure the error text is recorded in _BPM_FIT_RES and the detail is stored
            // again. Any error while recording is swallowed, so the original exception is the one
            // rethrown.
            try {
                pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(e.getMessage());
                client.setVariable(BPMSendMessageDet.DETAIL, pDetail);
            } catch (Exception e1) {
            }
            fOBS.setValue("");
            throw e;
        }
        return pDetail;
    }

    /**
     * Concatenates the stored history and then the new note, with null read as empty. Example:
     * "|S1 @ U1 @ a" + "|S2 @ U2 @ b".
     */
    private void manageObs(Field f, Detail pDetail) throws Exception {
        String oldOBS = f.getStringValue();
        if (oldOBS == null) {
            oldOBS = "";
        }
        Field obs = pDetail.findFieldByNameCreate("_BPM_OBS");
        String newObs = obs.getStringValue();
        if (newObs == null) {
            newObs = "";
        }
        obs.setValue(oldOBS + newObs);

    }

    private String manageSubFlow(BPMProcessor client, Detail pDetail) throws Exception {

        // The state comes from the command parameter; when it is absent, the first of the flow's
        // current states is used.
        String state = this.getParameter();
        if (state == null) {
            // extract it from the flow itself
            state = client.findActualStates().iterator().next();
        }

        // Sub-variables are keyed by state, and each value is a map whose "detail" entry is that
        // sub-flow's detail. With no such detail nothing is written, but the state is still
        // returned.
        Detail detSubAct = (Detail) ((Map) client.getSubVariables().get(state)).get(DETAIL);
        if (detSubAct != null) {
            copyHeaderValues(detSubAct, pDetail);
            // ponemos el nodo del que estamos mandando el mensaje
            detSubAct.findFieldByNameCreate("_BPMNODE").setValue(state);
            // procesamos el nodo
            String executionId = client.findExecutionId(state);
            // A second processor is bound to that state's execution id, so the detail lands on the
            // sub-flow execution rather than on the parent instance.
            BPMProcessor subClient = new BPMProcessor(executionId); // crear un procesador con executionid
            subClient.setVariable(DETAIL, detSubAct);
        }
        return state;

    }

    /**
     * Copia los valores de cabecera de la autorizacion al detalle del subflujo: user, subsystem, transaction,
     * version, terminal, originbranch, originoffice y area
     */
    private void copyHeaderValues(Detail flowDetail, Detail authDetail) throws Exception {
        flowDetail.setUser(authDetail.getUser());
        flowDetail.setSubsystem(authDetail.getSubsystem());
        flowDetail.setTransaction(authDetail.getTransaction());
        flowDetail.setVersion(authDetail.getVersion());
        flowDetail.setTerminal(authDetail.getTerminal());
        flowDetail.setOriginBranch(authDetail.getOriginBranch());
        flowDetail.setOriginOffice(authDetail.getOriginOffice());
        flowDetail.setArea(authDetail.getArea());
        // Also stamps the authorization time with the database timestamp.
        flowDetail.findFieldByNameCreate("_AUTH_TIME").setValue(
                ApplicationDates.getInstance().getDataBaseTimestamp());
    }

    /**
     * A status that is not numeric fails here with NumberFormatException.
     */
    private String getBPMStatus(String transactionStatus) throws Exception {
        switch (Integer.valueOf(transactionStatus)) {
            case 2:
                return "OK";
            case 3:
                return "NO";
            default:
                throw new TorravioException("BPM-07", "ESTATUS {0} NO RECONOCIDO PARA BPM", transactionStatus);
        }
    }

    @Override
    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }

}

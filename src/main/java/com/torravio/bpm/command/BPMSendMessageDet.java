/*
 * Records one user's authorization on a running BPM process instance and then signals the process
 * forward. It reads the instance id from BPMInstanceName and checks the user with getAuthorizer.
 * It merges observations into the last subflow, the origin detail and the incoming detail, and
 * hands the sent detail to a subactor execution if one exists. It maps _TRNSTATUS to the response
 * passed to sendSign. The process variables detail, det, origin, AUTH_COUNT and AUTHn are the
 * shared state. Each call stores a snapshot under the next AUTHn key.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.ApplicationDates;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.List;
import java.util.Map;

import org.hibernate.ObjectNotFoundException;

public class BPMSendMessageDet extends MaintenanceCommand {

    /**
     * Set by manageStatus and read later in executeNormal, so manageStatus must run before
     * RESPONSE is filled and before sendSign is called.
     */
    protected String response;
    private static final long serialVersionUID = 1L;
    private static final String OBSERVACIONES = "USUARIO: ";
    private static final String USERNOTIFY = "_USER_ORIGENNOTIFY";
    private static final String TAGMAIL = "@";
    private static final String DETAIL = "detail";
    private static final String BPM_OBS = "_BPM_OBS";

    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        // A missing instance name stops the command with BPM-10 before any process lookup.
        String pid = (String) pDetail.findFieldByNameCreate("BPMInstanceName").getValue();
        verifyNull(pid);

        // Encontramos el cliente del actual proceso
        BPMProcessor client = BPMProcessor.findProcessInstanceById(pid);

        // det is the detail already stored on the process; detVar is only used to decide whether
        // the "det" variable has to be initialised.
        Detail det = (Detail) client.getVariable(DETAIL);
        Detail detVar = (Detail) client.getVariable("det");
        if (!client.getAuthorizer(this.getParameter(), pDetail.getUser())) {
            throw new TorravioException("BPM-12", "EL USUARIO {0} NO ESTA AUTORIZADO PARA MODIFICAR EL FLUJO", pDetail.getUser());
        }
        // On the first authorization AUTH_COUNT is absent, so the count starts at 0 and becomes 1
        // below, which stores the snapshot as AUTH1.
        Integer authCount = (Integer) client.getVariable("AUTH_COUNT");
        if (authCount == null) {
            authCount = 0;
        }

        /**
         * Adiciono los detalles de la transaccion en el detalle De del cliente
         * actual y formateo las observaciones
         */
        addObs(client.getPid(), pDetail, det);
        // Runs after addObs, so origin receives the formatted observation line that addObs may
        // have written into det.
        setObsOrigin(client, det);
        setDetail(client, det, detVar);
        // Manejo los flujos de las pantallas
        Field fOBS = pDetail.findFieldByNameCreate(BPM_OBS);
        // Runs before manageSubObs, so a subactor detail receives only the observation just typed,
        // not the one merged with det's older text.
        String state = manageSubFlow(client, pDetail);
        // Manejo las observaciones a enviar al siguiente
        manageSubObs(pDetail, det);
        manageStatus(pDetail);
        pDetail.findFieldByNameCreate("RESPONSE").setValue(this.response);
        pDetail.findFieldByNameCreate("_TIME").setValue(ApplicationDates.getInstance().getDataBaseTimestamp());
        authCount++;
        try {
            client.setVariable("autorizado", "true");
            client.setVariable("AUTH" + authCount, pDetail.cloneMe());
            client.setVariable("AUTH_COUNT", authCount);

            // Finalmente paso el detalle a la variable del proceso
            client.setVariable(DETAIL, pDetail);
            // Moves the process from the chosen node, signalling "OK", "NO" or the raw non-numeric
            // status.
            client.sendSign(state, response);
        } catch (ObjectNotFoundException e) {
            // A Hibernate ObjectNotFoundException is reported as AUT001 and the detail is not
            // saved; every other failure goes to the next block.
            throw new TorravioException("AUT001", "LA AUTORIZACION HA SIDO REASIGNADA, POR FAVOR RECONSULTE SU BUZON", e);
        } catch (Exception e) {
            // Best effort: the error message is saved on the process detail, and any failure while
            // saving is ignored so that the original exception is the one rethrown.
            try {
                pDetail.findFieldByNameCreate("_BPM_FIT_RES").setValue(e.getMessage());
                client.setVariable(DETAIL, pDetail);
            } catch (Exception ex) {
            }
            // Clears the observation on the returned detail before the error propagates.
            fOBS.setValue("");
            throw e;
        }
        return pDetail;
    }

    private void manageSubObs(Detail pDetail, Detail det) throws Exception {
        for (Field f : det.getFields()) {
            // compareTo equal to 0 means an exact, case-sensitive name match.
            if (f.getName().compareTo(BPM_OBS) == 0) {
                manageObs(f, pDetail);
                continue;
            }
            // Values already in pDetail win; only fields it lacks are taken from det.
            if (pDetail.findFieldByName(f.getName()) == null) {
                pDetail.findFieldByNameCreate(f.getName()).setValue(f.getValue());
            }

        }

    }

    private void verifyNull(String pid) {
        if (pid == null) {
            throw new TorravioException("BPM-10", "NOMBRE DE INSTANCIA DE FLUJO NO ENCONTRADO");
        }
    }

    /**
     * Copia las observaciones del detalle al detalle de origen del proceso,
     * si ambos existen
     */
    private void setObsOrigin(BPMProcessor client, Detail det) {
        Field obs = det.findFieldByName(BPM_OBS);
        Detail origin = (Detail) client.getVariable("origin");
        if (obs != null && origin != null) {
            origin.findFieldByNameCreate(BPM_OBS).setValue(obs.getValue());
            // Writing origin back makes the change persist on the process variable.
            client.setVariable("origin", origin);
        }
    }

    /**
     * Si DET es null, recibe el detail
     */
    private void setDetail(BPMProcessor client, Detail det, Detail detVar) {
        if (detVar == null) {
            client.setVariable("det", det);
        }
    }

    /**
     * Busco el subflujo,el ultimo, si lo encuentro adiciono una linea de
     * observaciones el el subflujo y tambien la mando al actual, esto para que
     * en el arbol no se pierda
     */
    private void addObs(String clientpid, Detail pDetail, Detail det) {
        // findSubId returns clientpid itself when there is no subflow, so the line is then written
        // to the current process's own detail.
        String subpid = findSubId(clientpid);
        if (subpid != null) {
            BPMProcessor client = BPMProcessor.findProcessInstanceById(subpid);
            Detail detail = (Detail) client.getVariable(DETAIL);
            if (detail != null) {
                // Example: user "user1" with observation "ok" gives "USUARIO: @user1@ok".
                String obs = OBSERVACIONES + TAGMAIL + pDetail.getUser() + TAGMAIL + pDetail.findFieldByNameCreate(BPM_OBS).getValue();
                detail.findFieldByNameCreate(BPM_OBS).setValue(obs);
                // Notifies the user stored on the subflow's detail, not the user who is acting
                // now.
                detail.findFieldByNameCreate(USERNOTIFY).setValue(detail.getUser());
                det.findFieldByNameCreate(BPM_OBS).setValue(obs);
                client.setVariable(DETAIL, detail);
            }
        }
    }

    /**
     * Encuentra el ultimo subflujo de un proceso
     *
     * @param clientpid pid del proceso
     * @return El SUBPID o el mismo si no hay subflujo
     */
    private String findSubId(String clientpid) {
        String subId = clientpid;
        String subIdAux = clientpid;
        String pActivity = null;
        // Each pass takes the first current state and asks for the execution id of that activity.
        // The loop ends when there is none and keeps the last id found, so for process A with
        // subflow B and nothing below B it returns B.
        while (subIdAux != null) {
            BPMProcessor client = BPMProcessor.findProcessInstanceById(subIdAux);
            List<String> states = client.findActualStates();
            pActivity = states.iterator().next();
            subIdAux = client.findExecutionId(pActivity);
            subId = subIdAux != null ? subIdAux : subId;
        }
        return subId;
    }

    protected void manageStatus(Detail pDetail) throws Exception {
        // A null _TRNSTATUS value throws BPM-11 instead of mapping a null status.
        String status = (String) pDetail.findFieldByName("_TRNSTATUS").getValue();
        if (status == null) {
            throw new TorravioException("BPM-11", "ESTATUS DE INSTANCIA DE FLUJO NO ENCONTRADO");
        }
        this.response = getBPMStatus(status);
    }

    private void manageObs(Field f, Detail pDetail) throws Exception {
        String oldOBS = f.getStringValue();
        if (oldOBS == null) {
            oldOBS = "";
        }

        Field obs = pDetail.findFieldByNameCreate(BPM_OBS);
        String newObs = obs.getStringValue();
        if (newObs == null) {
            newObs = "";
        }
        // Old text is placed first with no separator: "a" followed by "b" gives "ab".
        obs.setValue(oldOBS + newObs);
    }

    private String manageSubFlow(BPMProcessor client, Detail pDetail) throws Exception {
        // The command parameter names the node; without one, the first current state is used.
        String state = this.getParameter();
        if (state == null) {
            state = client.findActualStates().iterator().next();
        }
        // Sub-variables are keyed by node name, and each entry holds that subactor's "detail".
        Detail detSubAct = (Detail) ((Map) client.getSubVariables().get(state)).get(DETAIL);
        // Si existe un subactor se trabaja con los datos de la ventana enviada
        if (detSubAct != null) {
            copyHeaderValues(detSubAct, pDetail);
            // Se le pasa el nodo al que se le enviara el flujo para hacer las
            // comparaciones en el despachador.
            detSubAct.findFieldByNameCreate("_BPMNODE").setValue(state);

            // Stores the prepared detail on the execution for that node, so the subflow sees the
            // authorizing user's header and observation.
            String executionId = client.findExecutionId(state);
            BPMProcessor subClient = BPMProcessor.findProcessInstanceById(executionId);
            subClient.setVariable(DETAIL, detSubAct);
        }
        return state;
    }

    /**
     * Copies the header fields of the authorizing detail onto the flow detail, then the
     * observation, and stamps _AUTH_TIME with the database timestamp.
     */
    private void copyHeaderValues(Detail pFlow, Detail pAuth) throws Exception {
        pFlow.setUser(pAuth.getUser());
        pFlow.setSubsystem(pAuth.getSubsystem());
        pFlow.setTransaction(pAuth.getTransaction());
        pFlow.setVersion(pAuth.getVersion());
        pFlow.setTerminal(pAuth.getTerminal());

        pFlow.setOriginBranch(pAuth.getOriginBranch());
        pFlow.setOriginOffice(pAuth.getOriginOffice());
        pFlow.setArea(pAuth.getArea());
        pFlow.findFieldByNameCreate(BPM_OBS).setValue(pAuth.findFieldByNameCreate(BPM_OBS).getValue());
        pFlow.findFieldByNameCreate("_AUTH_TIME").setValue(ApplicationDates.getInstance().getDataBaseTimestamp());
    }

    private String getBPMStatus(String transactionStatus) throws Exception {
        try {
            // "2" maps to "OK" and "3" to "NO"; any other number throws BPM-07; a non-numeric
            // value such as "X" is returned unchanged.
            switch (Integer.parseInt(transactionStatus)) {
                case 2:
                    return "OK";
                case 3:
                    break;
                default:
                    throw new TorravioException("BPM-07", "ESTATUS {0} NO RECONOCIDO PARA BPM", transactionStatus);
            }
            return "NO";
        } catch (NumberFormatException e) {
            return transactionStatus;
        }
    }

    /**
     * Reversal only returns the detail; nothing sent to the process is undone.
     */
    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }
}

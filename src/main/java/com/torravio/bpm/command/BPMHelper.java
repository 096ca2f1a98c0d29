package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tflowinstance;

import java.util.List;

/**
 * Ayudas de los comandos BPM: el pid del mensaje y el estado de la instancia en TINSTANCIAFLUJO.
 */
public final class BPMHelper {

    private static final BPMHelper INSTANCE = new BPMHelper();

    private BPMHelper() {
    }

    public static BPMHelper getInstance() {
        return INSTANCE;
    }

    /**
     * El pid de BPMInstanceName; BPM-10 cuando falta.
     */
    public String getPID(Detail pDetail) {
        String pid = pDetail.findFieldByNameCreate(BPMInitFlow.BPM_INSTANCE).getStringValue();
        if (pid == null) {
            throw new TorravioException("BPM-10", "NOMBRE DE INSTANCIA DE FLUJO NO ENCONTRADO");
        }
        return pid;
    }

    /**
     * Marca la fila de la instancia finalizada (1) o no (0), con sus actividades actuales.
     */
    public void updateStatus(String pid) {
        BPMProcessor client = BPMProcessor.findProcessInstanceById(pid);
        boolean ended = client == null || client.getProcessInstance().isEnded();
        UtilHB util = new UtilHB("from com.torravio.hb.persistence.gene.Tflowinstance o where o.nombreinstancia=:pid");
        util.setString("pid", pid);
        List<Tflowinstance> rows = util.getList();
        for (Tflowinstance fi : rows) {
            fi.setFinalizado(ended ? "1" : "0");
            fi.setActividadactual(ended ? "" : String.join("|", client.findActualStates()));
        }
    }
}

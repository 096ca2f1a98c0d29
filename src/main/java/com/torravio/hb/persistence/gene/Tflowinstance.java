/*
 * JPA entity for TINSTANCIAFLUJO, with one row per message that started a BPM flow and the message
 * number as its id column. The row keeps the process instance name, a finished flag and the
 * current activity, which are changed through setters after creation.
 */
package com.torravio.hb.persistence.gene;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Instancia de flujo BPM iniciada por un mensaje: su pid, si termino ("1") y su actividad actual.
 */
@Entity
@Table(name = "TINSTANCIAFLUJO")
public class Tflowinstance {

    @Id
    @Column(name = "NUMEROMENSAJE")
    private String pk;

    private String nombreinstancia;

    private String finalizado;

    private String actividadactual;

    public Tflowinstance() {
    }

    /**
     * Leaves actividadactual null until setActividadactual is called. FlowTest expects finalizado
     * "0" right after a flow starts and "1" once it ends.
     */
    public Tflowinstance(String pk, String nombreinstancia, String finalizado) {
        this.pk = pk;
        this.nombreinstancia = nombreinstancia;
        this.finalizado = finalizado;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getNombreinstancia() {
        return nombreinstancia;
    }

    public void setFinalizado(String finalizado) {
        this.finalizado = finalizado;
    }

    public void setActividadactual(String actividadactual) {
        this.actividadactual = actividadactual;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, so a fresh row reads like "FM1 pid 0 null".
        return pk + " " + nombreinstancia + " " + finalizado + " " + actividadactual;
    }
}

package com.torravio.hb.persistence.soli;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Solicitud, con el numero del mensaje que la registro.
 */
@Entity
@Table(name = "TSOLICITUD")
public class Tsolicitude {

    @EmbeddedId
    private TsolicitudeKey pk;

    private String numeromensaje;

    public Tsolicitude() {
    }

    public String getNumeromensaje() {
        return numeromensaje;
    }
}

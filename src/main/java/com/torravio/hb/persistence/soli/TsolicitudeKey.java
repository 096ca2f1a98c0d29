/*
 * Embedded key of Tsolicitude: a Long request number, an Integer sequence, fhasta and the company
 * code. The constructor takes them in that order, with the company code last, after fhasta.
 */
package com.torravio.hb.persistence.soli;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tsolicitude.
 */
@Embeddable
public class TsolicitudeKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long csolicitud;

    private Integer secuencia;

    private Timestamp fhasta;

    private Integer cpersona_compania;

    public TsolicitudeKey() {
    }

    public TsolicitudeKey(Long csolicitud, Integer secuencia, Timestamp fhasta, Integer cpersona_compania) {
        this.csolicitud = csolicitud;
        this.secuencia = secuencia;
        this.fhasta = fhasta;
        this.cpersona_compania = cpersona_compania;
    }
}

/*
 * Embedded key of Tperson pairing the numeric person code with an fhasta timestamp, so one person
 * can span several rows that differ only in fhasta.
 */
package com.torravio.hb.persistence.person;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tperson.
 */
@Embeddable
public class TpersonKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer cpersona;

    private Timestamp fhasta;

    public TpersonKey() {
    }

    public TpersonKey(Integer cpersona, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.fhasta = fhasta;
    }
}

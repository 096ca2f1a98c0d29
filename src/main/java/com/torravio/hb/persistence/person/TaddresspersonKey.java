/*
 * Embedded key of Taddressperson: person code, address sequence number and fhasta. One person can
 * hold several addresses, told apart by the sequence.
 */
package com.torravio.hb.persistence.person;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Taddressperson.
 */
@Embeddable
public class TaddresspersonKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer cpersona;

    private Integer sdireccion;

    private Timestamp fhasta;

    public TaddresspersonKey() {
    }

    public TaddresspersonKey(Integer cpersona, Integer sdireccion, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.sdireccion = sdireccion;
        this.fhasta = fhasta;
    }
}

/*
 * Embedded key of Tuser pairing the user code string with an fhasta timestamp, both set only
 * through the constructor.
 */
package com.torravio.hb.persistence.safe;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tuser.
 */
@Embeddable
public class TuserKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cusuario;

    private Timestamp fhasta;

    public TuserKey() {
    }

    public TuserKey(String cusuario, Timestamp fhasta) {
        this.cusuario = cusuario;
        this.fhasta = fhasta;
    }
}

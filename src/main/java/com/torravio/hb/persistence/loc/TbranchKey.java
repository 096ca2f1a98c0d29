/*
 * Embedded key of Tbranch: branch code, company code and fhasta timestamp. The three-argument
 * constructor fills them, while the empty one that JPA needs for loading leaves them null.
 */
package com.torravio.hb.persistence.loc;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tbranch.
 */
@Embeddable
public class TbranchKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer csucursal;

    private Integer cpersona_compania;

    private Timestamp fhasta;

    public TbranchKey() {
    }

    public TbranchKey(Integer csucursal, Integer cpersona_compania, Timestamp fhasta) {
        this.csucursal = csucursal;
        this.cpersona_compania = cpersona_compania;
        this.fhasta = fhasta;
    }
}

/*
 * Embedded composite key of Tsystemparametercompany: the company code, the system parameter code
 * and an fhasta timestamp. A lookup must supply all three, fhasta included, to address one row.
 * The empty constructor leaves them null for JPA loading.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tsystemparametercompany.
 */
@Embeddable
public class TsystemparametercompanyKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer cpersona_compania;

    private String cparametrosistema;

    private Timestamp fhasta;

    public TsystemparametercompanyKey() {
    }

    public TsystemparametercompanyKey(Integer cpersona_compania, String cparametrosistema, Timestamp fhasta) {
        this.cpersona_compania = cpersona_compania;
        this.cparametrosistema = cparametrosistema;
        this.fhasta = fhasta;
    }
}

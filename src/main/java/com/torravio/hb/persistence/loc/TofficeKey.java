/*
 * Embedded key of Toffice: office code, company code and fhasta timestamp. The three-argument
 * constructor fills them, and the empty one used by JPA for loading leaves them null.
 */
package com.torravio.hb.persistence.loc;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Toffice.
 */
@Embeddable
public class TofficeKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer coficina;

    private Integer cpersona_compania;

    private Timestamp fhasta;

    public TofficeKey() {
    }

    public TofficeKey(Integer coficina, Integer cpersona_compania, Timestamp fhasta) {
        this.coficina = coficina;
        this.cpersona_compania = cpersona_compania;
        this.fhasta = fhasta;
    }
}

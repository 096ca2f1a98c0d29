/*
 * Embedded key of Trole pairing the numeric role code with fhasta. Only the role code has a
 * getter, so fhasta is set through the constructor alone.
 */
package com.torravio.hb.persistence.safe;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Trole.
 */
@Embeddable
public class TroleKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer crol;

    private Timestamp fhasta;

    public TroleKey() {
    }

    public TroleKey(Integer crol, Timestamp fhasta) {
        this.crol = crol;
        this.fhasta = fhasta;
    }

    public Integer getCrol() {
        return crol;
    }
}

/*
 * Embedded composite key of Taccount made of an account code and an fhasta timestamp, so one
 * account can have several rows that differ only in fhasta.
 */
package com.torravio.hb.persistence.acco;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Taccount.
 */
@Embeddable
public class TaccountKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ccuenta;

    private Timestamp fhasta;

    public TaccountKey() {
    }

    public TaccountKey(String ccuenta, Timestamp fhasta) {
        this.ccuenta = ccuenta;
        this.fhasta = fhasta;
    }
}

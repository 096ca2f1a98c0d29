/*
 * Embedded five-part key of Transaction: language, subsystem, transaction code, version and
 * fhasta. FlowTest's fixture row ('ES', '01', '0001', '01', CURRENT, 'CREDITO') lists these values
 * in constructor order, followed by the description. It matches the language, subsystem,
 * transaction and version of the header each test request carries.
 */
package com.torravio.hb.persistence.trans;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Transaction.
 */
@Embeddable
public class TransactionKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private String csubsistema;

    private String ctransaccion;

    private String versiontransaccion;

    private Timestamp fhasta;

    public TransactionKey() {
    }

    public TransactionKey(String cidioma, String csubsistema, String ctransaccion, String versiontransaccion, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.csubsistema = csubsistema;
        this.ctransaccion = ctransaccion;
        this.versiontransaccion = versiontransaccion;
        this.fhasta = fhasta;
    }
}

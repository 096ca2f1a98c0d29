/*
 * JPA entity for TSUBSISTEMATRANSACCIONES, keyed by language, subsystem, transaction, version and
 * fhasta, that exposes only the transaction's description.
 */
package com.torravio.hb.persistence.trans;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Transaccion de un subsistema.
 */
@Entity
@Table(name = "TSUBSISTEMATRANSACCIONES")
public class Transaction {

    @EmbeddedId
    private TransactionKey pk;

    private String descripcion;

    public Transaction() {
    }

    public String getDescripcion() {
        return descripcion;
    }
}

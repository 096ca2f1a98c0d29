/*
 * JPA entity for TCUENTA, keyed by the embedded TaccountKey, that exposes only the user code of
 * the account's officer for reading.
 */
package com.torravio.hb.persistence.acco;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Cuenta, con su oficial de cuenta.
 */
@Entity
@Table(name = "TCUENTA")
public class Taccount {

    @EmbeddedId
    private TaccountKey pk;

    private String cusuario_oficialcuenta;

    public Taccount() {
    }

    public String getCusuario_oficialcuenta() {
        return cusuario_oficialcuenta;
    }
}

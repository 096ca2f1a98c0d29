/*
 * JPA entity for TSUCURSALES, keyed by branch, company and fhasta through TbranchKey, that exposes
 * the branch name for reading.
 */
package com.torravio.hb.persistence.loc;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Sucursal.
 */
@Entity
@Table(name = "TSUCURSALES")
public class Tbranch {

    @EmbeddedId
    private TbranchKey pk;

    private String nombre;

    public Tbranch() {
    }

    public String getNombre() {
        return nombre;
    }
}

/*
 * JPA entity for TOFICINAS, keyed by office, company and fhasta through TofficeKey, that exposes
 * the office name for reading.
 */
package com.torravio.hb.persistence.loc;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Oficina.
 */
@Entity
@Table(name = "TOFICINAS")
public class Toffice {

    @EmbeddedId
    private TofficeKey pk;

    private String nombre;

    public Toffice() {
    }

    public String getNombre() {
        return nombre;
    }
}

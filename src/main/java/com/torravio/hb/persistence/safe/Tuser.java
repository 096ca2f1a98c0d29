/*
 * JPA entity for TUSUARIOS, keyed by user code and fhasta through TuserKey, that gives read access
 * to the user's person code and status code.
 */
package com.torravio.hb.persistence.safe;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Usuario, con su persona y su estatus (ACT activo).
 */
@Entity
@Table(name = "TUSUARIOS")
public class Tuser {

    @EmbeddedId
    private TuserKey pk;

    private Integer cpersona;

    private String cestatususuario;

    public Tuser() {
    }

    public Integer getCpersona() {
        return cpersona;
    }

    public String getCestatususuario() {
        return cestatususuario;
    }
}

/*
 * JPA entity for TROLES, keyed by role code and fhasta. Only the key is exposed, and the role code
 * is read through TroleKey.getCrol.
 */
package com.torravio.hb.persistence.safe;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Rol de usuarios.
 */
@Entity
@Table(name = "TROLES")
public class Trole {

    @EmbeddedId
    private TroleKey pk;

    private String descripcion;

    public Trole() {
    }

    public TroleKey getPk() {
        return pk;
    }
}

/*
 * JPA entity for TPERSONA, keyed by person code and fhasta through TpersonKey, that exposes the
 * legal name and the user code of the person's officer for reading.
 */
package com.torravio.hb.persistence.person;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Persona, con su oficial.
 */
@Entity
@Table(name = "TPERSONA")
public class Tperson {

    @EmbeddedId
    private TpersonKey pk;

    private String nombrelegal;

    private String cusuario_oficialpersona;

    public Tperson() {
    }

    public String getNombrelegal() {
        return nombrelegal;
    }

    public String getCusuario_oficialpersona() {
        return cusuario_oficialpersona;
    }
}

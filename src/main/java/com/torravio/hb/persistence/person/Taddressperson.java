package com.torravio.hb.persistence.person;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Direccion de una persona; el tipo dice si es de correo.
 */
@Entity
@Table(name = "TPERSONADIRECCIONES")
public class Taddressperson {

    @EmbeddedId
    private TaddresspersonKey pk;

    private String ctipodireccion;

    private String direccion;

    public Taddressperson() {
    }
}

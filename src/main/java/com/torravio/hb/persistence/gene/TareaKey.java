/*
 * Embedded composite key of Tarea: language, company code, area code and fhasta. A lookup by key
 * needs all four values, and the empty constructor, which JPA needs for loading, leaves them all
 * null.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tarea.
 */
@Embeddable
public class TareaKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private Integer cpersona_compania;

    private String carea;

    private Timestamp fhasta;

    public TareaKey() {
    }

    public TareaKey(String cidioma, Integer cpersona_compania, String carea, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.cpersona_compania = cpersona_compania;
        this.carea = carea;
        this.fhasta = fhasta;
    }
}

/*
 * JPA entity for TAREAS, keyed through TareaKey, whose only readable column is the area's name.
 */
package com.torravio.hb.persistence.gene;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Area de la compania.
 */
@Entity
@Table(name = "TAREAS")
public class Tarea {

    @EmbeddedId
    private TareaKey pk;

    private String nombre;

    public Tarea() {
    }

    public String getNombre() {
        return nombre;
    }
}

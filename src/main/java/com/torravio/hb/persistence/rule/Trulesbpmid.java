package com.torravio.hb.persistence.rule;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Regla BPM; subrogado "0" limpia el estado previo antes de evaluarla.
 */
@Entity
@Table(name = "TREGLASBPMID")
public class Trulesbpmid {

    @Id
    private Integer creglabpm;

    private String subrogado;

    public Trulesbpmid() {
    }

    public String getSubrogado() {
        return subrogado;
    }
}

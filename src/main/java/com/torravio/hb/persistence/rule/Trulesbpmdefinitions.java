/*
 * JPA entity for TREGLASBPMDEFINICION, with one row per rule code and fhasta. Each row holds a
 * start timestamp fdesde, a description and three large objects: two binary templates and the
 * textual pseudocode. The constructor sets only the key and fdesde, and the templates and
 * pseudocode are attached afterwards through setters. Of the large objects, only the pseudocode
 * can be read back.
 */
package com.torravio.hb.persistence.rule;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Definicion vigente de una regla BPM: las plantillas (hoja de decision vacia y con datos) y el
 * pseudocodigo DRL que se evalua.
 */
@Entity
@Table(name = "TREGLASBPMDEFINICION")
public class Trulesbpmdefinitions {

    @EmbeddedId
    private TrulesbpmdefinitionsKey pk;

    private Timestamp fdesde;

    private String descripcion;

    @Lob
    private Blob plantilla;

    @Lob
    private Blob plantillacondatos;

    @Lob
    private Clob pseudocodigo;

    public Trulesbpmdefinitions() {
    }

    public Trulesbpmdefinitions(TrulesbpmdefinitionsKey pk, Timestamp fdesde) {
        this.pk = pk;
        this.fdesde = fdesde;
    }

    public void setPlantilla(Blob plantilla) {
        this.plantilla = plantilla;
    }

    public void setPlantillacondatos(Blob plantillacondatos) {
        this.plantillacondatos = plantillacondatos;
    }

    public Clob getPseudocodigo() {
        return pseudocodigo;
    }

    public void setPseudocodigo(Clob pseudocodigo) {
        this.pseudocodigo = pseudocodigo;
    }
}

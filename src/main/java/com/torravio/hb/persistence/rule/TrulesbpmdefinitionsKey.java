/*
 * Embedded key of Trulesbpmdefinitions pairing the numeric rule code with fhasta, so one rule can
 * keep several definitions separated by that timestamp.
 */
package com.torravio.hb.persistence.rule;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Trulesbpmdefinitions.
 */
@Embeddable
public class TrulesbpmdefinitionsKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer creglabpm;

    private Timestamp fhasta;

    public TrulesbpmdefinitionsKey() {
    }

    public TrulesbpmdefinitionsKey(Integer creglabpm, Timestamp fhasta) {
        this.creglabpm = creglabpm;
        this.fhasta = fhasta;
    }
}

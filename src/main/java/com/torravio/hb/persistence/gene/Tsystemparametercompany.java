/*
 * JPA entity for TCOMPANIAPARAMETROSSISTEMA, keyed by company, parameter code and fhasta, that
 * exposes only the parameter's numeric value as a BigDecimal.
 */
package com.torravio.hb.persistence.gene;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * Parametro de sistema de una compania.
 */
@Entity
@Table(name = "TCOMPANIAPARAMETROSSISTEMA")
public class Tsystemparametercompany {

    @EmbeddedId
    private TsystemparametercompanyKey pk;

    private BigDecimal valornumerico;

    public Tsystemparametercompany() {
    }

    public BigDecimal getValornumerico() {
        return valornumerico;
    }
}

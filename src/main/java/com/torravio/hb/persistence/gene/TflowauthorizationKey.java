/*
 * Embedded key of Tflowauthorization: the authorizing user's code plus a Long sequence. One
 * sequence can therefore carry a row per authorizer, as FlowTest does with FA1 and FA2 under 77.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Clave de Tflowauthorization.
 */
@Embeddable
public class TflowauthorizationKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cusuario_autoriza;

    private Long sautorizacionflujo;

    public TflowauthorizationKey() {
    }

    public TflowauthorizationKey(String cusuario_autoriza, Long sautorizacionflujo) {
        this.cusuario_autoriza = cusuario_autoriza;
        this.sautorizacionflujo = sautorizacionflujo;
    }
}

package com.torravio.processor;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

/**
 * Comando que la plataforma ejecuta sobre el mensaje de una solicitud, con el parametro que
 * tenga configurado.
 */
public abstract class AbstractCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parameter;

    public abstract Detail executeCommand(Detail detail) throws Exception;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}

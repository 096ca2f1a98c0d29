package com.torravio.dto;

import java.io.Serializable;

/**
 * Respuesta de la ejecucion de un mensaje: codigo ("0" es exito) y mensaje para el usuario.
 */
public class GeneralResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;

    private final String userMessage;

    public GeneralResponse(String code, String userMessage) {
        this.code = code;
        this.userMessage = userMessage;
    }

    public String getCode() {
        return code;
    }

    public String getUserMessage() {
        return userMessage;
    }

    @Override
    public String toString() {
        return code + ": " + userMessage;
    }
}

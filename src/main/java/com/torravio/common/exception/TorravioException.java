/*
 * Unchecked business error that carries a code beside its message; params fill {n} placeholders
 * through MessageFormat, and the cause-only constructor wraps any throwable as GEN999.
 */
package com.torravio.common.exception;

import java.text.MessageFormat;

/**
 * Error de negocio con codigo; el mensaje se arma con MessageFormat y los parametros.
 */
public class TorravioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public TorravioException(String code, String message, Object... params) {
        this(code, message, null, params);
    }

    public TorravioException(String code, String message, Throwable cause, Object... params) {
        // Without params the text is used as is; with params, a pattern such as "{0} FALTA" and
        // the param "x" gives "x FALTA".
        super(params == null || params.length == 0 ? message : MessageFormat.format(message, params), cause);
        this.code = code;
    }

    public TorravioException(Throwable cause) {
        // cause must not be null; a null cause message becomes the text "null".
        this("GEN999", "{0}", cause, String.valueOf(cause.getMessage()));
    }

    public String getCode() {
        return code;
    }
}

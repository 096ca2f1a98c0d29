package com.torravio.common.exception;

/**
 * Error que se informa al usuario sin deshacer lo ya realizado: la transaccion se confirma.
 */
public class TorravioCommitableException extends TorravioException {

    private static final long serialVersionUID = 1L;

    public TorravioCommitableException(String code, String message, Object... params) {
        super(code, message, params);
    }
}

package com.torravio.common;

import com.torravio.dto.management.Detail;

/**
 * El mensaje de la solicitud que atiende el hilo actual; lo fija quien ejecuta el comando.
 */
public final class RequestData {

    private static final ThreadLocal<Detail> DETAIL = new ThreadLocal<Detail>();

    private RequestData() {
    }

    public static void setSession(Detail detail) {
        DETAIL.set(detail);
    }

    public static Detail getDetail() {
        return DETAIL.get();
    }

    /**
     * El mensaje con el que llego la solicitud, al que se le devuelven los resultados del flujo.
     */
    public static Detail getOrigin() {
        return DETAIL.get();
    }
}

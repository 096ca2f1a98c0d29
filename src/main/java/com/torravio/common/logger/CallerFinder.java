package com.torravio.common.logger;

/**
 * Encuentra quien llamo al metodo que pregunta.
 */
public final class CallerFinder {

    private CallerFinder() {
    }

    /**
     * Clase y metodo que llamaron al metodo que invoca a getCallerName.
     */
    public static String getCallerName() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StackTraceElement caller = st[Math.min(3, st.length - 1)];
        return caller.getClassName() + "." + caller.getMethodName();
    }
}

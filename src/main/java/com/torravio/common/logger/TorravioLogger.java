/*
 * Hands out one shared log4j Logger named com.torravio; every getLogger call returns that same
 * instance.
 */
package com.torravio.common.logger;

import org.apache.log4j.Logger;

/**
 * Logger comun del modulo.
 */
public final class TorravioLogger {

    private static final Logger LOGGER = Logger.getLogger("com.torravio");

    private TorravioLogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}

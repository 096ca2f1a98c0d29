package com.torravio.common;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Fechas de la aplicacion: la fecha de caducidad de los registros vigentes (2999-12-31) y la
 * fecha y hora de la base de datos.
 */
public final class ApplicationDates {

    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    private static final ApplicationDates INSTANCE = new ApplicationDates();

    private ApplicationDates() {
    }

    public static ApplicationDates getInstance() {
        return INSTANCE;
    }

    public static Timestamp getDefaultExpiryTimestamp() {
        return DEFAULT_EXPIRY_TIMESTAMP;
    }

    public static Date getDefaultExpiryDate() {
        return new Date(DEFAULT_EXPIRY_TIMESTAMP.getTime());
    }

    public Timestamp getDataBaseTimestamp() {
        return (Timestamp) BeanManager.convertObject(
                Helper.createSQLQuery("select localtimestamp").uniqueResult(), Timestamp.class);
    }

    public static Timestamp getDBTimestamp() {
        return INSTANCE.getDataBaseTimestamp();
    }

    public static Date getDBDate() {
        return new Date(getDBTimestamp().getTime());
    }
}

/*
 * Converts one value to a requested type. A value that is null or already of that type comes back
 * unchanged. A Clob is first read into text. Then the target type picks the route: String and Clob
 * keep the full text, the date types parse the trimmed text, and the numeric types parse it
 * through BigDecimal with exact narrowing. Any failure, or a type not covered, becomes a GEN002
 * error.
 */
package com.torravio.common;

import com.torravio.common.exception.TorravioException;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialClob;

/**
 * Conversion de valores entre los tipos que usan los mensajes y la base de datos.
 */
public final class BeanManager {

    private BeanManager() {
    }

    /**
     * Convierte el valor al tipo pedido; null queda null. Soporta String, Integer, Long,
     * BigDecimal, Timestamp, java.sql.Date y Clob.
     */
    public static Object convertObject(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        try {
            if (value instanceof Clob) {
                value = readClob((Clob) value);
            }
            // s is the trimmed text for non-date values and null for dates. A date asked as a
            // numeric type therefore fails at the isEmpty check, and that failure is reported as
            // GEN002.
            String s = value instanceof java.util.Date ? null : String.valueOf(value).trim();
            if (type == String.class) {
                return String.valueOf(value);
            }
            if (type == Clob.class) {
                return new SerialClob(String.valueOf(value).toCharArray());
            }
            if (type == Timestamp.class) {
                // Text of ten characters or fewer is parsed as a plain date at midnight. Longer
                // text must follow Timestamp.valueOf's format.
                return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
                        : s.length() <= 10 ? new Timestamp(java.sql.Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
            }
            if (type == java.sql.Date.class) {
                return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime())
                        : java.sql.Date.valueOf(s.substring(0, Math.min(10, s.length())));
            }
            // Blank text converts to null for the numeric types instead of failing.
            if (s.isEmpty()) {
                return null;
            }
            BigDecimal number = new BigDecimal(s);
            // The exact methods throw on a fraction or an overflow. For example, "2.5" or
            // "3000000000" asked as Integer ends in GEN002.
            if (type == Integer.class) {
                return number.intValueExact();
            }
            if (type == Long.class) {
                return number.longValueExact();
            }
            if (type == BigDecimal.class) {
                return number;
            }
        } catch (Exception e) {
            throw new TorravioException("GEN002", "EL VALOR {0} NO ES CONVERTIBLE A {1}", e, value, type.getSimpleName());
        }
        throw new TorravioException("GEN002", "EL VALOR {0} NO ES CONVERTIBLE A {1}", value, type.getSimpleName());
    }

    /**
     * El texto completo de un Clob; null queda null.
     */
    public static String readClob(Clob clob) throws Exception {
        return clob == null ? null : clob.getSubString(1, (int) clob.length());
    }
}

/*
 * Deep-copies an object by serializing it into a byte array and reading it back, so the copy
 * shares no references with the original. Any failure, such as a non-serializable field, becomes
 * GEN003.
 */
package com.torravio.common;

import com.torravio.common.exception.TorravioException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Copia profunda de objetos serializables.
 */
public final class Clonador {

    private Clonador() {
    }

    public static Object clonar(Object original) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(original);
            // Closing flushes the stream, so the byte array holds the whole object.
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new TorravioException("GEN003", "NO SE PUDO CLONAR {0}", e, original);
        }
    }
}

package com.torravio.common;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Lectura de archivos de texto.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * El contenido del archivo en esa ruta; si no existe, el del recurso del classpath con ese
     * nombre.
     */
    public static String readFile(String path) throws Exception {
        File file = new File(path);
        if (file.isFile()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream in = FileHelper.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                throw new java.io.FileNotFoundException(path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

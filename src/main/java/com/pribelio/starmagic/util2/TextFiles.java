package com.pribelio.starmagic.util2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the small text files of the materials (config.json, sound.json).
 */
public class TextFiles {
    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readFile(String path) {
        // Any read failure, a missing file included, gives null instead of an exception, so
        // callers must check for null.
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}

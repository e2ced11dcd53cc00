package com.norvalio.main.utils;

import java.io.File;

/**
 * Path helpers: joins with exactly one separator at the junction and creates folders.
 */
public class FileHelper {

    public static String join(String base, String child) {
        return join(base, child, File.separator);
    }

    /**
     * Joins base and child with one separator between them; a null base gives the child alone.
     * Separators inside base or child (such as "//" in "http://") are left alone.
     */
    public static String join(String base, String child, String separator) {
        if (base == null) {
            return child;
        }
        if (child == null) {
            return base;
        }
        while (base.endsWith(separator)) {
            base = base.substring(0, base.length() - separator.length());
        }
        while (child.startsWith(separator)) {
            child = child.substring(separator.length());
        }
        return base + separator + child;
    }

    public static void ensureDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}

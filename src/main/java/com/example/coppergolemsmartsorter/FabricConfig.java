/*
 * Loads two search distances from a properties file in the Fabric config directory, clamps them,
 * and writes them back so the file lists the values in effect. init() runs its body only once
 * under the class lock. The two accessors call it first, so a read before explicit initialization
 * still sees loaded values. An I/O or parse failure is printed to standard error and leaves
 * whatever values were set before it failed.
 */
package com.example.coppergolemsmartsorter;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricConfig {
    private static final String FILE = "coppergolemsmartsorter.properties";
    /**
     * Set before the file is touched, so a failed load is never retried by later calls.
     */
    private static boolean loaded;
    private static int horizontal = SorterConfig.DEFAULT_HORIZONTAL;
    private static int vertical = SorterConfig.DEFAULT_VERTICAL;

    public static synchronized void init() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE);
        Properties properties = new Properties();
        try {
            if (Files.exists(path)) {
                try (InputStream stream = Files.newInputStream(path)) {
                    properties.load(stream);
                }
            }
            // Missing keys fall back to the defaults, and the store below then adds those keys to
            // the file.
            horizontal = read(properties, "horizontalSearchRange", SorterConfig.DEFAULT_HORIZONTAL, SorterConfig.MAX_HORIZONTAL);
            vertical = read(properties, "verticalSearchRange", SorterConfig.DEFAULT_VERTICAL, SorterConfig.MAX_VERTICAL);
            properties.setProperty("horizontalSearchRange", Integer.toString(horizontal));
            properties.setProperty("verticalSearchRange", Integer.toString(vertical));
            // Creates the config directory if it is absent, so the first store can succeed on a
            // fresh install.
            Files.createDirectories(path.getParent());
            try (OutputStream stream = Files.newOutputStream(path)) {
                properties.store(stream, "Copper Golem Smart Sorter search distances");
            }
        } catch (Exception exception) {
            System.err.println("[Copper Golem Smart Sorter] Config: " + exception);
        }
    }

    /**
     * Clamps the parsed value to the range 1..max. For example, with max 16, "40" gives 16, "0" or
     * "-5" gives 1, and "abc" gives the fallback, which is returned without clamping.
     */
    private static int read(Properties properties, String key, int fallback, int max) {
        try {
            return Math.max(1, Math.min(max, Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)))));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public static int horizontal() {
        init();
        return horizontal;
    }

    public static int vertical() {
        init();
        return vertical;
    }
}

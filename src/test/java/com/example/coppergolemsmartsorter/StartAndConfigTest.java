/*
 * Runs the whole program in a separate JVM, once per temporary folder, with the launcher's class
 * loader as the system class loader. Each run must exit with status 0 within 60 seconds. The test
 * then reads the printed result and the config file written in that folder: the defaults, values
 * that are clamped, unreadable values, and whether the search range lets the golem reach the
 * chest.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher as its users do, in a working folder of its own, and reads what it printed
 * and the config file it left.
 */
class StartAndConfigTest {
    /**
     * The chest at x = 10 is 7 blocks from the golem at x = 3. A horizontal range of 32 reaches
     * it, while a range of 5 does not, so the chest stays empty.
     */
    private static final String SCENARIO = String.join("\n", "input 2 64 0 minecraft:dirt*5+block", "chest 10 64 0",
            "golem g 3 64 0", "use g sneak", "tick 200", "print");

    // Runs the example on SCENARIO in folder, with the config file holding config (none when null).
    private static String start(Path folder, String config) throws Exception {
        Files.writeString(folder.resolve("scenario.txt"), SCENARIO);
        if (config != null) {
            Files.createDirectories(folder.resolve("config"));
            Files.writeString(folder.resolve("config/coppergolemsmartsorter.properties"), config);
        }
        // Uses the same java binary and classpath as the test, with Knot as the main class. The
        // working folder is set so that scenario.txt and config/ resolve inside that folder.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xshare:off",
                "-Djava.system.class.loader=" + KnotClassLoader.class.getName(), "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.impl.launch.knot.Knot", "scenario.txt")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // stderr is merged into stdout, so reading this one stream to its end, before waitFor,
        // keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The printed output is passed as the message, so a failing run shows what the program
        // printed.
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    private static Properties config(Path folder) throws Exception {
        Properties properties = new Properties();
        try (var stream = Files.newInputStream(folder.resolve("config/coppergolemsmartsorter.properties"))) {
            properties.load(stream);
        }
        return properties;
    }

    @Test
    void theConfigIsWrittenClampedAndBoundsTheSearch(@TempDir Path first, @TempDir Path second, @TempDir Path third) throws Exception {
        String output = start(first, null);
        assertEquals("32", config(first).getProperty("horizontalSearchRange"));
        assertEquals("8", config(first).getProperty("verticalSearchRange"));
        assertTrue(output.contains("chest 10 64 0: 5 minecraft:dirt"), output);

        // "abc" cannot be read as a number, so verticalSearchRange falls back to the default of 8.
        output = start(second, "horizontalSearchRange=5\nverticalSearchRange=abc\n");
        assertEquals("8", config(second).getProperty("verticalSearchRange"));
        assertTrue(output.contains("chest 10 64 0: empty"), output);

        start(third, "horizontalSearchRange=500\nverticalSearchRange=0\n");
        // 500 is clamped down to 256 and 0 is raised to 1.
        assertEquals("256", config(third).getProperty("horizontalSearchRange"));
        assertEquals("1", config(third).getProperty("verticalSearchRange"));
    }
}

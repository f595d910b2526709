// Stand-in for Fabric Loader's Knot launcher: boots Mixin, runs every mod's "main" entrypoint once, then runs the example.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.api.ModInitializer;

/**
 * Unlike Fabric Loader's Knot, which creates its own class loader, this stub needs KnotClassLoader
 * installed as the JVM's system class loader, and its main runs example.Scenario instead of
 * starting the game.
 */
public final class Knot {
    private static final String FLAG = "-Djava.system.class.loader=" + KnotClassLoader.class.getName();
    private static boolean launched;

    private Knot() {
    }

    /** Boots Mixin and calls onInitialize of every "main" entrypoint in the fabric.mod.json files; once per JVM. */
    public static synchronized void launch() {
        if (launched) {
            return;
        }
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (!(system instanceof KnotClassLoader knot)) {
            throw new IllegalStateException("The system class loader is not Knot's: run java with " + FLAG);
        }
        knot.boot();
        launched = true;
        try {
            for (JsonObject mod : KnotClassLoader.modJsons(knot)) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null) {
                    continue;
                }
                for (String name : KnotClassLoader.strings(entrypoints.get("main"), "value")) {
                    Class<?> type = Class.forName(name, true, knot);
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException exception) {
            throw new IllegalStateException("Could not run the mods' main entrypoints", exception);
        }
    }

    public static void main(String[] args) throws Throwable {
        if (!(ClassLoader.getSystemClassLoader() instanceof KnotClassLoader)) {
            System.err.println("Knot needs its class loader as the system class loader: run java with " + FLAG);
            System.exit(2);
        }
        launch();
        Method main = Class.forName("example.Scenario", true, ClassLoader.getSystemClassLoader())
                .getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }
}

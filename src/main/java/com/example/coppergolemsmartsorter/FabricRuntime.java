/*
 * Translates between the names used in source and the names present at runtime, using two bundled
 * property tables. The class table maps readable class names to intermediary names, which Fabric's
 * mapping resolver turns into runtime names. The member table maps SRG-style keys to
 * "devName|runtimeName" pairs. Reverse maps let reflection code compare runtime classes and
 * methods against readable names. If either resource file is missing, class initialization fails.
 */
package com.example.coppergolemsmartsorter;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricRuntime {
    private static final Properties CLASSES = read("fabric-class-names.properties");
    private static final Properties MEMBERS = read("fabric-member-names.properties");
    private static final Map<String, String> REVERSE_CLASSES = new HashMap<>();
    private static final Map<String, String> REVERSE_METHODS = new HashMap<>();

    static {
        // Builds the reverse map from intermediary name to readable name, which className() uses
        // for lookup.
        CLASSES.forEach((named, intermediary) -> REVERSE_CLASSES.put((String) intermediary, (String) named));
        MEMBERS.forEach((srg, mapped) -> {
            // Keys the reverse map by the runtime half of each pair. If two entries share a
            // runtime name, whichever the Properties iteration visits last wins.
            String[] values = ((String) mapped).split("\\|");
            REVERSE_METHODS.put(values[1], values[0]);
        });
    }

    private static Properties read(String name) {
        Properties properties = new Properties();
        // Resources are loaded through this class's class loader. A missing file and any load
        // failure both surface as IllegalStateException.
        try (InputStream stream = FabricRuntime.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                throw new IllegalStateException(name);
            }
            properties.load(stream);
            return properties;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Keys with no table entry are returned unchanged. For an entry "a|b", this returns "a" in a
     * development environment and "b" otherwise.
     */
    public static String name(String srg) {
        String mapped = MEMBERS.getProperty(srg);
        if (mapped == null) {
            return srg;
        }
        String[] values = mapped.split("\\|");
        return FabricLoader.getInstance().isDevelopmentEnvironment() ? values[0] : values[1];
    }

    /**
     * A named class with no table entry goes to Class.forName as written.
     */
    private static String runtimeName(String named) {
        String intermediary = CLASSES.getProperty(named);
        return intermediary == null ? named : FabricLoader.getInstance().getMappingResolver().mapClassName("intermediary", intermediary);
    }

    public static Class<?> loadClass(String named) throws ClassNotFoundException {
        return Class.forName(runtimeName(named));
    }

    public static Class<?> loadClass(String named, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(runtimeName(named), initialize, loader);
    }

    public static String className(Class<?> type) {
        return REVERSE_CLASSES.getOrDefault(type.getName(), type.getName());
    }

    /**
     * Strips everything up to the last '.' or '$' of the readable name; for example,
     * "x.y.Outer$Inner" gives "Inner".
     */
    public static String simpleName(Class<?> type) {
        String name = className(type);
        return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
    }

    public static String methodName(Method method) {
        return REVERSE_METHODS.getOrDefault(method.getName(), method.getName());
    }
}

/*
 * Saves the golem's sorter mode under one NBT int key, reading the live value from
 * SorterModeManager. On load it writes the value back through SorterModeManager.setMode, which is
 * reached reflectively once and then cached. Both directions return early on a null entity or tag,
 * and swallow any failure.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

import net.minecraft.class_2487;

/**
 * Stores the sorter mode in entity NBT and restores it on load.
 *
 * <p>The mode is written as mode + 1, so a missing key (read as 0) is not taken for a mode.</p>
 */
public final class ModePersistenceBridge {
    private static final String KEY = "CopperGolemSmartSorterModeV94";
    private static volatile Method SET_MODE;

    private ModePersistenceBridge() {
    }

    public static void save(Object entity, class_2487 tag) {
        if (entity == null || tag == null) {
            return;
        }
        try {
            int mode = SorterModeManager.getMode(entity);
            // For example, mode 2 is stored as 3.
            tag.method_10569(KEY, mode + 1);
            log("NBT-SAVE mode=" + mode + " entity=" + id(entity));
        } catch (Throwable throwable) {
            log("NBT-SAVE-ERROR " + FabricRuntime.simpleName(throwable.getClass()) + ": " + throwable.getMessage());
        }
    }

    public static void load(Object entity, class_2487 tag) {
        if (entity == null || tag == null) {
            return;
        }
        try {
            int stored = tag.method_10550(KEY);
            // Only stored values 1..4 are accepted, mapping back to modes 0..3, so 3 restores mode
            // 2. Any other value leaves the entity's current mode untouched.
            if (stored < 1 || stored > 4) {
                log("NBT-LOAD no-v94-key legacyMode=" + SorterModeManager.getMode(entity) + " entity=" + id(entity));
                return;
            }
            int mode = stored - 1;
            setMode(entity, mode);
            log("NBT-LOAD mode=" + mode + " entity=" + id(entity));
        } catch (Throwable throwable) {
            log("NBT-LOAD-ERROR " + FabricRuntime.simpleName(throwable.getClass()) + ": " + throwable.getMessage());
        }
    }

    /**
     * Resolves setMode(Object, int) once, makes it accessible, and invokes it statically with a
     * null receiver.
     */
    private static void setMode(Object entity, int mode) throws Exception {
        Method method = SET_MODE;
        if (method == null) {
            method = SorterModeManager.class.getDeclaredMethod("setMode", Object.class, int.class);
            method.setAccessible(true);
            SET_MODE = method;
        }
        method.invoke(null, entity, mode);
    }

    /**
     * Gives an identity hash in hex, used only in log text.
     */
    private static String id(Object entity) {
        return entity == null ? "null" : Integer.toHexString(System.identityHashCode(entity));
    }

    private static void log(String message) {
        // Logging is disabled.
    }
}

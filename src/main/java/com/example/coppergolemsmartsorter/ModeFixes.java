package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Answers every mode question from the map SorterModeManager.setMode writes.
 */
public final class ModeFixes {
    /**
     * SorterModeManager's private MODES map of golem objects, read once through reflection.
     */
    private static volatile Map<?, ?> MODES;

    private ModeFixes() {
    }

    public static int getMode(Object golem) {
        if (golem == null) {
            return SorterModeManager.NORMAL;
        }
        try {
            Map<?, ?> modes = MODES;
            if (modes == null) {
                Field field = SorterModeManager.class.getDeclaredField("MODES");
                field.setAccessible(true);
                modes = (Map<?, ?>) field.get(null);
                MODES = modes;
            }
            // A golem never set is Normal.
            return modes.get(golem) instanceof Integer mode ? mode : SorterModeManager.NORMAL;
        } catch (Throwable ignored) {
            return SorterModeManager.NORMAL;
        }
    }
}

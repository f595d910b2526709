package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Answers every mode question from the map SorterModeManager.setMode writes.
 */
public final class ModeFixes {
    /**
     * SorterModeManager's private MODES map, read once through reflection. It is declared with
     * String keys but holds the golem objects themselves.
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

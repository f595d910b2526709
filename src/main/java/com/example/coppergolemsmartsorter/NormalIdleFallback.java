package com.example.coppergolemsmartsorter;

/**
 * Whether the Normal-mode idle fallback is running. Nothing begins one, so the flag only ever goes
 * back to false.
 */
public final class NormalIdleFallback {
    private static volatile boolean active;

    private NormalIdleFallback() {
    }

    public static void end() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }
}

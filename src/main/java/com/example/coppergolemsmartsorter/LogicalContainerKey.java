/*
 * Resolves a container key through a method that the router exposes under a fixed readable name,
 * so raw keys can be grouped under one logical key. Every failure path returns the caller's
 * fallback.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

public final class LogicalContainerKey {
    private LogicalContainerKey() {
    }

    /**
     * Asks the router's {@code coppergolemsmartsorter$canonicalKey} method for the logical key of
     * {@code rawKey}; falls back to {@code fallback} when unavailable, null or blank.
     */
    public static String canonical(Object router, Object rawKey, String fallback) {
        // A null fallback short-circuits to null before any reflection is done.
        if (fallback == null) {
            return null;
        }
        if (router == null || rawKey == null) {
            return fallback;
        }
        try {
            // The method is looked up again on every call; it is not cached.
            Method method = findCanonicalMethod(router.getClass());
            if (method == null) {
                return fallback;
            }
            method.setAccessible(true);
            Object result = method.invoke(router, rawKey);
            if (result == null) {
                return fallback;
            }
            String text = String.valueOf(result);
            return text.isBlank() ? fallback : text;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Walks from the given class up to, but excluding, Object. Names are compared through
     * FabricRuntime.methodName so that runtime names match the readable one. The first
     * one-argument match wins, with subclasses searched first.
     */
    private static Method findCanonicalMethod(Class<?> routerType) {
        for (Class<?> type = routerType; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (FabricRuntime.methodName(method).equals("coppergolemsmartsorter$canonicalKey")
                        && method.getParameterCount() == 1) {
                    return method;
                }
            }
        }
        return null;
    }
}

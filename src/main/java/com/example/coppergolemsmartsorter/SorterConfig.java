/*
 * Supplies the horizontal and vertical search radii, read from `FabricConfig`, and builds the box
 * a mob searches in. `searchArea` takes the mob's block position reflectively, builds an AABB from
 * it and inflates it by the radii, or by 1 on every axis while the mob is a passenger.
 * `ensureSearchReflection` resolves the handles once per mob class and publishes them through
 * volatile fields. If any step throws, `searchArea` instead calls `getTargetSearchArea` on the
 * supplied mixin object. Helpers for a config builder and for clamped value reads sit alongside.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class SorterConfig {
    /**
     * These are defaults and inclusive bounds for the two radii. Clamping through `read` with them
     * turns 300 into 256 and 0 into 1.
     */
    public static final int DEFAULT_HORIZONTAL = 32;
    public static final int MIN_HORIZONTAL = 1;
    public static final int MAX_HORIZONTAL = 256;
    public static final int DEFAULT_VERTICAL = 8;
    public static final int MIN_VERTICAL = 1;
    public static final int MAX_VERTICAL = 128;
    private static volatile boolean initialized;
    private static volatile Object horizontalValue;
    private static volatile Object verticalValue;
    /**
     * `read` invokes this getter on a config value object; while it is null, `read` returns its
     * fallback.
     */
    private static volatile Method configGet;
    /**
     * This is the mob class the handles below were resolved for. A mob of another class makes
     * every handle resolve again and be replaced.
     */
    private static volatile Class<?> cachedMobClass;
    private static volatile Method blockPositionMethod;
    private static volatile Constructor<?> aabbConstructor;
    private static volatile Method aabbInflateMethod;
    private static volatile Method passengerMethod;

    private SorterConfig() {
    }

    public static synchronized void init() {
        FabricConfig.init();
    }

    public static int horizontal() {
        return FabricConfig.horizontal();
    }

    public static int vertical() {
        return FabricConfig.vertical();
    }

    /**
     * A passenger always gets radius 1, whatever the configured value.
     */
    public static int horizontal(Object ignoredMixinThis, Object mob) {
        return isPassenger(mob) ? 1 : horizontal();
    }

    public static Object searchArea(Object mixinThis, Object mob, String ignoredMethodName) {
        return searchArea(mixinThis, mob);
    }


    /**
     * With radii 32 and 8, the box from the mob's block position is inflated by (32.0, 8.0, 32.0).
     * For a passenger the inflation is (1.0, 1.0, 1.0). A null mob returns null.
     */
    public static Object searchArea(Object mixinThis, Object mob) {
        if (mob == null) {
            return null;
        }

        try {
            ensureSearchReflection(mob);
            Object blockPos = blockPositionMethod.invoke(mob);
            Object base = aabbConstructor.newInstance(blockPos);
            int horizontal = isPassenger(mob) ? 1 : horizontal();
            int vertical = isPassenger(mob) ? 1 : vertical();
            return aabbInflateMethod.invoke(base, (double) horizontal, (double) vertical, (double) horizontal);
        } catch (Throwable ignored) {
        }

        // Fall back to the target's own getTargetSearchArea when reflection fails.
        try {
            // The fallback needs the mixin object and a one-argument `getTargetSearchArea`
            // declared in its class chain; otherwise the result is null.
            if (mixinThis == null) {
                return null;
            }

            Method original = findMethod(mixinThis.getClass(), "getTargetSearchArea", 1);
            if (original == null) {
                return null;
            }
            original.setAccessible(true);
            return original.invoke(mixinThis, mob);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int read(Object value, int fallback, int min, int max) {
        if (value == null || configGet == null) {
            return fallback;
        }
        try {
            Object number = configGet.invoke(value);
            if (!(number instanceof Number parsed)) {
                return fallback;
            }
            // Values are clamped into range: with min 1 and max 256, -5 becomes 1 and 300 becomes
            // 256. A non-Number result or a failed call gives the fallback.
            return Math.max(min, Math.min(max, parsed.intValue()));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean isPassenger(Object mob) {
        if (mob == null) {
            return false;
        }
        try {
            Method method = passengerMethod;
            // Handles are resolved again when none are cached or the cached class differs. If
            // resolution throws, the mob is treated as not riding.
            if (method == null || cachedMobClass != mob.getClass()) {
                ensureSearchReflection(mob);
                method = passengerMethod;
            }
            Object value = method == null ? null : method.invoke(mob);
            // Only a Boolean true counts, so a null result or a missing method means not a
            // passenger.
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static synchronized void ensureSearchReflection(Object mob) throws Exception {
        Class<?> mobClass = mob.getClass();
        // The fast path checks only the three required handles, because the passenger handle may
        // legitimately stay null.
        if (cachedMobClass == mobClass && blockPositionMethod != null && aabbConstructor != null
                && aabbInflateMethod != null) {
            return;
        }

        Method blockPos = findNamedNoArg(mobClass, "blockPosition", FabricRuntime.name("m_20183_"));
        if (blockPos == null) {
            throw new NoSuchMethodException("PathfinderMob.blockPosition");
        }
        blockPos.setAccessible(true);
        // `blockPosition` is called once to get a real instance, whose runtime class then selects
        // the AABB constructor.
        Object currentBlockPos = blockPos.invoke(mob);
        if (currentBlockPos == null) {
            throw new IllegalStateException("blockPosition returned null");
        }

        // The AABB class is looked up through the mob class's own class loader.
        Class<?> aabbClass = FabricRuntime.loadClass(
                "net.minecraft.world.phys.AABB",
                false,
                mobClass.getClassLoader()
        );
        Constructor<?> ctor = null;
        // The first one-argument constructor whose parameter type accepts the block position's
        // class is chosen.
        for (Constructor<?> candidate : aabbClass.getDeclaredConstructors()) {
            if (candidate.getParameterCount() != 1) {
                continue;
            }
            Class<?> param = candidate.getParameterTypes()[0];
            if (param.isAssignableFrom(currentBlockPos.getClass())) {
                ctor = candidate;
                break;
            }
        }
        if (ctor == null) {
            throw new NoSuchMethodException("AABB(BlockPos)");
        }
        ctor.setAccessible(true);

        Method inflate = null;
        // Public methods named `inflate`, or its alternate name, with three double parameters are
        // tried first.
        for (Method candidate : aabbClass.getMethods()) {
            if (candidate.getParameterCount() != 3) {
                continue;
            }
            Class<?>[] params = candidate.getParameterTypes();
            if (params[0] != double.class || params[1] != double.class || params[2] != double.class) {
                continue;
            }
            if (FabricRuntime.methodName(candidate).equals("inflate") || FabricRuntime.methodName(candidate).equals(FabricRuntime.name("m_82377_"))) {
                inflate = candidate;
                break;
            }
        }
        if (inflate == null) {
            // No named match: take any (double, double, double) method returning an AABB.
            for (Method candidate : aabbClass.getDeclaredMethods()) {
                if (candidate.getParameterCount() != 3) {
                    continue;
                }
                Class<?>[] params = candidate.getParameterTypes();
                if (params[0] == double.class && params[1] == double.class && params[2] == double.class
                        && aabbClass.isAssignableFrom(candidate.getReturnType())) {
                    inflate = candidate;
                    break;
                }
            }
        }
        if (inflate == null) {
            throw new NoSuchMethodException("AABB.inflate");
        }
        inflate.setAccessible(true);

        // This handle is optional; when it is missing, `isPassenger` always returns false.
        Method passenger = findNamedNoArg(mobClass, "isPassenger", FabricRuntime.name("m_20159_"));
        if (passenger != null) {
            passenger.setAccessible(true);
        }

        // All fields are written only after every required lookup succeeds, so a failed lookup
        // leaves the previous cache in place.
        cachedMobClass = mobClass;
        blockPositionMethod = blockPos;
        aabbConstructor = ctor;
        aabbInflateMethod = inflate;
        passengerMethod = passenger;
    }

    /**
     * A four-parameter `defineInRange` is chosen, preferring one whose first parameter is a
     * String; otherwise the last candidate seen is used. The int arguments are boxed when invoked.
     */
    private static Object defineInRange(Class<?> specClass, Object builder, String path, int defaultValue,
                                        int min, int max) throws Exception {
        Method defineInRange = null;
        for (Method candidate : specClass.getMethods()) {
            if (!FabricRuntime.methodName(candidate).equals("defineInRange") || candidate.getParameterCount() != 4) {
                continue;
            }
            defineInRange = candidate;
            if (candidate.getParameterTypes()[0] == String.class) {
                break;
            }
        }
        if (defineInRange == null) {
            throw new NoSuchMethodException("ForgeConfigSpec.Builder.defineInRange");
        }
        defineInRange.setAccessible(true);
        return defineInRange.invoke(builder, path, defaultValue, min, max);
    }

    /**
     * The first one-argument `comment` method taking `String[]` or `String` is used. Other
     * parameter types are skipped and errors are ignored.
     */
    private static void addComment(Class<?> specClass, Object builder, String comment) {
        try {
            for (Method method : specClass.getMethods()) {
                if (!FabricRuntime.methodName(method).equals("comment") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                method.setAccessible(true);
                if (param == String[].class) {
                    method.invoke(builder, new Object[]{new String[]{comment}});
                    return;
                }
                if (param == String.class) {
                    method.invoke(builder, comment);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only declared methods up the superclass chain are searched, not interfaces, and the first
     * match by name and count is returned.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (FabricRuntime.methodName(method).equals(name) && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findStaticMethod(Class<?> type, String name, int parameterCount) {
        Method method = findMethod(type, name, parameterCount);
        // A method that is found but not static gives null.
        return method != null && Modifier.isStatic(method.getModifiers()) ? method : null;
    }

    /**
     * Names are tried in order, so a match for the first name anywhere in the hierarchy beats a
     * match for the second.
     */
    private static Method findNamedNoArg(Class<?> type, String... names) {
        for (String name : names) {
            Method method = findMethod(type, name, 0);
            if (method != null) {
                return method;
            }
        }
        return null;
    }
}

/*
 * Routes a stack by its item namespace, using a router instance and static container helpers. The
 * per-router modHomes map records a home container key for each namespace, and the helpers are
 * found by readable name on RebalanceRouter. destinationForMod tries, in order, the recorded home,
 * a non-home container already holding only that namespace, adopting such a container as home, and
 * finally an empty container. It returns null to leave the choice to the caller. Namespaces come
 * from registry ids, then description ids, then the package name, and are cached per item.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Mod-namespace routing.
 *
 * <p>Each item namespace gets a sticky home container. A further container is only chosen when it
 * is empty or already contains only that same namespace.</p>
 *
 * <p>All Minecraft/Forge accesses are reflective.</p>
 */
public final class ModRoutingFix {
    /**
     * Uses weak keys on the item instance, so cached entries do not keep items alive.
     */
    private static final Map<Object, String> NS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());

    // Router methods, resolved lazily and cached.
    private static volatile Method CAN_ACCEPT;
    /**
     * If two threads resolve a helper at the same time, both find the same Method, so the race
     * only costs a duplicate lookup.
     */
    private static volatile Method CONTAINER_EMPTY;
    private static volatile Method CONTAINER_SIZE;
    private static volatile Method CONTAINER_GET;
    private static volatile Method STACK_EMPTY;

    private ModRoutingFix() {
    }

    /**
     * @param router helper instance that owns the instance field {@code modHomes}
     * @param stack candidate stack
     * @param refs container refs; element type must expose fields {@code key} and {@code container}
     * @return selected ref, or null to keep the common sorter behavior. Never throws.
     */
    public static Object destinationForMod(Object router, Object stack, List<?> refs) {
        try {
            if (router == null || stack == null || refs == null || refs.isEmpty()) {
                return null;
            }
            String ns = resolveNamespace(stack);
            if (ns == null || ns.isBlank()) {
                ns = "minecraft";
            }
            // The router's own map is mutated in place by the puts below, so home assignments
            // persist across calls on the same router.
            Map<String, String> homes = (Map<String, String>) field(router, "modHomes").get(router);
            String existingHome = homes.get(ns);

            // If the recorded home key is no longer among refs, sticky stays null and routing
            // falls through to the later passes.
            Object sticky = findRef(refs, existingHome);
            if (sticky != null) {
                Object stickyContainer = refContainer(sticky);
                if (canAccept(stickyContainer, stack)) {
                    return sticky;
                }
            }

            // Snapshots every namespace's home key, including this namespace's own home. The
            // passes below skip all of them, so one namespace never spills into another's home.
            Set<String> homeKeys = new HashSet<>(homes.values());

            // With a home recorded, prefer a non-home container that already holds only this
            // namespace; without one, the next step adopts such a container as the home.
            for (Object ref : refs) {
                // This pass does nothing when no home is recorded. For example, with homes
                // {create→A} and A full, a non-home B holding only create items is returned and
                // homes is left unchanged.
                if (ref == null || ref == sticky || existingHome == null) {
                    continue;
                }
                String key = refKey(ref);
                if (homeKeys.contains(key)) {
                    continue;
                }
                Object container = refContainer(ref);
                // containsOnlyNamespace is false for an empty container, so empty containers are
                // left to the last pass.
                if (containsOnlyNamespace(container, ns) && canAccept(container, stack)) {
                    logOnce("overflow-reuse:" + ns + ":" + key,
                            "[CGSS] MOD-OVERFLOW-REUSE ns=" + ns + " -> " + key);
                    return ref;
                }
            }

            // Without a home yet, adopt a container holding only this namespace as the home.
            if (existingHome == null) {
                for (Object ref : refs) {
                    if (ref == null) {
                        continue;
                    }
                    String key = refKey(ref);
                    if (homeKeys.contains(key)) {
                        continue;
                    }
                    Object container = refContainer(ref);
                    if (containsOnlyNamespace(container, ns) && canAccept(container, stack)) {
                        // Records the adopted container as this namespace's home, so later calls
                        // hit the sticky path first.
                        homes.put(ns, key);
                        logOnce("home-existing:" + ns + ":" + key,
                                "[CGSS] MOD-HOME ns=" + ns + " -> " + key);
                        return ref;
                    }
                }
            }

            // New mod namespace, or full home bucket: allocate a new isolated empty bucket.
            for (Object ref : refs) {
                if (ref == null) {
                    continue;
                }
                String key = refKey(ref);
                if (homeKeys.contains(key)) {
                    continue;
                }
                Object container = refContainer(ref);
                // With no home yet, the empty container becomes the home. Otherwise it serves only
                // as overflow, and the recorded home stays as it was.
                if (containerEmpty(container) && canAccept(container, stack)) {
                    if (existingHome == null) {
                        homes.put(ns, key);
                        logOnce("home-new:" + ns + ":" + key,
                                "[CGSS] MOD-HOME ns=" + ns + " -> " + key);
                        return ref;
                    }
                    logOnce("overflow-new:" + ns + ":" + key,
                            "[CGSS] MOD-OVERFLOW ns=" + ns + " primary=" + existingHome + " -> " + key);
                    return ref;
                }
            }
            // Reached when no container qualifies in any pass, so the caller's own sorting
            // decides.
            return null;
        } catch (Throwable throwable) {
            logOnce("route-error:" + FabricRuntime.className(throwable.getClass()),
                    "[CGSS] MOD-ROUTE-ERROR " + FabricRuntime.simpleName(throwable.getClass())
                            + ": " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Results are lowercased before caching, so "Create" and "create" share one namespace.
     * Failures return "minecraft" without caching it, so a later call retries.
     */
    public static String resolveNamespace(Object stack) {
        try {
            Object item = stackItem(stack);
            if (item == null) {
                return "minecraft";
            }
            String cached = NS_CACHE.get(item);
            if (cached != null) {
                return cached;
            }
            String ns = registryNamespace(item);
            if (ns == null) {
                ns = descriptionNamespace(item);
            }
            if (ns == null) {
                ns = packageNamespace(item);
            }
            if (ns == null || ns.isBlank()) {
                ns = "minecraft";
            }
            ns = ns.toLowerCase(Locale.ROOT);
            NS_CACHE.put(item, ns);
            return ns;
        } catch (Throwable ignored) {
            return "minecraft";
        }
    }

    /**
     * First tries a no-arg method named getItem, or the mapped name of m_41720_. If that is absent
     * or returns null, it scans every no-arg method whose return type's readable name ends in
     * ".Item" and takes the first non-null result.
     */
    private static Object stackItem(Object stack) throws Exception {
        if (stack == null) {
            return null;
        }
        Method getItem = findNamedNoArg(stack.getClass(), "getItem",
                FabricRuntime.name("m_41720_"));
        if (getItem != null) {
            getItem.setAccessible(true);
            Object item = getItem.invoke(stack);
            if (item != null) {
                return item;
            }
        }
        // Fallback: any no-arg method whose return type is an Item class.
        for (Method method : allMethods(stack.getClass())) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String returnName = FabricRuntime.className(method.getReturnType());
            if (!returnName.equals("net.minecraft.world.item.Item")
                    && !returnName.endsWith(".Item")) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object item = method.invoke(stack);
                if (item != null) return item;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries the Forge item registry first, then BuiltInRegistries.ITEM, then every public static
     * field of BuiltInRegistries, and returns the first namespace found. Classes are loaded
     * without initialization through the item's own class loader. Any missing class or field only
     * moves the search on to the next source.
     */
    private static String registryNamespace(Object item) {
        ClassLoader loader = item.getClass().getClassLoader();
        try {
            Class<?> forgeRegistries = FabricRuntime.loadClass("net.minecraftforge.registries.ForgeRegistries", false, loader);
            Object registry = forgeRegistries.getField("ITEMS").get(null);
            String ns = namespaceFromId(registryKey(registry, item));
            if (ns != null) return ns;
        } catch (Throwable ignored) {
        }
        try {
            Class<?> builtIn = FabricRuntime.loadClass("net.minecraft.core.registries.BuiltInRegistries", false, loader);
            // Try the ITEM field first, then every static field.
            try {
                Object direct = builtIn.getField("ITEM").get(null);
                String ns = namespaceFromId(registryKey(direct, item));
                if (ns != null) return ns;
            } catch (Throwable ignored) {
            }
            // Fields that do not hold a registry are harmless: registryKey returns null when no
            // suitable getKey method exists.
            for (Field field : builtIn.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    Object maybeRegistry = field.get(null);
                    String ns = namespaceFromId(registryKey(maybeRegistry, item));
                    if (ns != null) return ns;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Picks a one-argument method named getKey, or the mapped name of m_7981_, whose parameter
     * type accepts the item. It prefers an overload that returns a ResourceLocation and otherwise
     * keeps the first compatible candidate. A failed invocation returns null.
     */
    private static Object registryKey(Object registry, Object item) {
        if (registry == null || item == null) {
            return null;
        }
        Method method = null;
        for (Method candidate : allMethods(registry.getClass())) {
            if (candidate.getParameterCount() != 1) {
                continue;
            }
            String name = FabricRuntime.methodName(candidate);
            if (!name.equals("getKey") && !name.equals(FabricRuntime.name("m_7981_"))) {
                continue;
            }
            Class<?> param = candidate.getParameterTypes()[0];
            if (param == Object.class || param.isInstance(item) || param.isAssignableFrom(item.getClass())) {
                // Prefer the ResourceLocation overload, which namespaceFromId() understands.
                if (FabricRuntime.className(candidate.getReturnType()).endsWith("ResourceLocation")) {
                    method = candidate;
                    break;
                }
                if (method == null) {
                    method = candidate;
                }
            }
        }
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
            return method.invoke(registry, item);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses a getNamespace method when present and its result is not blank. Otherwise it takes the
     * text before the first colon, so "examplemod:wrench" gives "examplemod". Text with no colon,
     * or with a colon at index 0, gives null.
     */
    private static String namespaceFromId(Object id) {
        if (id == null) {
            return null;
        }
        try {
            Method getNamespace = findNamedNoArg(id.getClass(), "getNamespace",
                    FabricRuntime.name("m_135827_"));
            if (getNamespace != null) {
                getNamespace.setAccessible(true);
                Object ns = getNamespace.invoke(id);
                if (ns != null && !String.valueOf(ns).isBlank()) {
                    return String.valueOf(ns);
                }
            }
        } catch (Throwable ignored) {
        }
        String text = String.valueOf(id);
        int colon = text.indexOf(':');
        if (colon > 0) {
            return text.substring(0, colon);
        }
        return null;
    }

    /**
     * Takes the second dot-separated part of the description id. For example,
     * "item.examplemod.wrench" gives "examplemod", while ids with fewer than three parts give
     * null.
     */
    private static String descriptionNamespace(Object item) {
        try {
            Method getDescriptionId = findNamedNoArg(item.getClass(), "getDescriptionId",
                    FabricRuntime.name("m_5524_"));
            if (getDescriptionId == null) {
                return null;
            }
            getDescriptionId.setAccessible(true);
            Object value = getDescriptionId.invoke(item);
            if (value == null) {
                return null;
            }
            String text = String.valueOf(value);
            String[] parts = text.split("\\.");
            if (parts.length >= 3 && !parts[1].isBlank()) {
                return parts[1];
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Uses the first package segment of the lowercased readable class name as a last resort. For
     * example, "examplemod.items.Wrench" gives "examplemod". Common root packages, and names
     * without a package, give null.
     */
    private static String packageNamespace(Object item) {
        String name = FabricRuntime.className(item.getClass()).toLowerCase(Locale.ROOT);
        if (name.startsWith("net.minecraft.")) {
            return "minecraft";
        }
        String[] parts = name.split("\\.");
        if (parts.length >= 2
                && !parts[0].equals("java") && !parts[0].equals("javax")
                && !parts[0].equals("net") && !parts[0].equals("com")
                && !parts[0].equals("org")) {
            return parts[0];
        }
        return null;
    }

    /**
     * Null and empty slots are skipped. The result is true only if at least one stack was seen and
     * every stack resolves to ns. For example, slots [create, empty, create] with ns create give
     * true, and an all-empty container gives false.
     */
    private static boolean containsOnlyNamespace(Object container, String ns) throws Exception {
        int size = containerSize(container);
        boolean sawAny = false;
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack == null || stackEmpty(stack)) {
                continue;
            }
            sawAny = true;
            if (!Objects.equals(ns, resolveNamespace(stack))) {
                return false;
            }
        }
        return sawAny;
    }

    private static Object findRef(List<?> refs, String key) throws Exception {
        if (key == null) {
            return null;
        }
        for (Object ref : refs) {
            if (ref != null && Objects.equals(key, refKey(ref))) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Keys are turned into strings, so they compare directly with the string values stored in
     * modHomes.
     */
    private static String refKey(Object ref) throws Exception {
        Object key = field(ref, "key").get(ref);
        return key == null ? null : String.valueOf(key);
    }

    private static Object refContainer(Object ref) throws Exception {
        return field(ref, "container").get(ref);
    }

    /**
     * Router helpers are static and invoked with a null receiver. Boolean.TRUE.equals treats a
     * null or non-Boolean result as false.
     */
    private static boolean canAccept(Object container, Object stack) throws Exception {
        Method target = CAN_ACCEPT;
        if (target == null) {
            target = routerMethod("canAccept", 2);
            CAN_ACCEPT = target;
        }
        Object out = target.invoke(null, container, stack);
        return Boolean.TRUE.equals(out);
    }

    private static boolean containerEmpty(Object container) throws Exception {
        Method target = CONTAINER_EMPTY;
        if (target == null) {
            target = routerMethod("containerEmpty", 1);
            CONTAINER_EMPTY = target;
        }
        return Boolean.TRUE.equals(target.invoke(null, container));
    }

    /**
     * The result is cast to Number, so a helper returning anything else throws here, and
     * destinationForMod's catch handles it.
     */
    private static int containerSize(Object container) throws Exception {
        Method target = CONTAINER_SIZE;
        if (target == null) {
            target = routerMethod("containerSize", 1);
            CONTAINER_SIZE = target;
        }
        Object out = target.invoke(null, container);
        return ((Number) out).intValue();
    }

    private static Object containerGet(Object container, int index) throws Exception {
        Method target = CONTAINER_GET;
        if (target == null) {
            target = routerMethod("containerGet", 2);
            CONTAINER_GET = target;
        }
        return target.invoke(null, container, index);
    }

    private static boolean stackEmpty(Object stack) throws Exception {
        Method target = STACK_EMPTY;
        if (target == null) {
            target = routerMethod("stackEmpty", 1);
            STACK_EMPTY = target;
        }
        return Boolean.TRUE.equals(target.invoke(null, stack));
    }

    /**
     * Loads RebalanceRouter without initializing it and searches only its own declared methods.
     * The first one matching both the readable name and the argument count is used; none found
     * throws NoSuchMethodException.
     */
    private static Method routerMethod(String methodName, int argumentCount) throws Exception {
        Class<?> router = FabricRuntime.loadClass("com.example.coppergolemsmartsorter.RebalanceRouter", false,
                ModRoutingFix.class.getClassLoader());
        for (Method method : router.getDeclaredMethods()) {
            if (FabricRuntime.methodName(method).equals(methodName) && method.getParameterCount() == argumentCount) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Searches declared fields up the class hierarchy, so private fields in superclasses are found
     * too. No match throws NoSuchFieldException.
     */
    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Searches subclass-first, comparing readable names against each given alternative. The caller
     * makes the returned method accessible.
     */
    private static Method findNamedNoArg(Class<?> type, String... names) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                for (String name : names) {
                    if (FabricRuntime.methodName(method).equals(name)) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deduplicates by readable name plus parameter types, so a subclass override hides the
     * superclass method it overrides. Private and static methods are included.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                String key = FabricRuntime.methodName(method) + Arrays.toString(method.getParameterTypes());
                if (seen.add(key)) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    private static void logOnce(String key, String line) {
        // Logging is disabled.
    }
}

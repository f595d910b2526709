/*
 * Keeps, per mob, a copy of the item stack in one container slot so that stack can be put back
 * later. `record` reads the slot through a reflective `getItem`, copies the result and stores it
 * in a weak map keyed by the mob. `restore` removes that entry, checks what the slot holds now,
 * writes a fresh copy back and then calls `setChanged`. `clear` drops the entry without touching
 * the container. Every reflection failure is swallowed, so calls become no-ops or return false.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PickupSafety {
    private PickupSafety() {
    }

    /**
     * Weak keys let an entry vanish once the mob is otherwise unreferenced, and the synchronized
     * wrapper guards concurrent callers. Each mob holds at most one point, so a later `record`
     * replaces the earlier one.
     */
    private static final Map<Object, RestorePoint> POINTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Null arguments or a negative slot return at once. If the slot reads as null or copying
     * fails, nothing is put, so any earlier point for this mob stays.
     */
    public static void record(Object mob, Object container, int slot) {
        if (mob == null || container == null || slot < 0) {
            return;
        }
        try {
            Method get = find(container.getClass(), 1, "getItem", FabricRuntime.name("m_8020_"));
            if (get == null) {
                return;
            }
            get.setAccessible(true);
            Object stored = get.invoke(container, slot);
            if (stored == null) {
                return;
            }
            Method copy = find(stored.getClass(), 0, "copy", FabricRuntime.name("m_41777_"));
            if (copy == null) {
                return;
            }
            copy.setAccessible(true);
            // A copy is saved rather than the live stack object, so later edits to the container's
            // stack do not reach the snapshot.
            Object snapshot = copy.invoke(stored);
            if (snapshot != null) {
                POINTS.put(mob, new RestorePoint(container, slot, snapshot));
            }
        } catch (Throwable ignored) {
        }
    }

    public static void clear(Object mob) {
        if (mob != null) {
            POINTS.remove(mob);
        }
    }

    public static boolean restore(Object mob) {
        if (mob == null) {
            return false;
        }
        // The entry is removed before any check, so each point is used at most once even when this
        // call returns false.
        RestorePoint point = POINTS.remove(mob);
        if (point == null) {
            return false;
        }
        try {
            Method get = find(point.container.getClass(), 1, "getItem", FabricRuntime.name("m_8020_"));
            Method set = find(point.container.getClass(), 2, "setItem", FabricRuntime.name("m_6836_"));
            if (get == null || set == null) {
                return false;
            }
            get.setAccessible(true);
            set.setAccessible(true);
            Object current = get.invoke(point.container, point.slot);
            // Only overwrite the slot if it is empty or still holds a smaller stack of the same item.
            if (current != null && !isEmpty(current)) {
                // Suppose the snapshot holds 16 of an item. If the slot now holds 10 of the same
                // item with the same tags, it is reset to 16. If it holds 20, or a different item,
                // nothing changes and the result is false. An empty slot is always overwritten.
                if (!RoutingV2.sameItemSameTags(current, point.snapshot) || count(current) > count(point.snapshot)) {
                    return false;
                }
            }
            Object copy = copy(point.snapshot);
            // A fresh copy is written so the container does not share the saved object. The
            // snapshot itself is used only if copying fails.
            set.invoke(point.container, point.slot, copy == null ? point.snapshot : copy);
            // `setChanged` is called only when found; its absence does not change the true result.
            Method changed = find(point.container.getClass(), 0, "setChanged", FabricRuntime.name("m_6596_"));
            if (changed != null) {
                changed.setAccessible(true);
                changed.invoke(point.container);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object copy(Object stack) {
        if (stack == null) {
            return null;
        }
        try {
            Method copy = find(stack.getClass(), 0, "copy", FabricRuntime.name("m_41777_"));
            if (copy == null) {
                return null;
            }
            copy.setAccessible(true);
            return copy.invoke(stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isEmpty(Object stack) {
        if (stack == null) {
            return true;
        }
        try {
            // The stack's own `isEmpty` is preferred. If it is missing, fails or returns a
            // non-Boolean, a count of zero or less decides, and an unreadable count counts as
            // empty.
            Method empty = find(stack.getClass(), 0, "isEmpty", FabricRuntime.name("m_41619_"));
            if (empty != null) {
                empty.setAccessible(true);
                Object value = empty.invoke(stack);
                if (value instanceof Boolean b) {
                    return b;
                }
            }
        } catch (Throwable ignored) {
        }
        return count(stack) <= 0;
    }

    private static int count(Object stack) {
        if (stack == null) {
            return 0;
        }
        try {
            // The result is 0 for null, a missing method, a failed call or a non-Number result.
            Method count = find(stack.getClass(), 0, "getCount", FabricRuntime.name("m_41613_"));
            if (count == null) {
                return 0;
            }
            count.setAccessible(true);
            Object value = count.invoke(stack);
            return value instanceof Number n ? n.intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // Searches declared methods up the hierarchy first, then public (including interface) methods.
    private static Method find(Class<?> type, int params, String... names) {
        // Methods are matched by parameter count only, not types, and the first match wins. The
        // second pass adds public interface methods that the superclass walk cannot reach.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method m : current.getDeclaredMethods()) {
                if (m.getParameterCount() != params) {
                    continue;
                }
                for (String name : names) {
                    if (FabricRuntime.methodName(m).equals(name)) {
                        return m;
                    }
                }
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() != params) {
                continue;
            }
            for (String name : names) {
                if (FabricRuntime.methodName(m).equals(name)) {
                    return m;
                }
            }
        }
        return null;
    }

    private record RestorePoint(Object container, int slot, Object snapshot) {
    }
}

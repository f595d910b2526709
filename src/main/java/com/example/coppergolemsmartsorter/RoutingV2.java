package com.example.coppergolemsmartsorter;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7923;

/**
 * Stack and container helpers. Callers pass plain Objects: stacks are class_1799 and containers
 * class_1263. SorterFixes.routing reaches most of them by name and argument count, so no name is
 * overloaded.
 */
public final class RoutingV2 {
    private RoutingV2() {
    }

    /**
     * The item's registry id followed by its tag data, without the count. Example:
     * "minecraft:diamond_sword{Damage:3}".
     */
    public static String stackFingerprint(Object stack) {
        if (isEmpty(stack)) return "";
        class_1799 itemStack = (class_1799) stack;
        Object id = class_7923.field_41178.method_10221(itemStack.method_7909());
        class_2487 tag = itemStack.method_7969();
        // An unregistered item falls back to its own text form.
        return (id == null ? String.valueOf(itemStack.method_7909()) : id.toString()) + (tag == null ? "" : tag.toString());
    }

    // Anything that is not a stack matches nothing.
    public static boolean sameItemSameTags(Object a, Object b) {
        return a instanceof class_1799 first && b instanceof class_1799 second && class_1799.method_31577(first, second);
    }

    // Null is empty.
    public static boolean isEmpty(Object stack) {
        return !(stack instanceof class_1799 itemStack) || itemStack.method_7960();
    }

    public static int containerSize(Object container) {
        return ((class_1263) container).method_5439();
    }

    public static Object containerGet(Object container, int slot) {
        return ((class_1263) container).method_5438(slot);
    }

    public static int stackCount(Object stack) {
        return isEmpty(stack) ? 0 : ((class_1799) stack).method_7947();
    }

    // Items in the container that are the same item with the same tags as the stack.
    public static long exactCount(Object stack, Object container) {
        long total = 0L;
        for (int slot = 0; slot < containerSize(container); slot++) {
            Object other = containerGet(container, slot);
            if (!isEmpty(other) && sameItemSameTags(other, stack)) total += stackCount(other);
        }
        return total;
    }

    public static int stackMax(Object stack) {
        return ((class_1799) stack).method_7914();
    }

    public static boolean canPlace(Object container, int slot, Object stack) {
        return ((class_1263) container).method_5437(slot, (class_1799) stack);
    }

    // Every item the container holds, whatever it is.
    public static long containerLoad(Object container) {
        long total = 0L;
        for (int slot = 0; slot < containerSize(container); slot++) total += stackCount(containerGet(container, slot));
        return total;
    }
}

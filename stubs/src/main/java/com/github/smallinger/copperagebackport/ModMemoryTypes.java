// Stand-in for CABP's ModMemoryTypes: the transport cooldown and the visited / unreachable position memories.
package com.github.smallinger.copperagebackport;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_4140;
import net.minecraft.class_4208;

public final class ModMemoryTypes {
    public static final Supplier<class_4140<Integer>> TRANSPORT_ITEMS_COOLDOWN_TICKS = memory("transport_items_cooldown_ticks");
    public static final Supplier<class_4140<Set<class_4208>>> VISITED_BLOCK_POSITIONS = memory("visited_block_positions");
    public static final Supplier<class_4140<Set<class_4208>>> UNREACHABLE_TRANSPORT_BLOCK_POSITIONS = memory("unreachable_transport_block_positions");

    private ModMemoryTypes() {
    }

    /**
     * The stub builds each type directly from its id, while CABP registers its memory types with
     * the game.
     */
    private static <U> Supplier<class_4140<U>> memory(String name) {
        class_4140<U> type = new class_4140<>("copperagebackport:" + name);
        return () -> type;
    }
}

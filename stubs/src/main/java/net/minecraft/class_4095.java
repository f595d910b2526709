// Stand-in for Minecraft's Brain (intermediary class_4095): the memories of a living entity.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_4095<E> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();

    /**
     * Stores a value under any key; Minecraft's Brain ignores memory types it never registered.
     */
    public <U> void method_18878(class_4140<U> type, U value) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, value);
        }
    }

    public <U> void method_18875(class_4140<U> type) {
        memories.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_18904(class_4140<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean method_18896(class_4140<?> type) {
        return memories.containsKey(type);
    }
}

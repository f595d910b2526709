// Stand-in for Minecraft's Registry (intermediary class_2378): ids mapped to values both ways.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> byValue = new HashMap<>();

    public class_2960 method_10221(T value) {
        return byValue.get(value);
    }

    public T register(class_2960 id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(class_2960 id) {
        return byId.get(id);
    }
}

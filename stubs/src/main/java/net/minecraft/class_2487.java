// Stand-in for Minecraft's CompoundTag (intermediary class_2487): named int values.
package net.minecraft;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class class_2487 {
    /**
     * Holds only int values, where Minecraft's tag holds any tag type.
     */
    private final Map<String, Integer> values = new TreeMap<>();

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public int method_10550(String key) {
        return values.getOrDefault(key, 0);
    }

    public class_2487 copy() {
        class_2487 copy = new class_2487();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(",", "{", "}");
        values.forEach((key, value) -> text.add(key + ":" + value));
        return text.toString();
    }
}

// Stand-in for Minecraft's BlockState (intermediary class_2680): a block with its property values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values = new HashMap<>();

    public class_2680(class_2248 block) {
        this.block = block;
        // Only chests get a property here, TYPE fixed at SINGLE; Minecraft states carry all block
        // properties.
        if (block instanceof class_2281) {
            values.put(class_2281.field_10770, class_2745.SINGLE);
        }
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return block.tags().contains(tag);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + values;
    }
}

// Stand-in for Minecraft's ItemStack (intermediary class_1799): a count of one item with optional tag data.
package net.minecraft;

import java.util.Objects;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private int count;
    private class_2487 tag;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public int method_7947() {
        return count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public int method_7914() {
        // Always 64 here, whatever the item; Minecraft takes the item's own limit.
        return 64;
    }

    public class_1792 method_7909() {
        return item;
    }

    public class_1799 method_7972() {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    public boolean method_19267() {
        return item != null && item.method_19264() != null;
    }

    public class_2487 method_7969() {
        return tag;
    }

    public void method_7980(class_2487 tag) {
        this.tag = tag;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.item == b.item && Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return count + " " + (item == null ? "minecraft:air" : item);
    }
}

// Stand-in for Minecraft's Item (intermediary class_1792): an item type with its registry holder, tags and food.
package net.minecraft;

import java.util.List;
import java.util.Set;

public class class_1792 {
    private final class_6880.class_6883<class_1792> holder = new class_6880.class_6883<>();
    private class_4174 food;

    public class_1792() {
    }

    /** Returns the item registered under id, creating and registering it first when missing; adds the item tags. */
    public static class_1792 of(String id, List<String> tagIds, boolean block, boolean food) {
        class_2960 key = class_2960.parse(id);
        class_1792 item = class_7923.field_41178.get(key);
        if (item == null) {
            item = block ? new class_1747(new class_2248(key, Set.of())) : new class_1792();
            if (food) {
                item.food = new class_4174();
            }
            class_7923.field_41178.register(key, item);
        }
        for (String tagId : tagIds) {
            item.holder.addTag(class_6862.create("item", tagId));
        }
        return item;
    }

    public String method_7876() {
        class_2960 key = class_7923.field_41178.method_10221(this);
        return key == null ? "item.unregistered" : "item." + key.method_12836() + "." + key.getPath();
    }

    public class_4174 method_19264() {
        return food;
    }

    public class_6880.class_6883<class_1792> method_40131() {
        return holder;
    }

    @Override
    public String toString() {
        class_2960 key = class_7923.field_41178.method_10221(this);
        return key == null ? "unregistered" : key.toString();
    }
}

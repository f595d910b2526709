// Stand-in for Minecraft's SimpleContainer (intermediary class_1277): a fixed number of item slots in a list.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1277 implements class_1263 {
    private final List<class_1799> items;

    public class_1277(int size) {
        items = new ArrayList<>(Collections.nCopies(size, class_1799.field_8037));
    }

    @Override
    public int method_5439() {
        return items.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // Unlike Minecraft, no cap to the stack limit and no setChanged call.
        items.set(slot, stack == null ? class_1799.field_8037 : stack);
    }

    @Override
    public class_1799 method_5434(int slot, int count) {
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || count <= 0) {
            return class_1799.field_8037;
        }
        class_1799 taken = stack.method_7972();
        taken.method_7939(Math.min(count, stack.method_7947()));
        stack.method_7939(stack.method_7947() - taken.method_7947());
        if (stack.method_7960()) {
            items.set(slot, class_1799.field_8037);
        }
        method_5431();
        return taken;
    }

    /**
     * Empty here, unlike Minecraft, which notifies listeners.
     */
    @Override
    public void method_5431() {
    }
}

// Stand-in for Minecraft's LivingEntity (intermediary class_1309): an entity with equipment slots and a brain that pushes overlapping living entities.
package net.minecraft;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> slots = new EnumMap<>(class_1304.class);
    private final class_4095<?> brain = new class_4095<>();

    protected class_1309(class_1937 level) {
        super(level);
    }

    public class_1799 method_6047() {
        return slots.getOrDefault(class_1304.MAINHAND, class_1799.field_8037);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        slots.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_4095<?> method_18868() {
        return brain;
    }

    /** A living entity keeps no extra saved data of its own here. */
    @Override
    protected void method_5652(class_2487 tag) {
    }

    @Override
    protected void method_5749(class_2487 tag) {
    }

    protected void method_6087(class_1297 other) {
        other.method_5697(this);
    }

    @Override
    public void method_5697(class_1297 other) {
        super.method_5697(other);
    }

    protected void method_6070() {
        for (class_1297 other : List.copyOf(level().entities())) {
            if (other != this && other instanceof class_1309 && getBoundingBox().intersects(other.getBoundingBox())) {
                method_6087(other);
            }
        }
    }

    /** Server-side AI work of one tick; Mob fills it in. */
    protected void serverAiStep() {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (level() instanceof class_3218) {
            serverAiStep();
        }
        method_6070();
    }
}

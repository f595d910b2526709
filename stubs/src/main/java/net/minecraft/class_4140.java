// Stand-in for Minecraft's MemoryModuleType (intermediary class_4140): the key of one brain memory.
package net.minecraft;

public class class_4140<U> {
    public static final class_4140<class_2338> field_18445 = new class_4140<>("walk_target");

    private final String name;

    public class_4140(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

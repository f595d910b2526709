// Stand-in for Minecraft's EnumProperty (intermediary class_2754): a block state property whose values are enum constants.
package net.minecraft;

public class class_2754<T extends Enum<T>> extends class_2769<T> {
    public class_2754(String name, Class<T> valueClass) {
        super(name, valueClass);
    }
}

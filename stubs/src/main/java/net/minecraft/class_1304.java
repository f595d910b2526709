// Stand-in for Minecraft's EquipmentSlot (intermediary class_1304): the hand slots of a living entity.
package net.minecraft;

public enum class_1304 {
    MAINHAND,
    OFFHAND;

    public static final class_1304 field_6173 = MAINHAND;
    public static final class_1304 field_6171 = OFFHAND;
}

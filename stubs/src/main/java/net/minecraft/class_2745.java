// Stand-in for Minecraft's ChestType (intermediary class_2745): the chest kind; every chest here is single.
package net.minecraft;

public enum class_2745 {
    SINGLE;

    public static final class_2745 field_12569 = SINGLE;
}

// Stand-in for Minecraft's InteractionResult (intermediary class_1269): the outcome of an interaction.
package net.minecraft;

public enum class_1269 {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public static final class_1269 field_5812 = SUCCESS;
    public static final class_1269 field_5811 = PASS;
}

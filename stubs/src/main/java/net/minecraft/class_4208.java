// Stand-in for Minecraft's GlobalPos (intermediary class_4208): a block position in a named dimension.
package net.minecraft;

public record class_4208(String dimension, class_2338 pos) {
    public static class_4208 method_23854(String dimension, class_2338 pos) {
        return new class_4208(dimension, pos);
    }
}

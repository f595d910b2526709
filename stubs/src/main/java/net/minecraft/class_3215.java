// Stand-in for Minecraft's ServerChunkCache (intermediary class_3215): finds the loaded chunks of a server level.
package net.minecraft;

public class class_3215 {
    private final class_3218 level;

    public class_3215(class_3218 level) {
        this.level = level;
    }

    public class_2818 method_21730(int x, int z) {
        return level.chunks.get(new class_1923(x, z));
    }
}

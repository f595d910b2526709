// Stand-in for Minecraft's GlobalPos (intermediary class_4208): a block position in a named dimension.
package net.minecraft;

import java.util.Objects;

public final class class_4208 {
    private final String dimension;
    private final class_2338 pos;

    private class_4208(String dimension, class_2338 pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    public static class_4208 method_23854(String dimension, class_2338 pos) {
        return new class_4208(dimension, pos);
    }

    public String method_19442() {
        return dimension;
    }

    public class_2338 method_19446() {
        return pos;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_4208 g && dimension.equals(g.dimension) && pos.equals(g.pos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, pos);
    }
}

// Stand-in for Minecraft's ChunkPos (intermediary class_1923): the x/z of a 16x16 chunk.
package net.minecraft;

import java.util.stream.IntStream;
import java.util.stream.Stream;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public static Stream<class_1923> method_19280(class_1923 center, int radius) {
        return IntStream.rangeClosed(-radius, radius).boxed().flatMap(dx -> IntStream.rangeClosed(-radius, radius)
                .mapToObj(dz -> new class_1923(center.field_9181 + dx, center.field_9180 + dz)));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1923 c && field_9181 == c.field_9181 && field_9180 == c.field_9180;
    }

    @Override
    public int hashCode() {
        return 31 * field_9181 + field_9180;
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}

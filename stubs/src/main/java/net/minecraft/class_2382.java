// Stand-in for Minecraft's Vec3i (intermediary class_2382): an integer x/y/z triple.
package net.minecraft;

public class class_2382 {
    private final int x;
    private final int y;
    private final int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public double method_19770(class_2374 pos) {
        double dx = x + 0.5 - pos.method_10216();
        double dy = y + 0.5 - pos.method_10214();
        double dz = z + 0.5 - pos.method_10215();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2382 v && x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }
}

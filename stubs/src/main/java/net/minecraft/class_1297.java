// Stand-in for Minecraft's Entity (intermediary class_1297): something with a position in a level that ticks, pushes and saves.
package net.minecraft;

public abstract class class_1297 {
    private static final double PUSH_STEP = 0.05;

    private final class_1937 level;
    private double x;
    private double y;
    private double z;
    private boolean shiftKeyDown;

    protected class_1297(class_1937 level) {
        this.level = level;
    }

    public class_1937 level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_238 getBoundingBox() {
        // Fixed 0.7 by 1 box for every entity; Minecraft sizes it from the entity's dimensions.
        return new class_238(x - 0.35, y, z - 0.35, x + 0.35, y + 1, z + 0.35);
    }

    public boolean method_5765() {
        return false;
    }

    public boolean method_5715() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public class_1297 method_5775(class_1799 stack) {
        // Records a copy in the level's dropped list and returns null, where Minecraft spawns and
        // returns an item entity.
        level.dropped().add(stack.method_7972());
        return null;
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
    }

    /** Moves this entity and other apart on x/z by a small step when their boxes overlap. */
    public void method_5697(class_1297 other) {
        if (other == this || !getBoundingBox().intersects(other.getBoundingBox())) {
            return;
        }
        double dx = other.x - x;
        double dz = other.z - z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length == 0) {
            dx = 1;
            length = 1;
        }
        double stepX = dx / length * PUSH_STEP;
        double stepZ = dz / length * PUSH_STEP;
        setPos(x - stepX, y, z - stepZ);
        other.setPos(other.x + stepX, other.y, other.z + stepZ);
    }

    protected abstract void method_5652(class_2487 tag);

    protected abstract void method_5749(class_2487 tag);

    public class_2487 method_5647(class_2487 tag) {
        method_5652(tag);
        return tag;
    }

    public void method_5651(class_2487 tag) {
        method_5749(tag);
    }

    public void method_5773() {
    }
}

// Stand-in for Minecraft's PathNavigation (intermediary class_1408): straight-line paths, walking a mob up to one block a tick toward its walk target.
package net.minecraft;

import java.util.Optional;

public class class_1408 {
    private final class_1308 mob;
    private class_11 path;

    public class_1408(class_1308 mob) {
        this.mob = mob;
    }

    public class_11 method_6348(class_2338 pos, int accuracy) {
        path = new class_11(pos);
        return path;
    }

    public void method_6340() {
        path = null;
    }

    public void tick() {
        Optional<class_2338> target = mob.method_18868().method_18904(class_4140.field_18445);
        if (target.isEmpty()) {
            return;
        }
        class_2338 pos = target.get();
        class_243 from = mob.method_19538();
        double dx = pos.method_10263() + 0.5 - from.field_1352;
        double dz = pos.method_10260() + 0.5 - from.field_1350;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double scale = distance <= 1 ? 1 : 1 / distance;
        mob.setPos(from.field_1352 + dx * scale, pos.method_10264(), from.field_1350 + dz * scale);
    }
}

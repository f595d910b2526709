// Stand-in for Minecraft's ServerLevel (intermediary class_3218): the server-side level that ticks its entities.
package net.minecraft;

import java.util.List;

public class class_3218 extends class_1937 {
    private final class_3215 chunkSource = new class_3215(this);

    public class_3218() {
        super(false);
    }

    public class_3215 method_14178() {
        return chunkSource;
    }

    public void tick() {
        gameTime++;
        for (class_1297 entity : List.copyOf(entities())) {
            entity.method_5773();
        }
    }
}

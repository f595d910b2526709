// Stand-in for Minecraft's Level (intermediary class_1937): block entities by position and chunk, entities, game time and dropped items.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_1937 {
    private static final class_2680 AIR = new class_2680(new class_2248(new class_2960("minecraft", "air"), Set.of()));

    public final boolean field_9236;
    final Map<class_1923, class_2818> chunks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final List<class_1799> dropped = new ArrayList<>();
    long gameTime;

    public class_1937(boolean isClientSide) {
        this.field_9236 = isClientSide;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2586 blockEntity = blockEntities.get(pos);
        // Only positions holding a block entity have a state here; all others read as air, unlike
        // Minecraft, which reads the chunk's blocks.
        return blockEntity == null ? AIR : blockEntity.method_11010();
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public long method_8510() {
        return gameTime;
    }

    public void addBlockEntity(class_2586 blockEntity) {
        class_2338 pos = blockEntity.method_11016();
        blockEntities.put(pos, blockEntity);
        chunks.computeIfAbsent(new class_1923(pos), chunk -> new class_2818()).method_12214().put(pos, blockEntity);
    }

    public List<class_1297> entities() {
        return entities;
    }

    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    public List<class_1799> dropped() {
        return dropped;
    }
}

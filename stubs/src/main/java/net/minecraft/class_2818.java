// Stand-in for Minecraft's LevelChunk (intermediary class_2818): a chunk and the block entities in it.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2818 {
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();

    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }
}

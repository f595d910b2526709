/*
 * Serves as the Fabric entry point. It loads the config, then registers an entity-use callback
 * that passes qualifying golem interactions to SorterModeManager. It also offers item helpers for
 * a food check and for a registry namespace lookup.
 */
package com.example.coppergolemsmartsorter;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

public final class FabricEntry implements ModInitializer {
    @Override
    public void onInitialize() {
        FabricConfig.init();
        UseEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            // Only interactions that pass all three checks go further. The target must match the
            // hard-coded class name exactly, so subclasses do not qualify. Every other interaction
            // gets class_1269.field_5811 back.
            if (hand != class_1268.field_5808 || !player.method_5715()
                    || !target.getClass().getName().equals("com.github.smallinger.copperagebackport.entity.CopperGolemEntity")) {
                return class_1269.field_5811;
            }
            // SorterModeManager is called only when field_9236 is false. A matched interaction
            // still returns field_5812 on both sides.
            if (!level.field_9236) {
                SorterModeManager.handleDirectInteract(target, player);
            }
            return class_1269.field_5812;
        });
    }

    public static boolean isFood(Object stack) {
        return stack instanceof class_1799 itemStack && itemStack.method_19267();
    }

    /**
     * Accepts either a stack or an item. Any other value, including null, yields "minecraft";
     * otherwise the result is the namespace of the item's id in class_7923.field_41178.
     */
    public static String namespace(Object value) {
        class_1792 item = value instanceof class_1799 stack ? stack.method_7909()
                : value instanceof class_1792 directItem ? directItem : null;
        return item == null ? "minecraft" : class_7923.field_41178.method_10221(item).method_12836();
    }
}

// Stand-in for CABP's CopperGolemEntity: a golem that counts its transport cooldown down and runs its transport behaviour.
package com.github.smallinger.copperagebackport.entity;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

public class CopperGolemEntity extends class_1314 {
    private final TransportItemsBetweenContainers transport = new TransportItemsBetweenContainers();

    public CopperGolemEntity(class_1937 level) {
        super(level);
    }

    /**
     * The stub saves and loads no data of its own beyond the superclass, while CABP's golem also
     * stores its own state, such as how far it has oxidized.
     */
    @Override
    protected void method_5652(class_2487 tag) {
        super.method_5652(tag);
    }

    @Override
    protected void method_5749(class_2487 tag) {
        super.method_5749(tag);
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (!(level() instanceof class_3218 server)) {
            return;
        }
        class_4095<?> brain = method_18868();
        class_4140<Integer> cooldown = ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get();
        brain.method_18904(cooldown).ifPresent(ticks -> {
            if (ticks <= 0) {
                brain.method_18875(cooldown);
            } else {
                brain.method_18878(cooldown, ticks - 1);
            }
        });
        transport.tryRun(server, this);
    }
}

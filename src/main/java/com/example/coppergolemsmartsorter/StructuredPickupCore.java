package com.example.coppergolemsmartsorter;

import net.minecraft.class_1263;
import net.minecraft.class_1314;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class StructuredPickupCore {
    private StructuredPickupCore() {
    }

    /**
     * Structured pickup gets the first chance in every mode. False in Normal mode; otherwise the
     * planned pickup runs, info is cancelled and the answer is true.
     */
    public static boolean tryHandle(Object behavior, class_1314 golem, class_1263 container, CallbackInfo info) {
        return SorterFixes.pickup(behavior, golem, container, info);
    }
}

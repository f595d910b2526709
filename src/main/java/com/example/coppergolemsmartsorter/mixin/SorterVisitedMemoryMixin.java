package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;

import java.util.Collections;
import java.util.Set;

import net.minecraft.class_1314;
import net.minecraft.class_4208;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the visited-container set empty while the golem is in a sorter mode,
 * so no previously visited containers are skipped.
 */
@Mixin(targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
       remap = false)
public abstract class SorterVisitedMemoryMixin {

    /**
     * Returns an empty set whenever the golem's mode is 2 or higher.
     */
    @Inject(method = "getVisitedPositions", at = @At("HEAD"), cancellable = true, remap = false)
    private static void coppergolemsmartsorter$ignoreVisitedInSorterModes(
            class_1314 mob,
            CallbackInfoReturnable<Set<class_4208>> cir) {
        // Modes 0 and 1 keep the original visited set; from 2 up it is empty, so every container
        // is again a candidate. The returned set is immutable.
        if (SorterModeManager.getMode(mob) >= SorterModeManager.CATEGORY) {
            cir.setReturnValue(Collections.emptySet());
        }
    }
}

/*
 * Ends the golem's transport behaviour when its sorter mode changes. On the first hasValidTarget
 * call after the mob's mode differs from the last one seen, the call returns false. Otherwise the
 * original check runs.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;

import net.minecraft.class_1314;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers", remap = false, priority = 2200)
public abstract class ModeChangeTargetResetMixin {
    /**
     * The last-seen mode is stored per behaviour instance and starts at NORMAL. So a golem that
     * already has another mode gets false on its first check.
     */
    @Unique private int coppergolemsmartsorter$lastMode = SorterModeManager.NORMAL;

    /**
     * If the mode changed since the last call, return false so the behavior ends.
     */
    @Inject(method = "hasValidTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$invalidateOldModeTarget(class_1937 level, class_1314 mob, CallbackInfoReturnable<Boolean> cir) {
        int currentMode = SorterModeManager.getMode(mob);
        if (currentMode != coppergolemsmartsorter$lastMode) {
            coppergolemsmartsorter$lastMode = currentMode;
            cir.setReturnValue(false);
        }
    }
}

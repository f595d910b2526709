/*
 * Adds sorter-mode handling to the end of three golem methods. The two that take an NBT compound
 * pass the golem and the compound to ModePersistenceBridge, to save and to load the mode.
 * method_5958 passes the golem to SorterFixes.holdIdle.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.ModePersistenceBridge;
import com.example.coppergolemsmartsorter.SorterFixes;

import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sorter mode persistence and idle hooks.
 */
@Mixin(targets = "com.github.smallinger.copperagebackport.entity.CopperGolemEntity", remap = false, priority = 2500)
public abstract class CopperGolemModeNbtMixin {

    /**
     * TAIL runs after the golem's own writing, so the mode entry is added next to the data already
     * in the compound.
     */
    @Inject(method = "method_5652", at = @At("TAIL"), remap = false)
    private void coppergolemsmartsorter$saveMode(class_2487 nbt, CallbackInfo ci) {
        ModePersistenceBridge.save(this, nbt);
    }

    @Inject(method = "method_5749", at = @At("TAIL"), remap = false)
    private void coppergolemsmartsorter$loadMode(class_2487 nbt, CallbackInfo ci) {
        ModePersistenceBridge.load(this, nbt);
    }

    @Inject(method = "method_5958", at = @At("TAIL"), remap = false)
    private void coppergolemsmartsorter$idleHold(CallbackInfo ci) {
        SorterFixes.holdIdle(this);
    }
}

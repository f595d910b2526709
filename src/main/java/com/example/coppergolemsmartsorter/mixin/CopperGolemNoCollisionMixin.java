package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.FabricRuntime;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels golem-vs-golem pushing at both ends: when a golem pushes, and when
 * another golem pushes it.
 *
 * <p>The golem class is recognised by its name and cached once found.
 */
@Mixin(targets = "net.minecraft.class_1309", remap = false, priority = 2500)
public abstract class CopperGolemNoCollisionMixin {

    /**
     * volatile so a class cached by one thread is seen by others; racing writes only ever store a
     * matching class, so no lock is used.
     */
    private static volatile Class<?> GOLEM_CLASS;

    private static boolean isGolem(Object instance) {
        if (instance == null) {
            return false;
        }
        Class<?> cls = instance.getClass();
        Class<?> known = GOLEM_CLASS;
        if (known != null) {
            // Once cached, subclasses of the golem class also count as golems.
            return known.isAssignableFrom(cls);
        }
        // The endsWith test also accepts any class with that suffix in another package; the first
        // match is cached and then replaces the name test.
        String name = FabricRuntime.className(cls);
        if (name.equals("com.github.smallinger.copperagebackport.entity.CopperGolemEntity")
                || name.endsWith("CopperGolemEntity")) {
            GOLEM_CLASS = cls;
            return true;
        }
        return false;
    }

    /** Golem pushing another golem. */
    @Inject(method = "method_6087", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$noGolemDoPush(class_1297 other, CallbackInfo ci) {
        // Only golem-to-golem pushes are cancelled; golems still push and are pushed by other
        // entities.
        if (isGolem(this) && isGolem(other)) {
            ci.cancel();
        }
    }

    /** Golem being pushed by another golem. */
    @Inject(method = "method_5697", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$noGolemPush(class_1297 other, CallbackInfo ci) {
        if (isGolem(this) && isGolem(other)) {
            ci.cancel();
        }
    }
}

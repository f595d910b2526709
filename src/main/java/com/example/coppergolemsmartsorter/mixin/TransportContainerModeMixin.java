package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.NormalIdleFallback;
import com.example.coppergolemsmartsorter.SorterModeManager;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import net.minecraft.class_1314;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides which containers the golem may consider:
 * <ul>
 *   <li>Mode 0 (no sorter) or idle fallback active – leave CABP's original
 *       answer unchanged.</li>
 *   <li>Sorter modes – return {@code true} when the block state matches either
 *       the source filter <b>or</b> the destination filter, otherwise
 *       {@code false}.</li>
 * </ul>
 *
 * <p>Any reflection failure leaves the original answer unchanged.
 */
@Mixin(targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
       remap = false)
public abstract class TransportContainerModeMixin {

    @Inject(method = "isWantedBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$allowSorterContainers(
            class_1314 mob, class_2680 state,
            CallbackInfoReturnable cir) {
        // Mode 0 (no sorter): return immediately – don't touch CABP's answer
        if (SorterModeManager.getMode(mob) == SorterModeManager.NORMAL) {
            // Returning without setting a value keeps the original answer.
            return;
        }

        try {
            // Checked before reflection, so the idle fallback keeps the original answer even in
            // sorter modes.
            if (NormalIdleFallback.isActive()) {
                return;
            }

            // getDeclaredField looks only at this runtime class, not its superclasses, and the
            // fields are looked up again on every call.
            final Class<?> cls = this.getClass();
            Field f = cls.getDeclaredField("sourceBlockType");
            f.setAccessible(true);
            // A missing field, null filter or wrong type throws, is caught below, and leaves the
            // original answer.
            Predicate<Object> src = (Predicate<Object>) f.get(this);
            // A state matching either filter is accepted; testing the source first only spares the
            // second lookup.
            if (src.test(state)) {
                cir.setReturnValue(true);
                return;
            }

            f = cls.getDeclaredField("destinationBlockType");
            f.setAccessible(true);
            Predicate<Object> dst = (Predicate<Object>) f.get(this);
            if (dst.test(state)) {
                cir.setReturnValue(true);
                return;
            }

            // Neither filter matched: reject even if the original answer was true.
            cir.setReturnValue(false);
        } catch (Throwable ignored) {
        }
    }
}

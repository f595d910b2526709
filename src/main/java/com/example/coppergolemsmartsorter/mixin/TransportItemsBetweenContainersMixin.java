/*
 * Replaces the copper golem's container-to-container transport choices whenever the golem's sorter
 * mode is not NORMAL, and leaves the original behaviour untouched in NORMAL mode. Target choice at
 * the head of getTransportTarget is handed to RebalanceRouter, using the visited and unreachable
 * memories and the configured search area. A consolidation pickup is a three-step handshake kept
 * in instance fields. findConsolidationDonor records a source container and slot, isWantedBlock
 * then accepts that source, and pickUpItems takes from exactly that slot before the state is
 * cleared. Deposits, idle pauses and candidate gathering are delegated to SorterFixes.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.NormalIdleFallback;
import com.example.coppergolemsmartsorter.RebalanceRouter;
import com.example.coppergolemsmartsorter.SorterConfig;
import com.example.coppergolemsmartsorter.SorterFixes;
import com.example.coppergolemsmartsorter.SorterModeManager;
import com.example.coppergolemsmartsorter.StructuredPickupCore;
import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.compat.ModCompat;
import com.github.smallinger.copperagebackport.config.CommonConfig;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_3218;
import net.minecraft.class_3708;
import net.minecraft.class_3719;
import net.minecraft.class_4208;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sorter hooks for the copper golem's item transport behaviour: destination selection,
 * consolidation of matching stacks spread over several containers, and idle handling.
 */
@Mixin(value = TransportItemsBetweenContainers.class, remap = false)
public abstract class TransportItemsBetweenContainersMixin {

    @Shadow protected abstract class_238 getTargetSearchArea(class_1314 mob);
    @Shadow protected abstract int getHorizontalSearchDistance(class_1314 mob);
    @Shadow protected abstract TransportItemsBetweenContainers.TransportItemTarget
            isTargetValidToPick(class_1314 mob, class_1937 level, class_2586 be,
                                Set<class_4208> visited, Set<class_4208> unreachable, class_238 area);
    @Shadow protected abstract boolean isPositionAlreadyVisited(Set<class_4208> visited, Set<class_4208> unreachable,
                                                                TransportItemsBetweenContainers.TransportItemTarget t, class_1937 level);
    @Shadow protected abstract boolean isContainerLocked(TransportItemsBetweenContainers.TransportItemTarget t);
    @Shadow protected abstract class_2338 getConnectedChestPos(class_2338 pos, class_2680 state);
    @Shadow protected abstract void clearMemoriesAfterMatchingTargetFound(class_1314 mob);
    @Shadow private static Set<class_4208> getVisitedPositions(class_1314 mob) { throw new AssertionError(); }
    @Shadow private static Set<class_4208> getUnreachablePositions(class_1314 mob) { throw new AssertionError(); }

    /**
     * Set by findConsolidationDonor and cleared by resetConsolidation. While it is true,
     * isWantedBlock accepts destination-type blocks for an empty-handed golem, and pickUpItems
     * looks for the recorded source.
     */
    @Unique private boolean coppergolemsmartsorter$consolidationPickup;
    /**
     * Compared by identity (==) in pickUpItems, so only the same container object that
     * findConsolidationDonor chose triggers the targeted pickup.
     */
    @Unique private class_1263 coppergolemsmartsorter$consolidationSource;
    /**
     * -1 means no slot is recorded. pickUpItems also checks it against the container's current
     * size before using it.
     */
    @Unique private int coppergolemsmartsorter$consolidationSlot = -1;
    /**
     * Returns empty when no candidate passes the filters or can take the carried stack. An empty
     * carried stack always gives empty, because canAccept rejects it.
     */
    @Unique private Optional<TransportItemsBetweenContainers.TransportItemTarget> coppergolemsmartsorter$findBestDestination(class_3218 level, class_1314 golem, class_1799 carried, List<class_2586> candidates, Set<class_4208> visited, Set<class_4208> unreachable, class_238 area) {
        TransportItemsBetweenContainers.TransportItemTarget partial = null, empty = null;
        int bestPartial = -1; double bestPartialDistance = Double.MAX_VALUE, bestEmptyDistance = Double.MAX_VALUE;
        Set<class_2338> seen = new HashSet<>();
        for (class_2586 blockEntity : candidates) {
            if (!coppergolemsmartsorter$isDestinationBlockEntity(blockEntity, level.method_8320(blockEntity.method_11016()))) continue;
            TransportItemsBetweenContainers.TransportItemTarget t = coppergolemsmartsorter$destinationCandidate(golem, level, blockEntity, visited, unreachable, area);
            // Deduplicating on the canonical key keeps both halves of a double chest from being
            // scored twice.
            if (t == null || !seen.add(coppergolemsmartsorter$canonicalKey(t))) continue;
            class_1263 container = t.container();
            if (!coppergolemsmartsorter$canAccept(carried, container)) continue;
            int matching = coppergolemsmartsorter$countMatching(carried, container);
            double distance = t.pos().method_19770(golem.method_19538());
            // Containers already holding the item win over empty ones; most matching items first, then nearest.
            if (matching > 0) {
                // Example: A holds 10 matching items at distance 9 and B holds 10 at distance 4,
                // so B wins. A third container holding 12 would beat both, whatever its distance.
                if (matching > bestPartial || matching == bestPartial && distance < bestPartialDistance) { partial = t; bestPartial = matching; bestPartialDistance = distance; }
            } else if (distance < bestEmptyDistance) { empty = t; bestEmptyDistance = distance; }
        }
        // The fallback is the nearest container with no matching items that still has a free slot,
        // because canAccept only passes such a container through an empty slot.
        return Optional.ofNullable(partial != null ? partial : empty);
    }

    /**
     * Pass one builds the deduplicated destination list, parallel lists of their keys, and every
     * distinct item kind found in them. Pass two picks one donor slot across all item kinds.
     */
    @Unique private Optional<TransportItemsBetweenContainers.TransportItemTarget> coppergolemsmartsorter$findConsolidationDonor(class_3218 level, class_1314 golem, List<class_2586> candidates, Set<class_4208> visited, Set<class_4208> unreachable, class_238 area) {
        List<TransportItemsBetweenContainers.TransportItemTarget> dst = new ArrayList<>(); List<class_2338> keys = new ArrayList<>(); List<class_1799> wanted = new ArrayList<>();
        for (class_2586 blockEntity : candidates) {
            class_2338 blockPos = blockEntity.method_11016();
            // Unlike findBestDestination, the area test runs before anything else. Blocks outside
            // the area are never turned into targets.
            if (!coppergolemsmartsorter$inside(area, blockPos) || !coppergolemsmartsorter$isDestinationBlockEntity(blockEntity, level.method_8320(blockPos))) continue;
            TransportItemsBetweenContainers.TransportItemTarget t = TransportItemsBetweenContainers.TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
            if (t == null || isContainerLocked(t) || isPositionAlreadyVisited(visited, unreachable, t, level)) continue;
            class_2338 key = coppergolemsmartsorter$canonicalKey(t); if (keys.contains(key)) continue;
            keys.add(key); dst.add(t); class_1263 c = t.container();
            // Each distinct item and component combination is kept once. Matching uses the same
            // same-item comparison as countMatching.
            for (int i = 0; i < c.method_5439(); i++) { class_1799 s = c.method_5438(i); if (!s.method_7960() && wanted.stream().noneMatch(w -> class_1799.method_31577(w, s))) wanted.add(s); }
        }
        TransportItemsBetweenContainers.TransportItemTarget best = null; class_1263 bestContainer = null; int bestSlot = -1, bestCount = Integer.MAX_VALUE; double bestDistance = Double.MAX_VALUE;
        for (class_1799 s : wanted) {
            // The container holding the most of this item collects it; the others become donors.
            int collector = -1, collectorCount = -1; for (int i = 0; i < dst.size(); i++) { class_1263 c = dst.get(i).container(); int n = coppergolemsmartsorter$countMatching(s, c); if (n > 0 && coppergolemsmartsorter$canAccept(s, c) && (collector < 0 || n > collectorCount || n == collectorCount && coppergolemsmartsorter$comparePos(keys.get(i), keys.get(collector)) < 0)) { collector = i; collectorCount = n; } }
            // No container can collect this item, so no other container is treated as its donor.
            if (collector < 0) continue;
            for (int i = 0; i < dst.size(); i++) {
                if (i == collector) continue; class_1263 c = dst.get(i).container(); int count = coppergolemsmartsorter$countMatching(s, c), slot = count > 0 ? coppergolemsmartsorter$findMatchingSlot(s, c) : -1; if (count <= 0 || slot < 0) continue;
                double distance = dst.get(i).pos().method_19770(golem.method_19538());
                // The smallest pile across all item kinds is moved first, and ties go to the
                // nearer container. Example: donors holding 3 and 20 of two different items give
                // the 3-item slot.
                if (count < bestCount || count == bestCount && distance < bestDistance) { best = dst.get(i); bestContainer = c; bestSlot = slot; bestCount = count; bestDistance = distance; }
            }
        }
        if (best == null) return Optional.empty();
        // This state stays armed until pickUpItems consumes or resets it. Returning a target
        // without it would make the pickup fall through to the original logic.
        coppergolemsmartsorter$consolidationPickup = true; coppergolemsmartsorter$consolidationSource = bestContainer; coppergolemsmartsorter$consolidationSlot = bestSlot;
        return Optional.of(best);
    }

    @Inject(method = "getTransportTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$chooseTarget(class_3218 level, class_1314 golem, CallbackInfoReturnable<Optional<TransportItemsBetweenContainers.TransportItemTarget>> info) {
        // The fallback is ended on every call, even in NORMAL mode, where the original target
        // search then runs unchanged.
        NormalIdleFallback.end(); if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        class_1799 carried = golem.method_6047(); class_238 area = (class_238) SorterConfig.searchArea(this, golem); Set<class_4208> visited = getVisitedPositions(golem), unreachable = getUnreachablePositions(golem);
        // Setting the return value cancels the original method, so in non-NORMAL modes the
        // router's Optional, possibly empty, is the only result.
        info.setReturnValue(RebalanceRouter.choose(this, level, golem, carried, coppergolemsmartsorter$getLoadedBlockEntities(level, golem), visited, unreachable, area));
    }

    @Inject(method = "isWantedBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$allowConsolidationSource(class_1314 golem, class_2680 state, CallbackInfoReturnable<Boolean> info) {
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        // Only an empty-handed golem with a pending consolidation gets this override. Copper
        // chests stay unwanted because isDestinationState excludes them.
        if (coppergolemsmartsorter$consolidationPickup && golem.method_6047().method_7960() && coppergolemsmartsorter$isDestinationState(state)) {
            info.setReturnValue(true);
        }
    }

    @Inject(method = "pickUpItems", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$pickupChosenStack(class_1314 golem, class_1263 container, CallbackInfo info) {
        // The structured pickup path runs first in every mode. When it reports the pickup as
        // handled, nothing below runs.
        if (StructuredPickupCore.tryHandle(this, golem, container, info)) {
            return;
        }
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        // A different container, or a slot that is out of range, falls through to the original
        // pickup with the consolidation state left armed.
        if (coppergolemsmartsorter$consolidationPickup && container == coppergolemsmartsorter$consolidationSource && coppergolemsmartsorter$consolidationSlot >= 0 && coppergolemsmartsorter$consolidationSlot < container.method_5439()) {
            class_1799 stack = container.method_5438(coppergolemsmartsorter$consolidationSlot);
            // If the slot emptied since it was chosen, the state is cleared and the original
            // pickUpItems runs, because the call is not cancelled.
            if (stack.method_7960()) { coppergolemsmartsorter$resetConsolidation(); return; }
            // At most the configured transport stack size is removed. Example: 40 items with a
            // size of 16 takes 16 and leaves 24 in the slot.
            class_1799 taken = container.method_5434(coppergolemsmartsorter$consolidationSlot, Math.min(stack.method_7947(), CommonConfig.golemTransportStackSize()));
            if (taken.method_7960()) { coppergolemsmartsorter$resetConsolidation(); return; }
            golem.method_5673(class_1304.field_6173, taken); golem.method_25939(class_1304.field_6173);
            // The container is marked changed, the state is cleared, and the target memories are
            // reset before the original pickup is cancelled.
            container.method_5431(); coppergolemsmartsorter$resetConsolidation(); clearMemoriesAfterMatchingTargetFound(golem);
            info.cancel(); return;
        }
    }

    /**
     * Runs after the original check, so it can only widen a false result, never narrow a true one.
     */
    @Inject(method = "matchesLeavingItemsRequirement", at = @At("RETURN"), cancellable = true, remap = false)
    private static void coppergolemsmartsorter$allowPartiallyFilledDestination(class_1314 golem,
            class_1263 container, CallbackInfoReturnable<Boolean> cir) {
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        if (Boolean.TRUE.equals(cir.getReturnValue())) return;
        // A container that can still take the held stack qualifies even if the original
        // requirement failed. An empty hand never qualifies here.
        if (coppergolemsmartsorter$canAccept(golem.method_6047(), container)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Restores all three consolidation fields together, so a stale source or slot is never paired
     * with a cleared flag.
     */
    @Unique private void coppergolemsmartsorter$resetConsolidation() { coppergolemsmartsorter$consolidationPickup = false; coppergolemsmartsorter$consolidationSource = null; coppergolemsmartsorter$consolidationSlot = -1; }
    /**
     * Scans a square of chunks around the golem. The radius is floorDiv(horizontal, 16) + 1, so 32
     * blocks gives 3, which is a 7×7 square of 49 chunks. Unloaded chunks come back null and are
     * dropped before their block entities are collected.
     */
    @Unique private List<class_2586> coppergolemsmartsorter$uncachedLoadedBlockEntities(class_3218 level, class_1314 golem) { int r = Math.floorDiv(SorterConfig.horizontal(this, golem), 16) + 1; return class_1923.method_19280(new class_1923(golem.method_24515()), r).toList().stream().map(p -> level.method_14178().method_21730(p.field_9181, p.field_9180)).filter(java.util.Objects::nonNull).flatMap(c -> c.method_12214().values().stream()).toList(); }
    /**
     * Tests the block's minimum corner coordinates against the box.
     */
    @Unique private static boolean coppergolemsmartsorter$inside(class_238 area, class_2338 p) { return area.method_1008(p.method_10263(), p.method_10264(), p.method_10260()); }
    @Unique private static boolean coppergolemsmartsorter$isCopperChest(class_2680 state) { return state.method_26164(ModTags.Blocks.COPPER_CHESTS); }
    /**
     * Copper chests are rejected first, even when a mod container check would accept them.
     * Otherwise the two vanilla block types or a valid mod container pass.
     */
    @Unique private static boolean coppergolemsmartsorter$isDestinationState(class_2680 state) { if (coppergolemsmartsorter$isCopperChest(state)) return false; return state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708 || ModCompat.isValidModContainer(state); }
    /**
     * This is the block-entity counterpart of isDestinationState, with the same copper-chest
     * exclusion. It is used while scanning candidates rather than when checking a block state.
     */
    @Unique private static boolean coppergolemsmartsorter$isDestinationBlockEntity(class_2586 blockEntity, class_2680 state) { if (coppergolemsmartsorter$isCopperChest(state)) return false; return blockEntity instanceof class_2595 || blockEntity instanceof class_3719 || ModCompat.isValidModContainer(state); }
    @Unique private class_2338 coppergolemsmartsorter$canonicalKey(TransportItemsBetweenContainers.TransportItemTarget target) {
        class_2338 p = target.pos(); class_2680 s = target.state();
        // Both halves of a double chest map to the same key (the smaller position).
        if (target.blockEntity() instanceof class_2595 && s.method_26204() instanceof class_2281 && s.method_11654(class_2281.field_10770) != class_2745.field_12569) { class_2338 c = getConnectedChestPos(p, s); if (c != null && coppergolemsmartsorter$comparePos(c, p) < 0) return c; }
        return p;
    }
    /**
     * Orders positions by x, then y, then z. This gives the stable tie-break used for collectors
     * and double-chest keys.
     */
    @Unique private static int coppergolemsmartsorter$comparePos(class_2338 a, class_2338 b) { int r = Integer.compare(a.method_10263(), b.method_10263()); if (r != 0) return r; r = Integer.compare(a.method_10264(), b.method_10264()); return r != 0 ? r : Integer.compare(a.method_10260(), b.method_10260()); }
    /**
     * Adds up the item counts of every slot that matches, not the number of slots.
     */
    @Unique private static int coppergolemsmartsorter$countMatching(class_1799 carried, class_1263 c) { int n = 0; for (int i = 0; i < c.method_5439(); i++) { class_1799 s = c.method_5438(i); if (!s.method_7960() && class_1799.method_31577(carried, s)) n += s.method_7947(); } return n; }
    /**
     * Returns the lowest-index matching slot, so consolidation always draws from the first pile of
     * that item.
     */
    @Unique private static int coppergolemsmartsorter$findMatchingSlot(class_1799 carried, class_1263 c) { for (int i = 0; i < c.method_5439(); i++) { class_1799 s = c.method_5438(i); if (!s.method_7960() && class_1799.method_31577(carried, s)) return i; } return -1; }
    /**
     * True on the first empty slot, or on a matching stack below its own max count. A container
     * full of other items returns false.
     */
    @Unique private static boolean coppergolemsmartsorter$canAccept(class_1799 carried, class_1263 c) { if (carried == null || carried.method_7960()) return false; for (int i = 0; i < c.method_5439(); i++) { class_1799 s = c.method_5438(i); if (s.method_7960()) return true; if (class_1799.method_31577(s, carried) && s.method_7947() < s.method_7914()) return true; } return false; }
    /**
     * Returns null for anything outside the area, without a target, locked, or already visited or
     * unreachable. findBestDestination skips those nulls.
     */
    private TransportItemsBetweenContainers.TransportItemTarget coppergolemsmartsorter$destinationCandidate(class_1314 golem, class_1937 level, class_2586 blockEntity, Set visited, Set unreachable, class_238 area) { if (!coppergolemsmartsorter$inside(area, blockEntity.method_11016())) return null; var t = TransportItemsBetweenContainers.TransportItemTarget.tryCreatePossibleTarget(blockEntity, level); if (t == null || isContainerLocked(t) || isPositionAlreadyVisited(visited, unreachable, t, level)) return null; return t; }
    /**
     * Replaces the 140 constant in the no-target cooldown with 100. With require = 0, a missing
     * constant leaves the method unchanged instead of failing.
     */
    @ModifyConstant(method = "enterCooldownAfterNoMatchingTargetFound",
            constant = @Constant(intValue = 140), remap = false, require = 0)
    private int coppergolemsmartsorter$reduceIdleCooldown(int original) { return 100; }
    /**
     * Ends the normal-idle fallback at the start of this check on every call. It does not cancel,
     * so the original result stands.
     */
    @Inject(method = "method_18919(Lnet/minecraft/class_3218;Lnet/minecraft/class_1314;)Z", at = @At("HEAD"), remap = false)
    private void coppergolemsmartsorter$clearNormalIdleFallback(class_3218 level, class_1314 golem,
            CallbackInfoReturnable info) { NormalIdleFallback.end(); }

    @Unique
    private List<class_2586> coppergolemsmartsorter$getLoadedBlockEntities(class_3218 level, class_1314 golem) {
        // Candidate gathering is left entirely to SorterFixes. Its result is cast to the
        // block-entity list that the router expects.
        return (List<class_2586>) SorterFixes.candidates(this, level, golem);
    }

    /**
     * Runs after the original stopTargetingCurrentTarget has finished, so the idle pause applies
     * once the target is already dropped.
     */
    @Inject(method = "stopTargetingCurrentTarget", at = @At("TAIL"), remap = false)
    private void coppergolemsmartsorter$idlePause(class_1314 golem, CallbackInfo info) {
        SorterFixes.idleCooldown(this, golem);
    }

    @Inject(method = "putDownItem", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$compactDelivery(class_1314 golem, class_1263 container, CallbackInfo info) {
        // The CallbackInfo is handed on, so smartDeposit decides whether the original putDownItem
        // still runs.
        SorterFixes.smartDeposit(this, golem, container, info);
    }

}

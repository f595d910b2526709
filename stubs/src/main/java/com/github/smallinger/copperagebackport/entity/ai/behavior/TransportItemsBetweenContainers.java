// Stand-in for CABP's TransportItemsBetweenContainers: the golem carries stacks from copper chests to chests and barrels.
package com.github.smallinger.copperagebackport.entity.ai.behavior;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.compat.ModCompat;
import com.github.smallinger.copperagebackport.config.CommonConfig;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_11;
import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3708;
import net.minecraft.class_4095;
import net.minecraft.class_4097;
import net.minecraft.class_4140;
import net.minecraft.class_4208;

public class TransportItemsBetweenContainers extends class_4097<class_1314> {
    private static final String DIMENSION = "minecraft:overworld";

    private final Predicate<class_2680> sourceBlockType = state -> state.method_26164(ModTags.Blocks.COPPER_CHESTS);
    private final Predicate<class_2680> destinationBlockType = state -> !state.method_26164(ModTags.Blocks.COPPER_CHESTS)
            && (state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708 || ModCompat.isValidModContainer(state));
    private TransportItemTarget target;

    public record TransportItemTarget(class_2338 pos, class_1263 container, class_2586 blockEntity, class_2680 state) {
        public static TransportItemTarget tryCreatePossibleTarget(class_2586 blockEntity, class_1937 level) {
            class_2338 pos = blockEntity.method_11016();
            if (!(blockEntity instanceof class_1263 container) || level.method_8321(pos) != blockEntity) {
                return null;
            }
            return new TransportItemTarget(pos, container, blockEntity, blockEntity.method_11010());
        }
    }

    @Override
    protected boolean method_18919(class_3218 level, class_1314 mob) {
        return !mob.method_18868().method_18896(ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get());
    }

    @Override
    protected void method_18924(class_3218 level, class_1314 mob, long gameTime) {
        if (!hasValidTarget(level, mob)) {
            stopTargetingCurrentTarget(mob);
            Optional<TransportItemTarget> found = getTransportTarget(level, mob);
            if (found.isEmpty()) {
                enterCooldownAfterNoMatchingTargetFound(mob);
                return;
            }
            target = found.get();
            Set<class_4208> visited = new HashSet<>(mob.method_18868().method_18904(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get()).orElse(Set.of()));
            visited.add(class_4208.method_23854(DIMENSION, target.pos()));
            mob.method_18868().method_18878(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get(), visited);
            if (visited.size() > 10) {
                enterCooldownAfterNoMatchingTargetFound(mob);
                return;
            }
        }
        TransportItemTarget current = target;
        if (!isWithinTargetDistance(getInteractionRange(mob), current, level, mob, mob.method_19538())) {
            mob.method_18868().method_18878(class_4140.field_18445, current.pos());
            return;
        }
        mob.method_18868().method_18875(class_4140.field_18445);
        class_1263 container = current.container();
        if (mob.method_6047().method_7960()) {
            if (isEmpty(container)) {
                stopTargetingCurrentTarget(mob);
            } else {
                pickUpItems(mob, container);
            }
        } else if (matchesLeavingItemsRequirement(mob, container)) {
            putDownItem(mob, container);
        } else {
            stopTargetingCurrentTarget(mob);
        }
    }

    protected boolean hasValidTarget(class_1937 level, class_1314 mob) {
        return target != null && level.method_8321(target.pos()) == target.blockEntity()
                && isWantedBlock(mob, level.method_8320(target.pos()));
    }

    protected Optional<TransportItemTarget> getTransportTarget(class_3218 level, class_1314 mob) {
        class_238 area = getTargetSearchArea(mob);
        Set<class_4208> visited = getVisitedPositions(mob);
        Set<class_4208> unreachable = getUnreachablePositions(mob);
        int radius = getHorizontalSearchDistance(mob) / 16 + 1;
        TransportItemTarget best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1923 chunkPos : class_1923.method_19280(new class_1923(mob.method_24515()), radius).toList()) {
            class_2818 chunk = level.method_14178().method_21730(chunkPos.field_9181, chunkPos.field_9180);
            if (chunk == null) {
                continue;
            }
            for (class_2586 blockEntity : chunk.method_12214().values()) {
                TransportItemTarget candidate = isTargetValidToPick(mob, level, blockEntity, visited, unreachable, area);
                double distance = candidate == null ? 0 : candidate.pos().method_19770(mob.method_19538());
                if (candidate != null && distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    protected TransportItemTarget isTargetValidToPick(class_1314 mob, class_1937 level, class_2586 blockEntity,
            Set<class_4208> visited, Set<class_4208> unreachable, class_238 area) {
        class_2338 pos = blockEntity.method_11016();
        if (!area.method_1008(pos.method_10263(), pos.method_10264(), pos.method_10260())) {
            return null;
        }
        TransportItemTarget candidate = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
        if (candidate == null || !isWantedBlock(mob, candidate.state())
                || isPositionAlreadyVisited(visited, unreachable, candidate, level) || isContainerLocked(candidate)) {
            return null;
        }
        return candidate;
    }

    /**
     * This stub never reports a container as locked, whereas the game's behaviour skips a
     * container that is locked.
     */
    protected boolean isContainerLocked(TransportItemTarget target) {
        return false;
    }

    protected boolean isTargetBlocked(class_1937 level, TransportItemTarget target) {
        return level.method_8321(target.pos()) != target.blockEntity();
    }

    protected class_243 getPositionToReachTargetFrom(class_11 path, class_1314 mob) {
        if (path == null) {
            return mob.method_19538();
        }
        class_2338 pos = path.method_48();
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    protected static double getInteractionRange(class_1314 mob) {
        return 2.0;
    }

    protected boolean isWithinTargetDistance(double range, TransportItemTarget target, class_1937 level, class_1314 mob, class_243 from) {
        return target.pos().method_19770(from) <= range * range;
    }

    protected boolean targetIsReachableFromPosition(class_1937 level, boolean nearEnough, class_243 from, TransportItemTarget target, class_1314 mob) {
        return nearEnough || target.pos().method_19770(from) <= 9.0;
    }

    /**
     * This stub returns the same position, whereas the game returns the other half of a double
     * chest, so here only the chest's own position is checked as visited.
     */
    protected class_2338 getConnectedChestPos(class_2338 pos, class_2680 state) {
        return pos;
    }

    protected class_238 getTargetSearchArea(class_1314 mob) {
        int horizontal = getHorizontalSearchDistance(mob);
        return new class_238(mob.method_24515()).method_1009(horizontal, 8, horizontal);
    }

    /**
     * The range of 32 and the vertical range of 8 are fixed in this stub, whereas the game's
     * behaviour takes both from its constructor.
     */
    protected int getHorizontalSearchDistance(class_1314 mob) {
        return mob.method_5765() ? 1 : 32;
    }

    private static Set<class_4208> getVisitedPositions(class_1314 mob) {
        return mob.method_18868().method_18904(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get()).orElse(Set.of());
    }

    private static Set<class_4208> getUnreachablePositions(class_1314 mob) {
        return mob.method_18868().method_18904(ModMemoryTypes.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS.get()).orElse(Set.of());
    }

    protected boolean isPositionAlreadyVisited(Set<class_4208> visited, Set<class_4208> unreachable, TransportItemTarget target, class_1937 level) {
        for (class_2338 pos : new class_2338[]{target.pos(), getConnectedChestPos(target.pos(), target.state())}) {
            class_4208 global = class_4208.method_23854(DIMENSION, pos);
            if (visited.contains(global) || unreachable.contains(global)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isWantedBlock(class_1314 mob, class_2680 state) {
        return mob.method_6047().method_7960() ? sourceBlockType.test(state) : destinationBlockType.test(state);
    }

    protected static boolean matchesLeavingItemsRequirement(class_1314 mob, class_1263 container) {
        boolean empty = true;
        for (int slot = 0; slot < container.method_5439(); slot++) {
            class_1799 stack = container.method_5438(slot);
            if (!stack.method_7960()) {
                if (class_1799.method_31577(stack, mob.method_6047())) {
                    return true;
                }
                empty = false;
            }
        }
        return empty;
    }

    protected void pickUpItems(class_1314 mob, class_1263 container) {
        for (int slot = 0; slot < container.method_5439(); slot++) {
            class_1799 stack = container.method_5438(slot);
            if (!stack.method_7960()) {
                class_1799 taken = container.method_5434(slot, Math.min(stack.method_7947(), CommonConfig.golemTransportStackSize()));
                mob.method_5673(class_1304.field_6173, taken);
                mob.method_25939(class_1304.field_6173);
                container.method_5431();
                clearMemoriesAfterMatchingTargetFound(mob);
                return;
            }
        }
        stopTargetingCurrentTarget(mob);
    }

    protected void putDownItem(class_1314 mob, class_1263 container) {
        class_1799 held = mob.method_6047();
        int limit = Math.min(held.method_7914(), container.method_5444());
        for (int slot = 0; slot < container.method_5439(); slot++) {
            class_1799 stack = container.method_5438(slot);
            boolean empty = stack.method_7960();
            if (!container.method_5437(slot, held) || !empty && (!class_1799.method_31577(stack, held) || stack.method_7947() >= limit)) {
                continue;
            }
            int moved = Math.min(held.method_7947(), limit - (empty ? 0 : stack.method_7947()));
            class_1799 placed = (empty ? held : stack).method_7972();
            placed.method_7939((empty ? 0 : stack.method_7947()) + moved);
            container.method_5447(slot, placed);
            held.method_7939(held.method_7947() - moved);
            container.method_5431();
            break;
        }
        if (held.method_7960()) {
            mob.method_5673(class_1304.field_6173, class_1799.field_8037);
            clearMemoriesAfterMatchingTargetFound(mob);
        } else {
            stopTargetingCurrentTarget(mob);
        }
    }

    protected void stopTargetingCurrentTarget(class_1314 mob) {
        target = null;
        mob.method_18868().method_18875(class_4140.field_18445);
        mob.method_5942().method_6340();
    }

    protected void clearMemoriesAfterMatchingTargetFound(class_1314 mob) {
        stopTargetingCurrentTarget(mob);
        class_4095<?> brain = mob.method_18868();
        brain.method_18875(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get());
        brain.method_18875(ModMemoryTypes.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS.get());
    }

    protected void enterCooldownAfterNoMatchingTargetFound(class_1314 mob) {
        mob.method_18868().method_18878(ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get(), 140);
        mob.method_18868().method_18875(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get());
    }

    private static boolean isEmpty(class_1263 container) {
        for (int slot = 0; slot < container.method_5439(); slot++) {
            if (!container.method_5438(slot).method_7960()) {
                return false;
            }
        }
        return true;
    }
}

package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.config.CommonConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1314;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_4208;

/**
 * Entry point for the sorter's target choice, the per-network state and the container helpers
 * that ModRoutingFix reaches by name.
 */
public final class RebalanceRouter {
    private RebalanceRouter() {
    }

    /**
     * Hands on to SorterFixes.choose. The result becomes getTransportTarget's answer, so T is the
     * behaviour's TransportItemTarget.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> choose(Object behavior, class_3218 level, class_1314 golem, class_1799 carried,
            List<class_2586> candidates, Set<class_4208> visited, Set<class_4208> unreachable, class_238 area) {
        return (Optional<T>) SorterFixes.choose(behavior, level, golem, carried, candidates, visited, unreachable, area);
    }

    // CABP's configured transport stack size.
    static int transportStackLimit() {
        return CommonConfig.golemTransportStackSize();
    }

    @SuppressWarnings("unchecked")
    static Predicate<Object> predicateField(Object behavior, String name) throws Exception {
        return (Predicate<Object>) SorterFixes.manager("predicateField", behavior, name);
    }

    // The helpers below are called by ModRoutingFix with a null receiver and hand on to
    // SorterModeManager's own.

    static boolean canAccept(Object container, Object stack) throws Exception {
        // SorterModeManager.canAccept ignores its golem argument.
        return (boolean) SorterFixes.manager("canAccept", container, stack, null);
    }

    static boolean containerEmpty(Object container) throws Exception {
        return (boolean) SorterFixes.manager("containerIsEmpty", container);
    }

    static int containerSize(Object container) throws Exception {
        return ((Number) SorterFixes.manager("containerSize", container)).intValue();
    }

    static Object containerGet(Object container, int slot) throws Exception {
        return SorterFixes.manager("containerGet", container, slot);
    }

    static boolean stackEmpty(Object stack) throws Exception {
        return (boolean) SorterFixes.manager("isStackEmpty", stack);
    }

    /**
     * One per network. Created reflectively through the no-argument constructor.
     */
    public static final class State {
        // Mobs are weak keys, so a plan never keeps a mob alive.
        final Map<Object, Plan> golemPlans = new WeakIdentityMap<>();
        // Namespace to home container key; ModRoutingFix reads and fills it by field name.
        final Map<String, String> modHomes = new HashMap<>();
    }

    /**
     * A transport target with its container and canonical key. ModRoutingFix reads key and
     * container by field name.
     */
    public static final class Ref {
        final Object target;
        final Object container;
        final String key;

        Ref(Object target, Object container, String key) {
            this.target = target;
            this.container = container;
            this.key = key;
        }
    }

    /**
     * A mob's planned move: which slot of which source goes to which destination.
     */
    record Plan(int mode, String source, String destination, int slot, String fingerprint) {
    }
}

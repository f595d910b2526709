package com.example.coppergolemsmartsorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routing rules for the sorter modes 1 to 3. Each group of items (SorterFixes.groupId) has homes,
 * ordered destination keys in network.homes. A destination is home to one group of a mode only.
 * Items outside their home move to it, which is how storage gets consolidated.
 */
public final class AdaptiveRouting {
    /**
     * Set by SorterFixes.choose for the call and removed after it; destination tests reachability
     * with it.
     */
    static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private AdaptiveRouting() {
    }

    record Context(Object behavior, Object level, Object mob) {
    }

    /**
     * One per network.
     */
    static final class Index {
        // Destination keys that are homes, in the order they became homes.
        final List<String> smartOrder = new ArrayList<>();
        boolean changed = true;
        int mode = -1;
        List<String> destinations = List.of();
    }

    private record Claim(String key, String group, long count) {
    }

    // The network's contents changed, so the next refresh recomputes.
    static void changed(SorterFixes.Network network) {
        network.index.changed = true;
    }

    /**
     * Runs when the network changed or the mode or destinations differ from last time. Homes whose
     * container is no longer a destination go. Every destination that is no home of this mode
     * becomes the home of the group it holds the most items of, if that group has none yet.
     */
    static void refresh(SorterFixes.Network network, int mode, List<RebalanceRouter.Ref> destinations) throws Exception {
        Index index = network.index;
        List<String> keys = new ArrayList<>();
        for (RebalanceRouter.Ref ref : destinations) keys.add(ref.key);
        if (!index.changed && index.mode == mode && index.destinations.equals(keys)) return;
        index.changed = false;
        index.mode = mode;
        index.destinations = keys;
        Set<String> present = new HashSet<>(keys);
        Set<String> homes = new HashSet<>();
        Iterator<LinkedHashSet<String>> groups = network.homes.values().iterator();
        while (groups.hasNext()) {
            LinkedHashSet<String> group = groups.next();
            group.retainAll(present);
            if (group.isEmpty()) groups.remove();
            else homes.addAll(group);
        }
        index.smartOrder.retainAll(homes);
        Set<String> taken = homeKeys(network, mode);
        List<Claim> claims = new ArrayList<>();
        for (RebalanceRouter.Ref ref : destinations) {
            if (taken.contains(ref.key)) continue;
            Map<String, Long> counts = new LinkedHashMap<>();
            for (int slot = 0; slot < SorterFixes.size(ref.container); slot++) {
                Object stack = SorterFixes.get(ref.container, slot);
                if (!SorterFixes.empty(stack)) counts.merge(SorterFixes.groupId(mode, stack), (long) SorterFixes.count(stack), Long::sum);
            }
            // On a tie the group seen first wins; an empty destination claims nothing.
            Claim best = null;
            for (Map.Entry<String, Long> count : counts.entrySet()) {
                if (best == null || count.getValue() > best.count) best = new Claim(ref.key, count.getKey(), count.getValue());
            }
            if (best != null) claims.add(best);
        }
        // The biggest holder claims first. Example: with 5 stone in A and 60 in B, B becomes the
        // stone home and A's stone moves there.
        claims.sort(Comparator.comparingLong(Claim::count).reversed());
        for (Claim claim : claims) {
            LinkedHashSet<String> group = network.homes.computeIfAbsent(claim.group, ignored -> new LinkedHashSet<>());
            if (!group.isEmpty()) continue;
            group.add(claim.key);
            promote(index, claim.key);
        }
    }

    /**
     * Where the stack goes, or null when it stays. The source is never the answer.
     */
    static RebalanceRouter.Ref destination(SorterFixes.Network network, int mode, Object stack, List<RebalanceRouter.Ref> destinations, String source, Object mob, boolean sourceIsDestination) throws Exception {
        String group = SorterFixes.groupId(mode, stack);
        Set<String> homes = network.homes.getOrDefault(group, new LinkedHashSet<>());
        // A stack already in one of its homes stays; SorterFixes only compacts it there.
        if (sourceIsDestination && homes.contains(source)) return null;
        if (mode == SorterModeManager.MOD) {
            Object chosen = ModRoutingFix.destinationForMod(network.state, stack, destinations);
            return chosen instanceof RebalanceRouter.Ref ref && usable(network, ref, stack, source, mob) ? ref : null;
        }
        // Homes holding the most of this exact item come first; ties keep the order they became
        // homes.
        List<RebalanceRouter.Ref> candidates = new ArrayList<>();
        Map<String, Long> held = new HashMap<>();
        for (String key : homes) {
            RebalanceRouter.Ref ref = SorterFixes.byKey(destinations, key);
            if (ref == null) continue;
            candidates.add(ref);
            held.put(key, SorterFixes.exact(stack, ref.container));
        }
        candidates.sort(Comparator.comparingLong((RebalanceRouter.Ref ref) -> held.get(ref.key)).reversed());
        for (RebalanceRouter.Ref ref : candidates) {
            if (usable(network, ref, stack, source, mob)) return ref;
        }
        // No home has room: an empty destination that is no home of this mode becomes a new home.
        Set<String> taken = homeKeys(network, mode);
        for (RebalanceRouter.Ref ref : destinations) {
            if (taken.contains(ref.key) || SorterFixes.load(ref.container) > 0 || !usable(network, ref, stack, source, mob)) continue;
            network.homes.computeIfAbsent(group, ignored -> new LinkedHashSet<>()).add(ref.key);
            promote(network.index, ref.key);
            return ref;
        }
        return null;
    }

    // Not the source, with room left after other mobs' reservations, and reachable.
    static boolean usable(SorterFixes.Network network, RebalanceRouter.Ref ref, Object stack, String source, Object mob) throws Exception {
        if (ref.key.equals(source) || SorterFixes.available(network, ref, stack, mob) <= 0L) return false;
        Context context = CONTEXT.get();
        return context == null || SorterFixes.reachable(context.behavior, context.level, context.mob, ref);
    }

    // Keys that are homes of some group of this mode; group ids start with the mode.
    static Set<String> homeKeys(SorterFixes.Network network, int mode) {
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, LinkedHashSet<String>> group : network.homes.entrySet()) {
            if (group.getKey().startsWith(mode + ":")) result.addAll(group.getValue());
        }
        return result;
    }

    // A key that becomes a home goes to the end of smartOrder.
    static void promote(Index index, String key) {
        index.smartOrder.remove(key);
        index.smartOrder.add(key);
    }
}

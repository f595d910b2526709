/*
 * Keeps a sorting mode for each copper golem and uses that mode to pick the next container the
 * golem should visit. A sneaking player's interaction changes the mode, arriving either as a
 * direct call or as an event. Both paths cycle 0→1→2→3→0, store the value in MODES and in the
 * entity's persistent data, and report it on the player's action bar. To pick a target, the code
 * finds containers that the behaviour's source and destination predicates accept and sorts them by
 * position text. Depending on the mode, it then either finds a delivery container for the held
 * stack or the first source whose item has somewhere else to go. Every game object is reached by
 * reflection, and nearly every lookup falls back to a neutral value instead of throwing.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class SorterModeManager {
    /**
     * Mode ids run from 0 to 3 and index MODE_NAMES. The cycle (mode + 1) & 3 depends on there
     * being exactly four modes, so that 3 wraps back to 0.
     */
    public static final int NORMAL = 0;
    public static final int SMART = 1;
    public static final int CATEGORY = 2;
    public static final int MOD = 3;

    private static final String[] MODE_NAMES = {"Normal", "Smart Sorter", "Category Sorter", "Mod Sorter"};
    /**
     * Key under which the mode is saved in the golem's persistent data. The stored value is mode +
     * 1, so a stored 0 is rejected on read rather than taken as NORMAL.
     */
    private static final String MODE_KEY = "CopperGolemSmartSorterModeV8";
    /**
     * Mode for each golem, keyed by the golem object itself. setMode writes here and to persistent
     * data in the same call.
     */
    private static final Map<Object, Integer> MODES = new WeakIdentityMap<>();
    private static final boolean DEBUG = false;

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private SorterModeManager() {
    }

    /**
     * Cycles the mode when a sneaking server-side player interacts with a copper golem directly,
     * with no event object. Nothing happens for null arguments, other entities or a player not
     * holding shift. Any failure after these checks is caught and only logged.
     */
    public static void handleDirectInteract(Object golem, Object player) {
        if (golem == null || player == null || !isCopperGolem(golem) || !isShiftDown(player)) {
            return;
        }
        try {
            if (!isServerPlayer(player)) {
                return;
            }
            // Example: mode 3 (Mod Sorter) gives (3 + 1) & 3 = 0, wrapping to Normal; mode 1 gives
            // 2.
            int next = ((getMode(golem) + 1) & 3);
            setMode(golem, next);
            debug("MODE-DIRECT entity=" + entityKey(golem) + " -> "
                + next + " (" + MODE_NAMES[next] + ")");
            sendActionbar(player, "Copper Golem Mode: " + MODE_NAMES[next]);
        } catch (Throwable t) {
            debug("MODE-DIRECT-ERROR " + FabricRuntime.simpleName(t.getClass()) + ": " + t.getMessage());
        }
    }

    /**
     * Reads go through ModeFixes rather than MODES directly, so every caller here sees whatever
     * that helper resolves.
     */
    public static int getMode(Object golem) {
        return ModeFixes.getMode(golem);
    }

    /**
     * Handles an entity-interaction event through reflection. getTarget, getEntity and getHand
     * must exist; otherwise invoke0 throws and the catch ends the handling without effect.
     */
    public static void handleForgeInteract(Object event) {
        if (event == null) {
            return;
        }
        try {
            Object target = invoke0(event, "getTarget");
            if (target == null || !isCopperGolem(target)) {
                return;
            }
            Object player = invoke0(event, "getEntity");
            if (player == null || !isShiftDown(player)) {
                return;
            }
            Object hand = invoke0(event, "getHand");
            // Off-hand interactions are ignored, so one click changes the mode at most once. A
            // hand value that is not an enum is let through.
            if (hand instanceof Enum<?> e && !"MAIN_HAND".equals(e.name())) {
                return;
            }
            // On the client the event is left uncancelled and the mode untouched; only the server
            // copy changes state.
            if (!isServerPlayer(player)) {
                debug("MODE-CLIENT pass-through entity=" + entityKey(target));
                return;
            }
            // The event is cancelled and given a SUCCESS result before the mode changes, so it
            // stays consumed even if a later step throws.
            setCanceled(event, true);
            setCancellationSuccess(event);
            int next = ((getMode(target) + 1) & 3);
            setMode(target, next);
            debug("MODE entity=" + entityKey(target) + " -> "
                + next + " (" + MODE_NAMES[next] + ")");
            sendActionbar(player, "Copper Golem Mode: " + MODE_NAMES[next]);
        } catch (Throwable t) {
            debug("MODE-ERROR " + FabricRuntime.simpleName(t.getClass()) + ": " + t.getMessage());
        }
    }

    /**
     * Picks a target in NORMAL mode only. A held stack goes to a container that already holds the
     * same item. With empty hands, the golem is sent to the first source whose first item has such
     * a container elsewhere. Any other mode, a null argument or any thrown error yields an empty
     * Optional.
     */
    public static Optional<?> chooseStrictNormalTarget(Object behavior, Object level, Object golem) {
        if (getMode(golem) != NORMAL || behavior == null || level == null || golem == null) {
            return Optional.empty();
        }
        try {
            Object hand = mainHand(golem);
            // area may be null, which inside() treats as containing every position.
            Object area = SorterConfig.searchArea(behavior, golem, "getTargetSearchArea");
            // Unlike chooseStructuredTarget, which receives its candidates from the caller, this
            // path scans the loaded chunks around the golem itself.
            List<?> entities = loadedBlockEntities(behavior, level, golem);

            // A missing predicate field becomes an always-false predicate, which leaves both lists
            // empty and the result empty.
            Predicate<Object> sourceFilter = predicateField(behavior, "sourceBlockType");
            Predicate<Object> destinationFilter = predicateField(behavior, "destinationBlockType");

            List<TargetRef> sources = new ArrayList<>();
            List<TargetRef> destinations = new ArrayList<>();
            for (Object entity : entities) {
                if (entity == null) {
                    continue;
                }
                Object state = blockState(entity);
                if (state == null) {
                    continue;
                }

                // One container may pass both predicates and then appears in both lists.
                boolean isSource = safeTest(sourceFilter, state);
                boolean isDestination = safeTest(destinationFilter, state);
                if (!isSource && !isDestination) {
                    continue;
                }

                Object target = createTarget(entity, level);
                // Targets outside the search area, or locked by the behaviour, are dropped before
                // their container is read.
                if (target == null || !inside(area, targetPos(target)) || isLocked(behavior, target)) {
                    continue;
                }
                Object container = targetContainer(target);
                if (container == null) {
                    continue;
                }
                TargetRef ref = new TargetRef(target, container, targetKey(target));
                if (isSource) {
                    sources.add(ref);
                }
                if (isDestination) {
                    destinations.add(ref);
                }
            }

            // Sorting by key text gives a repeatable order, so ties below resolve the same way on
            // every call. The order is lexicographic on the text, not numeric on coordinates.
            Comparator<TargetRef> stable = Comparator.comparing(ref -> ref.key);
            sources.sort(stable);
            destinations.sort(stable);
            debug("NORMAL-STRICT hand=" + stackDesc(hand)
                + " sources=" + sources.size() + " dests=" + destinations.size());

            // A null hand, which is what mainHand returns on failure, counts as empty and falls
            // through to the source search.
            if (!isStackEmpty(hand)) {
                TargetRef destination = bestExactExistingDestination(destinations, hand);
                debug("NORMAL-DEST " + stackDesc(hand) + " -> "
                    + (destination == null ? "NONE" : destination.key));
                return destination == null ? Optional.empty() : Optional.of(destination.target);
            }

            // Sources are tried in key order, and only the first non-empty stack of each is
            // considered. A source whose first item has no home is skipped even if later slots
            // would have one.
            for (TargetRef source : sources) {
                Object stack = firstNonEmpty(source.container);
                if (stack == null || isStackEmpty(stack)) {
                    continue;
                }
                // The source itself is excluded, so a chest that is both source and destination is
                // not chosen just to move items into itself.
                TargetRef destination = bestExactExistingDestinationExcluding(destinations, stack, source.key);
                if (destination != null) {
                    debug("NORMAL-SOURCE " + source.key + " item="
                        + stackDesc(stack) + " -> " + destination.key);
                    return Optional.of(source.target);
                }
            }

            debug("NORMAL-SOURCE none useful");
            return Optional.empty();
        } catch (Throwable t) {
            debug("NORMAL-ERROR " + FabricRuntime.simpleName(t.getClass()) + ": " + t.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Same search with nothing excluded, used for the stack already in the golem's hand.
     */
    private static TargetRef bestExactExistingDestination(List<TargetRef> destinations, Object hand) {
        return bestExactExistingDestinationExcluding(destinations, hand, null);
    }

    /**
     * Returns the destination holding the most items equal to stack (by sameItem) that can still
     * take more of it. Containers with none of the item are never chosen. The comparison is
     * strict, so on a tie the earlier container in the list wins. Example: counts 12, 30 and 30
     * pick the second container.
     */
    private static TargetRef bestExactExistingDestinationExcluding(
        List<TargetRef> destinations,
        Object stack,
        String sourceKey
    ) {
        TargetRef best = null;
        int bestCount = -1;
        for (TargetRef destination : destinations) {
            if (sourceKey != null && sourceKey.equals(destination.key)) {
                continue;
            }
            int same = countSame(destination.container, stack);
            if (same <= 0 || !canAccept(destination.container, stack, null)) {
                continue;
            }
            if (same > bestCount) {
                best = destination;
                bestCount = same;
            }
        }
        return best;
    }

    /**
     * Router for CATEGORY and MOD modes. The caller supplies the candidate block entities, the
     * already visited targets and the search area. The held stack decides between delivering (a
     * destination) and fetching (a source). Returns empty for other modes, missing inputs, no
     * destinations or any error.
     */
    public static Optional<?> chooseStructuredTarget(
        Object behavior,
        Object level,
        Object golem,
        Object hand,
        List<?> entities,
        Set<?> containerSet,
        Set<?> excluded,
        Object area
    ) {
        int mode = getMode(golem);
        if (mode != CATEGORY && mode != MOD) {
            return Optional.empty();
        }
        if (behavior == null || level == null || golem == null || entities == null) {
            return Optional.empty();
        }

        try {
            Predicate<Object> sourceFilter = predicateField(behavior, "sourceBlockType");
            Predicate<Object> destinationFilter = predicateField(behavior, "destinationBlockType");
            // The four-argument visited check is looked up once per call; when it cannot be found,
            // every candidate is kept.
            Method visitedCheck = findByName(behavior.getClass(), "isPositionAlreadyVisited", 4);
            if (visitedCheck != null) {
                visitedCheck.setAccessible(true);
            }

            List<TargetRef> sources = new ArrayList<>();
            List<TargetRef> destinations = new ArrayList<>();

            for (Object entity : entities) {
                if (entity == null) {
                    continue;
                }
                Object state = blockState(entity);
                if (state == null) {
                    continue;
                }

                boolean isSource = safeTest(sourceFilter, state);
                boolean isDestination = safeTest(destinationFilter, state);
                if (!isSource && !isDestination) {
                    continue;
                }

                Object target = createTarget(entity, level);
                if (target == null) {
                    continue;
                }

                if (!inside(area, targetPos(target))) {
                    continue;
                }
                if (visitedCheck != null && excluded != null && !excluded.isEmpty()) {
                    try {
                        // Called with an empty set as first argument and excluded as second; only
                        // a TRUE result drops the candidate.
                        Object visited = visitedCheck.invoke(behavior, Collections.emptySet(), excluded, target, level);
                        if (Boolean.TRUE.equals(visited)) {
                            continue;
                        }
                    } catch (Throwable ignored) {
                        // Keep the target when the visited check cannot be called.
                    }
                }
                Object container = targetContainer(target);
                if (container == null) {
                    continue;
                }

                TargetRef ref = new TargetRef(target, container, targetKey(target));
                if (isSource) {
                    sources.add(ref);
                }
                if (isDestination) {
                    destinations.add(ref);
                }
            }

            Comparator<TargetRef> stable = Comparator.comparing(ref -> ref.key);
            sources.sort(stable);
            destinations.sort(stable);
            debug("ROUTER mode=" + mode + " hand=" + stackDesc(hand)
                + " sources=" + sources.size() + " dests=" + destinations.size());

            // Without any destination, neither delivering nor fetching can succeed, so stop early.
            if (destinations.isEmpty()) {
                return Optional.empty();
            }

            // When the Golem is already carrying an item, pick where to deliver it.
            if (!isStackEmpty(hand)) {
                // CATEGORY needs only the destinations; MOD also reads the sources to learn which
                // namespaces are present.
                TargetRef destination = mode == CATEGORY
                    ? chooseCategoryDestination(hand, destinations)
                    : chooseModDestination(hand, sources, destinations);
                debug("DEST hand=" + stackDesc(hand) + " -> "
                    + (destination == null ? "NONE" : destination.key));
                return destination == null ? Optional.empty() : Optional.of(destination.target);
            }

            // Only pick a source whose first item has a different destination.
            for (TargetRef source : sources) {
                Object stack = firstNonEmpty(source.container);
                if (stack == null || isStackEmpty(stack)) {
                    continue;
                }
                TargetRef destination = mode == CATEGORY
                    ? chooseCategoryDestination(stack, destinations)
                    : chooseModDestination(stack, sources, destinations);
                // The destination must differ from the source; otherwise a container that is
                // already the item's home would be picked to refill itself.
                if (destination != null && !Objects.equals(destination.key, source.key)) {
                    debug("SOURCE " + source.key + " item=" + stackDesc(stack)
                        + " -> " + destination.key);
                    return Optional.of(source.target);
                }
            }

            debug("SOURCE none useful");
            return Optional.empty();
        } catch (Throwable t) {
            debug("ROUTER-ERROR " + FabricRuntime.simpleName(t.getClass()) + ": " + t.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Maps the stack to a category index and folds the 25 categories into as many groups as there
     * are destinations, between 1 and 25. It then delivers to that group's home, preferring the
     * home already holding most of the same item. Example: with 3 destinations, groupsFor(3)
     * places iron ingots (category 7) in group 1. If no home accepts, the first destination that
     * is no group's home and has room is used; otherwise null.
     */
    private static TargetRef chooseCategoryDestination(Object stack, List<TargetRef> destinations) {
        int category = categoryIndex(stack);
        List<List<Integer>> groups = groupsFor(Math.min(25, Math.max(1, destinations.size())));
        int wanted = groupForCategory(category, groups);
        // Every index from 0 to 24 sits in some group, so this fallback to the last group only
        // covers an index outside that range.
        if (wanted < 0) {
            wanted = groups.size() - 1;
        }

        Map<Integer, List<TargetRef>> homes = categoryHomes(destinations, groups);
        List<TargetRef> preferredHomes = homes.getOrDefault(wanted, Collections.emptyList());
        Object item = stackItem(stack);
        debug("CATEGORY item=" + stackDesc(stack) + " class="
            + (item == null ? "null" : FabricRuntime.className(item.getClass())) + " cat=" + category
            + " group=" + wanted + " homes=" + refKeys(preferredHomes));

        // bestAccepting may also return a home that holds none of the item yet, as long as it has
        // room.
        TargetRef home = bestAccepting(preferredHomes, stack);
        if (home != null) {
            return home;
        }

        /*
         * Otherwise use a destination that is not home to any category group.
         */
        Set<String> reservedHomes = new HashSet<>();
        for (List<TargetRef> refs : homes.values()) {
            for (TargetRef ref : refs) {
                reservedHomes.add(ref.key);
            }
        }
        // Destinations are in key order, so the free container found first is the same on every
        // call.
        for (TargetRef destination : destinations) {
            if (!reservedHomes.contains(destination.key) && canAccept(destination.container, stack, null)) {
                return destination;
            }
        }
        return null;
    }

    /**
     * Assigns each destination to the category group it mostly holds, then gives every group
     * without a home one unclaimed destination.
     */
    private static Map<Integer, List<TargetRef>> categoryHomes(
        List<TargetRef> destinations,
        List<List<Integer>> groups
    ) {
        // homes maps a group index to its destinations. claimed holds the keys already given to a
        // group, so each destination belongs to at most one group.
        Map<Integer, List<TargetRef>> homes = new HashMap<>();
        Set<String> claimed = new HashSet<>();

        for (TargetRef destination : destinations) {
            Map<Integer, Integer> votes = new HashMap<>();
            int size = containerSize(destination.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(destination.container, slot);
                if (isStackEmpty(stack)) {
                    continue;
                }
                int group = groupForCategory(categoryIndex(stack), groups);
                if (group >= 0) {
                    // Votes are weighted by item count, at least 1 per stack. Example with 5
                    // groups: 20 cobblestone (category 4, group 0) and 30 iron ingots (category 7,
                    // group 1) give the chest to group 1, 30 to 20.
                    votes.merge(group, Math.max(1, stackCount(stack)), Integer::sum);
                }
            }

            int bestGroup = -1;
            int bestVotes = 0;
            for (Map.Entry<Integer, Integer> vote : votes.entrySet()) {
                // Ties go to the lower group index, so the outcome does not depend on HashMap
                // iteration order. An empty container gets no votes and stays unclaimed.
                if (vote.getValue() > bestVotes
                    || vote.getValue() == bestVotes
                    && (bestGroup < 0 || vote.getKey() < bestGroup)) {
                    bestGroup = vote.getKey();
                    bestVotes = vote.getValue();
                }
            }
            if (bestGroup >= 0) {
                homes.computeIfAbsent(bestGroup, ignored -> new ArrayList<>()).add(destination);
                claimed.add(destination.key);
            }
        }

        // fallbackIndex only moves forward, so each unclaimed destination is handed out at most
        // once, in list order. Groups left over when destinations run out get no home.
        int fallbackIndex = 0;
        for (int group = 0; group < groups.size(); group++) {
            if (homes.containsKey(group) && !homes.get(group).isEmpty()) {
                continue;
            }
            while (fallbackIndex < destinations.size()
                && claimed.contains(destinations.get(fallbackIndex).key)) {
                fallbackIndex++;
            }
            if (fallbackIndex >= destinations.size()) {
                break;
            }
            TargetRef destination = destinations.get(fallbackIndex++);
            homes.computeIfAbsent(group, ignored -> new ArrayList<>()).add(destination);
            claimed.add(destination.key);
        }
        return homes;
    }

    /**
     * Mod sorter. First it tries the accepting destination that already holds the most items of
     * the stack's namespace, taking the first in list order on ties. Failing that, it works out
     * which namespace owns each destination and hands out spare empty destinations alphabetically.
     * Returns null if the stack's namespace ends up without an accepting home.
     */
    private static TargetRef chooseModDestination(
        Object stack,
        List<TargetRef> sources,
        List<TargetRef> destinations
    ) {
        // A missing or empty namespace is treated as minecraft, the same rule namespaceCounts
        // applies.
        String namespace = namespaceOf(stack);
        if (namespace == null || namespace.isEmpty()) {
            namespace = "minecraft";
        }
        debug("MOD item=" + stackDesc(stack) + " namespace=" + namespace);

        TargetRef best = null;
        long bestCount = -1L;
        for (TargetRef destination : destinations) {
            long count = namespaceCount(destination.container, namespace);
            if (count > 0L && canAccept(destination.container, stack, null) && count > bestCount) {
                best = destination;
                bestCount = count;
            }
        }
        if (best != null) {
            return best;
        }

        /*
         * Each non-empty destination is owned by the namespace it holds most of. Namespaces
         * without an owner, taken from sources and destinations in sorted order, are then
         * given unused empty destinations.
         */
        Set<String> ordered = new TreeSet<>();
        // TreeSet keeps namespaces alphabetical, so empty destinations are handed out in the same
        // order on every call. Example: with namespaces examplemod and minecraft, where minecraft
        // already owns a chest, and empty chests B and C, examplemod receives B.
        ordered.add(namespace);
        for (TargetRef source : sources) {
            collectNamespaces(source.container, ordered);
        }
        for (TargetRef destination : destinations) {
            collectNamespaces(destination.container, ordered);
        }

        Map<String, TargetRef> homes = new HashMap<>();
        Set<String> occupiedDestinations = new HashSet<>();
        for (TargetRef destination : destinations) {
            Map<String, Long> counts = namespaceCounts(destination.container);
            if (counts.isEmpty()) {
                continue;
            }
            String owner = null;
            long ownerCount = -1L;
            for (Map.Entry<String, Long> entry : counts.entrySet()) {
                // Ties go to the alphabetically smaller namespace. putIfAbsent below keeps the
                // first destination, in list order, that a namespace owns.
                if (entry.getValue() > ownerCount
                    || entry.getValue() == ownerCount
                    && (owner == null || entry.getKey().compareTo(owner) < 0)) {
                    owner = entry.getKey();
                    ownerCount = entry.getValue();
                }
            }
            // Every non-empty destination is marked occupied even though only its owner namespace
            // is recorded, so it is never reused as a spare.
            occupiedDestinations.add(destination.key);
            if (owner != null) {
                homes.putIfAbsent(owner, destination);
            }
        }

        TargetRef existingHome = homes.get(namespace);
        if (existingHome != null && canAccept(existingHome.container, stack, null)) {
            return existingHome;
        }

        Set<String> reservedNamespaces = new HashSet<>(homes.keySet());
        List<TargetRef> unusedEmpty = new ArrayList<>();
        for (TargetRef destination : destinations) {
            // Only destinations with no stack at all qualify; any partly filled container was
            // already marked occupied above.
            if (!occupiedDestinations.contains(destination.key) && containerIsEmpty(destination.container)) {
                unusedEmpty.add(destination);
            }
        }
        unusedEmpty.sort(Comparator.comparing(ref -> ref.key));

        int emptyIndex = 0;
        for (String candidateNamespace : ordered) {
            // Namespaces that already own a destination are skipped and keep it, so a full home
            // does not get a second container here.
            if (reservedNamespaces.contains(candidateNamespace)) {
                continue;
            }
            if (emptyIndex >= unusedEmpty.size()) {
                break;
            }
            // Give the namespace the next unused empty destination.
            TargetRef home = unusedEmpty.get(emptyIndex++);
            homes.put(candidateNamespace, home);
            reservedNamespaces.add(candidateNamespace);
        }

        TargetRef destination = homes.get(namespace);
        // canAccept is checked again because an owned home can be full; in that case the result is
        // null rather than some other container.
        return destination != null && canAccept(destination.container, stack, null) ? destination : null;
    }

    /**
     * Totals item counts per namespace in one container. Each non-empty stack counts as at least
     * 1, and missing namespaces are folded into minecraft.
     */
    private static Map<String, Long> namespaceCounts(Object container) {
        Map<String, Long> counts = new HashMap<>();
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (isStackEmpty(stack)) {
                continue;
            }
            String namespace = namespaceOf(stack);
            if (namespace == null || namespace.isEmpty()) {
                namespace = "minecraft";
            }
            counts.merge(namespace, (long) Math.max(1, stackCount(stack)), Long::sum);
        }
        return counts;
    }

    /**
     * Counts items whose namespace equals wanted exactly; a stack with a null namespace never
     * matches.
     */
    private static long namespaceCount(Object container, String wanted) {
        long count = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (!isStackEmpty(stack) && wanted.equals(namespaceOf(stack))) {
                count += Math.max(1, stackCount(stack));
            }
        }
        return count;
    }

    /**
     * Adds every namespace seen in a container. Null and empty namespaces are skipped here rather
     * than mapped to minecraft.
     */
    private static void collectNamespaces(Object container, Set<String> out) {
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (isStackEmpty(stack)) {
                continue;
            }
            String namespace = namespaceOf(stack);
            if (namespace != null && !namespace.isEmpty()) {
                out.add(namespace);
            }
        }
    }

    /**
     * A container whose size cannot be read reports size 0 and so counts as empty.
     */
    private static boolean containerIsEmpty(Object container) {
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            if (!isStackEmpty(containerGet(container, slot))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Among accepting containers, picks the one with the most equal items. A container holding
     * none of the item still qualifies with count 0, and the first container wins ties.
     */
    private static TargetRef bestAccepting(List<TargetRef> refs, Object stack) {
        TargetRef best = null;
        int bestCount = -1;
        for (TargetRef ref : refs) {
            if (!canAccept(ref.container, stack, null)) {
                continue;
            }
            int count = countSame(ref.container, stack);
            if (count > bestCount) {
                best = ref;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * Sums the counts of stacks equal to stack in item and tag data; the result is 0 when none
     * match or the size is unreadable.
     */
    private static int countSame(Object container, Object stack) {
        int total = 0;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object other = containerGet(container, slot);
            if (!isStackEmpty(other) && sameItem(other, stack)) {
                total += stackCount(other);
            }
        }
        return total;
    }

    /**
     * Category order is based on Minecraft tags plus concrete item/block classes.
     */
    private static int categoryIndex(Object stack) {
        // Empty or unreadable stacks go to 24, the last category. The checks below run in a fixed
        // order and the first match wins, so an edible item tagged as a crop gets 13, not 14.
        if (stack == null || isStackEmpty(stack)) {
            return 24;
        }
        Object item = stackItem(stack);
        if (item == null) {
            return 24;
        }
        // Example: the tag c:ores/iron has the path ores/iron, which tagFamily matches for ores,
        // so the stack gets 5.
        Set<String> tags = semanticTagIds(stack, item);

        // Raw materials and processed metallurgical materials.
        if (tagFamily(tags, "ores")) return 5;
        if (tagFamily(tags, "raw_materials") || tagExactOrChild(tags, "minecraft:coals")) return 6;
        if (tagFamily(tags, "ingots") || tagFamily(tags, "nuggets") || tagFamily(tags, "metals")) return 7;

        // Gems and potions.
        if (tagFamily(tags, "gems")) return 8;
        // Potions are matched by class through runtimeType, ahead of any equipment or food check.
        if (runtimeType(item, "PotionItem", "SplashPotionItem", "LingeringPotionItem")) return 20;

        // Equipment families.
        if (runtimeType(item, "ArmorItem", "ShieldItem", "ElytraItem") || tagFamily(tags, "trimmable_armor")
            || tagFamily(tags, "armors") || tagFamily(tags, "armor")) return 12;
        if (runtimeType(item, "BowItem", "CrossbowItem", "TridentItem") || tagFamily(tags, "bows")
            || tagFamily(tags, "crossbows") || tagFamily(tags, "ranged_weapons")) return 11;
        if (runtimeType(item, "SwordItem") || tagFamily(tags, "swords") || tagFamily(tags, "weapons")) return 10;
        if (runtimeType(item, "PickaxeItem", "AxeItem", "ShovelItem", "HoeItem",
            "ShearsItem", "DiggerItem") || tagFamily(tags, "pickaxes") || tagFamily(tags, "axes")
            || tagFamily(tags, "shovels") || tagFamily(tags, "hoes") || tagFamily(tags, "tools")) return 9;

        // Food, books, buckets and transportation.
        if (isFoodItem(stack) || tagFamily(tags, "foods") || tagFamily(tags, "food")) return 13;
        if (runtimeType(item, "EnchantedBookItem", "WritableBookItem", "WrittenBookItem", "KnowledgeBookItem")
            || tagFamily(tags, "books") || tagFamily(tags, "enchanting")) return 21;
        if (runtimeType(item, "BucketItem", "MobBucketItem", "SolidBucketItem")
            || tagFamily(tags, "buckets") || tagFamily(tags, "fluid_containers")) return 23;
        if (runtimeType(item, "BoatItem", "MinecartItem", "SaddleItem")
            || tagFamily(tags, "boats") || tagFamily(tags, "minecarts")
            || tagFamily(tags, "transportation")) return 18;

        // Magic, brewing and plants.
        if (tagFamily(tags, "magic") || tagFamily(tags, "magical") || tagFamily(tags, "spells")
            || tagFamily(tags, "spell_items") || tagFamily(tags, "mana") || tagFamily(tags, "runes")) return 22;
        if (tagFamily(tags, "brewing_ingredients") || tagFamily(tags, "brewing")
            || tagFamily(tags, "potion_ingredients")) return 19;
        if (tagFamily(tags, "crops") || tagFamily(tags, "seeds") || tagFamily(tags, "saplings")
            || tagFamily(tags, "leaves") || tagFamily(tags, "flowers")
            || tagFamily(tags, "small_flowers") || tagFamily(tags, "tall_flowers")
            || tagFamily(tags, "plants")) return 14;

        // Mob drops.
        if (tagFamily(tags, "mob_drops") || tagFamily(tags, "bones") || tagFamily(tags, "feathers")
            || tagFamily(tags, "leather") || tagFamily(tags, "ender_pearls")
            || tagFamily(tags, "slimeballs") || tagFamily(tags, "gunpowder")
            || tagFamily(tags, "string")
            || tagExactOrChild(tags, "forge:rods/blaze")
            || tagExactOrChild(tags, "c:rods/blaze")) return 15;

        // Block items are split into storage, redstone, wood, stone and decorative/building blocks.
        Object block = extractRuntimeBlock(item);
        // Items that are not block items and matched nothing above fall into 24; block items that
        // match no block rule end at 0.
        if (block == null) {
            return 24;
        }
        if (runtimeType(block, "ChestBlock", "BarrelBlock", "ShulkerBoxBlock")
            || tagFamily(tags, "chests") || tagFamily(tags, "barrels")
            || tagFamily(tags, "shulker_boxes") || tagFamily(tags, "storage_blocks")) return 17;
        if (runtimeType(block, "RedStoneWireBlock", "RedstoneTorchBlock", "RepeaterBlock",
            "ComparatorBlock", "PistonBaseBlock", "ObserverBlock", "LeverBlock",
            "ButtonBlock", "PressurePlateBlock", "DaylightDetectorBlock")
            || tagFamily(tags, "redstone")
            || tagFamily(tags, "redstone_dusts") || tagFamily(tags, "redstone_components")) return 16;
        if (tagExactOrChild(tags, "minecraft:logs") || tagExactOrChild(tags, "minecraft:logs_that_burn")
            || tagExactOrChild(tags, "minecraft:planks") || tagFamily(tags, "wood")
            || tagFamily(tags, "wooden")) return 3;
        if (tagExactOrChild(tags, "minecraft:stone_crafting_materials")
            || tagExactOrChild(tags, "minecraft:stone_tool_materials")
            || tagFamily(tags, "stone") || tagFamily(tags, "cobblestone")) return 4;
        if (tagFamily(tags, "wool") || tagFamily(tags, "wool_carpets")
            || tagFamily(tags, "candles") || tagFamily(tags, "banners")
            || tagFamily(tags, "beds") || tagFamily(tags, "decorative")) return 2;
        if (tagFamily(tags, "stairs") || tagFamily(tags, "slabs") || tagFamily(tags, "walls")
            || tagFamily(tags, "fences") || tagFamily(tags, "fence_gates")
            || tagFamily(tags, "doors") || tagFamily(tags, "trapdoors")
            || tagFamily(tags, "building_blocks")) return 1;

        return 0;
    }

    /**
     * Gathers tag ids from every Stream-returning getter on the stack, on its item and on the
     * item's holder. The LinkedHashSet drops ids found through more than one of them.
     */
    private static Set<String> semanticTagIds(Object stack, Object item) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        collectTagStreams(stack, result);
        collectTagStreams(item, result);
        Object holder = builtInHolder(item);
        collectTagStreams(holder, result);
        return result;
    }

    /**
     * Returns the first non-null result of a no-argument method whose return type name contains
     * Holder. Methods that throw are skipped.
     */
    private static Object builtInHolder(Object item) {
        if (item == null) {
            return null;
        }
        for (Method method : allMethods(item.getClass())) {
            try {
                if (method.getParameterCount() != 0
                    || !FabricRuntime.className(method.getReturnType()).contains("Holder")) {
                    continue;
                }
                method.setAccessible(true);
                Object holder = method.invoke(item);
                if (holder != null) {
                    return holder;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Invokes every no-argument method returning a Stream and records each element as a tag id. At
     * most 512 elements are read per stream, and a failure in one method does not stop the others.
     */
    private static void collectTagStreams(Object owner, Set<String> out) {
        if (owner == null) {
            return;
        }
        for (Method method : allMethods(owner.getClass())) {
            try {
                if (method.getParameterCount() != 0 || !Stream.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(owner);
                if (!(value instanceof Stream<?> stream)) {
                    continue;
                }
                stream.limit(512).forEach(tag -> addTagId(tag, out));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Prefers the first non-null value of a no-argument method returning a ResourceLocation, kept
     * only if its lowercase text contains ':'. Otherwise it parses the tag's text. For text shaped
     * like TagKey[minecraft:item / minecraft:logs], the part after the last ' / ' is
     * minecraft:logs], and removing ']' leaves minecraft:logs.
     */
    private static void addTagId(Object tag, Set<String> out) {
        if (tag == null) {
            return;
        }
        Object loc = null;
        for (Method method : allMethods(tag.getClass())) {
            try {
                if (method.getParameterCount() == 0
                    && FabricRuntime.className(method.getReturnType()).endsWith("ResourceLocation")) {
                    method.setAccessible(true);
                    loc = method.invoke(tag);
                    if (loc != null) {
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (loc != null) {
            String id = String.valueOf(loc).toLowerCase(Locale.ROOT);
            if (id.contains(":")) {
                out.add(id);
            }
            return;
        }

        String text = String.valueOf(tag).toLowerCase(Locale.ROOT);
        int marker = text.lastIndexOf(" / ");
        if (marker >= 0) {
            text = text.substring(marker + 3);
        }
        text = text.replace("]", "").trim();
        // The colon must not come first and the text must hold no space, so leftover descriptive
        // text is rejected.
        if (text.indexOf(':') > 0 && text.indexOf(' ') < 0) {
            out.add(text);
        }
    }

    /**
     * Matches the full id, or its children by a '/' prefix. Example: minecraft:logs matches
     * minecraft:logs and minecraft:logs/oak but not minecraft:logs_that_burn.
     */
    private static boolean tagExactOrChild(Set<String> tags, String rawId) {
        if (tags == null || rawId == null) {
            return false;
        }
        String wanted = rawId.toLowerCase(Locale.ROOT);
        for (String tag : tags) {
            String id = tag.toLowerCase(Locale.ROOT);
            if (id.equals(wanted) || id.startsWith(wanted + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores the namespace and matches a whole path segment. Example for the family ores: ores,
     * ores/iron, storage/ores and a/ores/b all match; iron_ores and oresx do not.
     */
    private static boolean tagFamily(Set<String> tags, String family) {
        if (tags == null || family == null) {
            return false;
        }
        String wanted = family.toLowerCase(Locale.ROOT);
        for (String tag : tags) {
            String id = tag.toLowerCase(Locale.ROOT);
            int colon = id.indexOf(':');
            String path = colon >= 0 ? id.substring(colon + 1) : id;
            if (path.equals(wanted)
                || path.startsWith(wanted + "/")
                || path.endsWith("/" + wanted)
                || path.contains("/" + wanted + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any of the families matches, checked in argument order.
     */
    private static boolean tagAnyFamily(Set<String> tags, String... families) {
        for (String family : families) {
            if (tagFamily(tags, family)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first walk over the class, its superclasses and its interfaces. A name matches the
     * simple name, or the end of the full name after '.' or '$'. seen stops an interface reached
     * by two paths from being checked twice.
     */
    private static boolean runtimeType(Object object, String... names) {
        if (object == null) {
            return false;
        }
        Set<Class<?>> seen = new HashSet<>();
        ArrayDeque<Class<?>> queue = new ArrayDeque<>();
        queue.add(object.getClass());
        while (!queue.isEmpty()) {
            Class<?> type = queue.removeFirst();
            if (type == null || !seen.add(type)) {
                continue;
            }
            String simple = FabricRuntime.simpleName(type);
            String full = FabricRuntime.className(type);
            for (String name : names) {
                if (name.equals(simple) || full.endsWith("." + name) || full.endsWith("$" + name)) {
                    return true;
                }
            }
            Class<?> superclass = type.getSuperclass();
            if (superclass != null) {
                queue.addLast(superclass);
            }
            try {
                for (Class<?> iface : type.getInterfaces()) {
                    if (iface != null) {
                        queue.addLast(iface);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Only block items yield a block. The named getter is tried first, then any no-argument method
     * whose return type name is Block or ends in .Block, taking the first non-null result.
     */
    private static Object extractRuntimeBlock(Object item) {
        if (item == null || !runtimeType(item, "BlockItem")) {
            return null;
        }
        try {
            Method method = findNamedCount(item.getClass(), 0, "getBlock", FabricRuntime.name("m_40614_"));
            if (method != null) {
                method.setAccessible(true);
                Object block = method.invoke(item);
                if (block != null) {
                    return block;
                }
            }
        } catch (Throwable ignored) {
            // Obfuscated fallback below.
        }
        for (Method method : allMethods(item.getClass())) {
            try {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String returnType = FabricRuntime.className(method.getReturnType());
                if (!returnType.equals("net.minecraft.world.level.block.Block")
                    && !returnType.endsWith(".Block")) {
                    continue;
                }
                method.setAccessible(true);
                Object block = method.invoke(item);
                if (block != null) {
                    return block;
                }
            } catch (Throwable ignored) {
                // Try the next Block-returning method.
            }
        }
        return null;
    }

    /**
     * Uses the stack's boolean edibility method when present. Otherwise the first no-argument item
     * method returning a FoodProperties type decides: food means a non-null result. The loop
     * returns on that first method even when its result is null.
     */
    private static boolean isFoodItem(Object stack) {
        if (stack == null || isStackEmpty(stack)) {
            return false;
        }
        try {
            Method method = findNamedCount(stack.getClass(), 0, "isEdible", FabricRuntime.name("m_41777_"));
            if (method != null) {
                method.setAccessible(true);
                Object value = method.invoke(stack);
                if (value instanceof Boolean edible) {
                    return edible;
                }
            }
        } catch (Throwable ignored) {
            // Use FoodProperties below when isEdible is unavailable.
        }
        Object item = stackItem(stack);
        if (item == null) {
            return false;
        }
        try {
            for (Method method : allMethods(item.getClass())) {
                if (method.getParameterCount() == 0
                    && FabricRuntime.className(method.getReturnType()).contains("FoodProperties")) {
                    method.setAccessible(true);
                    return method.invoke(item) != null;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Splits the 25 category indices, 0 to 24, into 1 to 25 groups so that every index lands in
     * exactly one group. Up to 4 groups use fixed merges of the five base lists. From 5 groups up,
     * the largest list with more than one entry is halved repeatedly, and the first half takes the
     * extra element.
     */
    private static List<List<Integer>> groupsFor(int wanted) {
        int groupCount = Math.max(1, Math.min(25, wanted));
        List<Integer> rawAndConstruction = new ArrayList<>(Arrays.asList(
            0, 1, 2, 3, 4, 17, 18));
        List<Integer> ores = new ArrayList<>(Arrays.asList(5, 6, 7, 8, 15, 16));
        List<Integer> tools = new ArrayList<>(Arrays.asList(9, 10, 11, 12));
        List<Integer> foodAndExtras = new ArrayList<>(Arrays.asList(13, 14));
        List<Integer> magic = new ArrayList<>(Arrays.asList(19, 20, 21, 22, 23, 24));
        if (groupCount == 1) {
            List<Integer> all = new ArrayList<>();
            for (int index = 0; index < 25; index++) {
                all.add(index);
            }
            return new ArrayList<>(List.of(all));
        }
        if (groupCount == 2) {
            List<Integer> first = new ArrayList<>();
            first.addAll(rawAndConstruction); first.addAll(ores);
            List<Integer> second = new ArrayList<>();
            second.addAll(tools); second.addAll(foodAndExtras); second.addAll(magic);
            return new ArrayList<>(Arrays.asList(first, second));
        }
        if (groupCount == 3) {
            List<Integer> second = new ArrayList<>();
            second.addAll(ores); second.addAll(foodAndExtras);
            List<Integer> third = new ArrayList<>();
            third.addAll(tools); third.addAll(magic);
            return new ArrayList<>(Arrays.asList(rawAndConstruction, second, third));
        }
        if (groupCount == 4) {
            List<Integer> second = new ArrayList<>();
            second.addAll(ores); second.addAll(foodAndExtras);
            return new ArrayList<>(Arrays.asList(rawAndConstruction, second, tools, magic));
        }
        List<List<Integer>> result = new ArrayList<>();
        result.add(rawAndConstruction);
        result.add(ores);
        result.add(tools);
        result.add(foodAndExtras);
        result.add(magic);
        while (result.size() < groupCount) {
            int largestIndex = -1;
            int largestSize = 1;
            for (int index = 0; index < result.size(); index++) {
                if (result.get(index).size() > largestSize) {
                    largestSize = result.get(index).size();
                    largestIndex = index;
                }
            }
            if (largestIndex < 0) {
                break;
            }
            List<Integer> large = result.remove(largestIndex);
            // Example for 6 groups: rawAndConstruction has 7 entries, the most, so split = (7 + 1)
            // / 2 = 4 gives [0, 1, 2, 3] and [4, 17, 18] in its place. For 7 groups, the first
            // 6-entry list, ores, becomes [5, 6, 7] and [8, 15, 16].
            int split = (large.size() + 1) / 2;
            result.add(largestIndex, new ArrayList<>(large.subList(split, large.size())));
            result.add(largestIndex, new ArrayList<>(large.subList(0, split)));
        }
        return result;
    }

    /**
     * Index of the first group containing the category, or -1.
     */
    private static int groupForCategory(int category, List<List<Integer>> groups) {
        for (int index = 0; index < groups.size(); index++) {
            if (groups.get(index).contains(category)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The golem's held stack, or null when the method is missing or fails.
     */
    private static Object mainHand(Object golem) {
        try {
            Method method = findNamedCount(golem.getClass(), 0, "getMainHandItem", FabricRuntime.name("m_21205_"));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(golem);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls the first one-argument method with this logical name; returns null when it is missing
     * or fails.
     */
    private static Object invokeNamedOneArg(Object owner, Object arg, String logical) {
        try {
            Method method = findByName(owner.getClass(), logical, 1);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(owner, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any failure to ask counts as not locked, so the container stays a candidate.
     */
    private static boolean isLocked(Object behavior, Object target) {
        try {
            Method method = findByName(behavior.getClass(), "isContainerLocked", 1);
            if (method == null) {
                return false;
            }
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(behavior, target));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Collects every block entity in loaded chunks around the golem's block position, found
     * through ChunkPos.rangeClosed and the chunk source's getChunkNow. Any failure returns an
     * empty list.
     */
    private static List<?> loadedBlockEntities(Object behavior, Object level, Object golem) {
        try {
            int horizontal = SorterConfig.DEFAULT_HORIZONTAL;
            Method method = findByName(behavior.getClass(), "getHorizontalSearchDistance", 1);
            if (method != null) {
                method.setAccessible(true);
                horizontal = ((Number) method.invoke(behavior, golem)).intValue();
            }
            // The distance used is SorterConfig.horizontal(), floored at 0 and turned into a chunk
            // radius. Example: 32 blocks gives 32 / 16 + 1 = 3 chunks, a 7 by 7 square of chunk
            // positions; 0 still gives radius 1.
            horizontal = Math.max(0, SorterConfig.horizontal());
            int radius = Math.floorDiv(horizontal, 16) + 1;
            Object origin = null;
            Method getPosition = findNamedCount(golem.getClass(), 0, "blockPosition", FabricRuntime.name("m_20183_"));
            if (getPosition != null) {
                getPosition.setAccessible(true);
                origin = getPosition.invoke(golem);
            }
            if (origin == null) {
                return Collections.emptyList();
            }

            Class<?> chunkPosClass = FabricRuntime.loadClass(
                "net.minecraft.world.level.ChunkPos", false, level.getClass().getClassLoader());
            Constructor<?> constructor = null;
            // Prefers a one-argument constructor that accepts the origin's type, then falls back
            // to any one-argument constructor.
            for (Constructor<?> candidate : chunkPosClass.getDeclaredConstructors()) {
                if (candidate.getParameterCount() == 1
                    && candidate.getParameterTypes()[0].isAssignableFrom(origin.getClass())) {
                    constructor = candidate;
                    break;
                }
            }
            if (constructor == null) {
                for (Constructor<?> candidate : chunkPosClass.getDeclaredConstructors()) {
                    if (candidate.getParameterCount() == 1) {
                        constructor = candidate;
                        break;
                    }
                }
            }
            if (constructor == null) {
                return Collections.emptyList();
            }
            constructor.setAccessible(true);
            Object chunkPos = constructor.newInstance(origin);

            Method rangeClosed = findNamedCount(chunkPosClass, 2,
                "rangeClosed", FabricRuntime.name("m_45596_"));
            if (rangeClosed == null) {
                return Collections.emptyList();
            }
            rangeClosed.setAccessible(true);
            Object streamValue = rangeClosed.invoke(null, chunkPos, radius);
            if (!(streamValue instanceof Stream<?> stream)) {
                return Collections.emptyList();
            }
            // The stream is drained into a list before any chunk is read.
            List<?> chunks = stream.toList();

            Method getChunkSource = findNamedCount(level.getClass(), 0,
                "getChunkSource", FabricRuntime.name("m_7726_"));
            if (getChunkSource == null) {
                return Collections.emptyList();
            }
            getChunkSource.setAccessible(true);
            Object chunkSource = getChunkSource.invoke(level);
            Method getChunk = findNamedCount(chunkSource.getClass(), 2,
                "getChunkNow", FabricRuntime.name("m_7131_"));
            if (getChunk == null) {
                return Collections.emptyList();
            }
            getChunk.setAccessible(true);

            List<Object> result = new ArrayList<>();
            for (Object chunkPosition : chunks) {
                Integer x = intField(chunkPosition, "x", FabricRuntime.name("f_45578_"));
                Integer z = intField(chunkPosition, "z", FabricRuntime.name("f_45579_"));
                if (x == null || z == null) {
                    continue;
                }
                // Chunks that come back null are skipped rather than requested again.
                Object chunk = getChunk.invoke(chunkSource, x, z);
                if (chunk == null) {
                    continue;
                }
                Method getEntities = findNamedCount(chunk.getClass(), 0,
                    "getBlockEntities", FabricRuntime.name("m_62954_"));
                if (getEntities == null) {
                    continue;
                }
                getEntities.setAccessible(true);
                Object value = getEntities.invoke(chunk);
                // Only the map values, the block entities, are kept.
                if (value instanceof Map<?, ?> map) {
                    result.addAll(map.values());
                }
            }
            return result;
        } catch (Throwable t) {
            debug("SCAN-ERROR " + FabricRuntime.simpleName(t.getClass()) + ": " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * For each name, tries the public field and then the declared one; returns null when none can
     * be read as a number.
     */
    private static Integer intField(Object owner, String... names) {
        for (String name : names) {
            try {
                Field field = owner.getClass().getField(name);
                field.setAccessible(true);
                return ((Number) field.get(owner)).intValue();
            } catch (Throwable ignored) {
            }
            try {
                Field field = owner.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return ((Number) field.get(owner)).intValue();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Builds the transport behaviour's target object through its static two-argument
     * tryCreatePossibleTarget factory. A factory whose parameters accept both arguments is used at
     * once. Otherwise the last factory whose first parameter type name ends in BlockEntity is
     * tried. A null result means the block entity is not a usable target.
     */
    private static Object createTarget(Object blockEntity, Object level) {
        if (blockEntity == null || level == null) {
            return null;
        }
        try {
            Class<?> targetClass = FabricRuntime.loadClass(
                "com.github.smallinger.copperagebackport.entity.ai.behavior."
                    + "TransportItemsBetweenContainers$TransportItemTarget",
                false,
                blockEntity.getClass().getClassLoader()
            );
            Method fallback = null;
            for (Method method : targetClass.getDeclaredMethods()) {
                if (!FabricRuntime.methodName(method).equals("tryCreatePossibleTarget")
                    || method.getParameterCount() != 2
                    || !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                if (types[0].isAssignableFrom(blockEntity.getClass())
                    && types[1].isAssignableFrom(level.getClass())) {
                    method.setAccessible(true);
                    return method.invoke(null, blockEntity, level);
                }
                if (FabricRuntime.className(types[0]).endsWith("BlockEntity")) {
                    fallback = method;
                }
            }
            if (fallback == null) {
                return null;
            }
            fallback.setAccessible(true);
            return fallback.invoke(null, blockEntity, level);
        } catch (Throwable t) {
            debug("TARGET-CREATE-ERROR " + FabricRuntime.simpleName(t.getClass()) + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Null when the target has no container() method or the call fails; callers then skip the
     * target.
     */
    private static Object targetContainer(Object target) {
        try {
            Method method = target.getClass().getDeclaredMethod("container");
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object targetPos(Object target) {
        try {
            Method method = target.getClass().getDeclaredMethod("pos");
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Key used for sorting and for telling targets apart: the position's text, or the identity
     * hash in hex when there is no position.
     */
    private static String targetKey(Object target) {
        Object pos = targetPos(target);
        return pos == null ? Integer.toHexString(System.identityHashCode(target)) : String.valueOf(pos);
    }

    /**
     * Lenient: a null area or position, a missing contains method or any error all count as
     * inside. Block coordinates are passed as doubles to the three-argument contains.
     */
    private static boolean inside(Object area, Object pos) {
        if (area == null || pos == null) {
            return true;
        }
        try {
            double x = coordinate(pos, "getX", FabricRuntime.name("m_123341_"));
            double y = coordinate(pos, "getY", FabricRuntime.name("m_123342_"));
            double z = coordinate(pos, "getZ", FabricRuntime.name("m_123343_"));
            Method method = findNamedCount(area.getClass(), 3, "contains", FabricRuntime.name("m_82393_"));
            if (method == null) {
                return true;
            }
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(area, x, y, z));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Throws when no getter is found, so inside() falls back to true.
     */
    private static double coordinate(Object pos, String officialName, String obfuscatedName) throws Exception {
        Method method = findNamed(pos.getClass(), officialName, obfuscatedName);
        if (method == null) {
            throw new NoSuchMethodException();
        }
        method.setAccessible(true);
        return ((Number) method.invoke(pos)).doubleValue();
    }

    /**
     * Searches the class and its superclasses for the named field and returns its value if it is a
     * Predicate; otherwise returns an always-false predicate.
     */
    private static Predicate<Object> predicateField(Object behavior, String fieldName) {
        for (Class<?> type = behavior.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(behavior);
                if (value instanceof Predicate<?> predicate) {
                    @SuppressWarnings("unchecked")
                    Predicate<Object> cast = (Predicate<Object>) predicate;
                    return cast;
                }
            } catch (Throwable ignored) {
            }
        }
        return state -> false;
    }

    /**
     * A throwing or null predicate counts as no match.
     */
    private static boolean safeTest(Predicate<Object> predicate, Object value) {
        try {
            return predicate != null && predicate.test(value);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Object blockState(Object blockEntity) {
        try {
            Method method = findNamed(blockEntity.getClass(), "getBlockState", FabricRuntime.name("m_58900_"));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(blockEntity);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True if some slot is empty and allowed, or holds the same item below its maximum stack size
     * and is allowed. Example: a slot with 64 of the item does not count, while one with 63 does.
     * A null or empty stack is never accepted.
     */
    private static boolean canAccept(Object container, Object stack, Object golem) {
        if (container == null || stack == null || isStackEmpty(stack)) {
            return false;
        }
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object other = containerGet(container, slot);
            if (isStackEmpty(other)) {
                if (canPlace(container, slot, stack)) {
                    return true;
                }
            } else if (sameItem(other, stack)
                && stackCount(other) < maxStack(other)
                && canPlace(container, slot, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lenient: a missing method or a failure counts as allowed.
     */
    private static boolean canPlace(Object container, int slot, Object stack) {
        try {
            Method method = findNamedCount(container.getClass(), 2,
                "canPlaceItem", FabricRuntime.name("m_7013_"));
            if (method == null) {
                return true;
            }
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(container, slot, stack));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns 0 on failure, which makes every loop over the container skip it.
     */
    private static int containerSize(Object container) {
        try {
            Method method = findNamedCount(container.getClass(), 0,
                "getContainerSize", FabricRuntime.name("m_6643_"));
            if (method == null) {
                return 0;
            }
            method.setAccessible(true);
            return ((Number) method.invoke(container)).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Object containerGet(Object container, int slot) {
        try {
            Method method = findNamedCount(container.getClass(), 1,
                "getItem", FabricRuntime.name("m_8020_"));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(container, slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object firstNonEmpty(Object container) {
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (!isStackEmpty(stack)) {
                return stack;
            }
        }
        return null;
    }

    /**
     * Null is empty; a non-null object without a working isEmpty counts as non-empty.
     */
    private static boolean isStackEmpty(Object stack) {
        if (stack == null) {
            return true;
        }
        try {
            Method method = findNamedCount(stack.getClass(), 0,
                "isEmpty", FabricRuntime.name("m_41619_"));
            if (method == null) {
                return false;
            }
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Defaults to 1 when the count cannot be read, so unknown stacks still weigh something in
     * votes.
     */
    private static int stackCount(Object stack) {
        try {
            Method method = findNamedCount(stack.getClass(), 0,
                "getCount", FabricRuntime.name("m_41613_"));
            if (method == null) {
                return 1;
            }
            method.setAccessible(true);
            return ((Number) method.invoke(stack)).intValue();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Defaults to 64 when the maximum cannot be read.
     */
    private static int maxStack(Object stack) {
        try {
            Method method = findNamedCount(stack.getClass(), 0,
                "getMaxStackSize", FabricRuntime.name("m_41741_"));
            if (method == null) {
                return 64;
            }
            method.setAccessible(true);
            return ((Number) method.invoke(stack)).intValue();
        } catch (Throwable ignored) {
            return 64;
        }
    }

    private static boolean sameItem(Object a, Object b) {
        // Compares the item together with its tag data.
        return RoutingV2.sameItemSameTags(a, b);
    }

    private static Object stackItem(Object stack) {
        if (stack == null) {
            return null;
        }
        try {
            Method method = findNamedCount(stack.getClass(), 0,
                "getItem", FabricRuntime.name("m_41720_"));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String namespaceOf(Object stack) {
        return FabricEntry.namespace(stack);
    }

    /**
     * Chooses among one-argument getKey methods that accept the item and return Object or a
     * ResourceLocation. It prefers a typed parameter over Object and a ResourceLocation return
     * over Object.
     */
    private static Object registryKeyFor(Object registry, Object item) {
        if (registry == null || item == null) {
            return null;
        }
        Method chosen = null;
        for (Method method : allMethods(registry.getClass())) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            String name = FabricRuntime.methodName(method);
            if (!name.equals("getKey") && !name.equals(FabricRuntime.name("m_7981_"))) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            if (parameter != Object.class
                && !parameter.isAssignableFrom(item.getClass()) && !parameter.isInstance(item)) {
                continue;
            }
            String returnType = FabricRuntime.className(method.getReturnType());
            if (!(returnType.equals("java.lang.Object")
                || returnType.endsWith("ResourceLocation"))) {
                continue;
            }
            if (chosen == null
                || (chosen.getParameterTypes()[0] == Object.class && parameter != Object.class)
                || (!FabricRuntime.className(chosen.getReturnType()).endsWith("ResourceLocation")
                    && returnType.endsWith("ResourceLocation"))) {
                chosen = method;
            }
        }
        if (chosen == null) {
            return null;
        }
        try {
            chosen.setAccessible(true);
            return chosen.invoke(registry, item);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses getNamespace when it returns non-blank text; otherwise takes the text before the first
     * ':'. Example: examplemod:gear gives examplemod, while text with no ':' or starting with one
     * gives null.
     */
    private static String namespaceFromId(Object id) {
        if (id == null) {
            return null;
        }
        try {
            Method method = findNamedCount(id.getClass(), 0,
                "getNamespace", FabricRuntime.name("m_135827_"));
            if (method != null) {
                method.setAccessible(true);
                Object namespace = method.invoke(id);
                if (namespace != null && !String.valueOf(namespace).isBlank()) {
                    return String.valueOf(namespace).toLowerCase(Locale.ROOT);
                }
            }
        } catch (Throwable ignored) {
        }
        String text = String.valueOf(id);
        int separator = text.indexOf(':');
        return separator > 0 ? text.substring(0, separator).toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Out-of-range values become NORMAL before being stored in both MODES and persistent data.
     */
    private static void setMode(Object golem, int mode) {
        int clamped = clamp(mode);
        MODES.put(golem, clamped);
        writePersistentMode(golem, clamped);
    }

    private static int clamp(int mode) {
        return mode < NORMAL || mode > MOD ? NORMAL : mode;
    }

    private static String entityKey(Object golem) {
        return Integer.toHexString(System.identityHashCode(golem));
    }

    /**
     * Reverses the mode + 1 encoding: stored values 1 to 4 become 0 to 3, and anything else,
     * including 0, gives null.
     */
    private static Integer readPersistentMode(Object golem) {
        try {
            Object data = persistentData(golem);
            if (data == null) {
                return null;
            }
            Method method = findNamedCount(data.getClass(), 1,
                "getInt", FabricRuntime.name("m_128451_"));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            int value = ((Number) method.invoke(data, MODE_KEY)).intValue();
            return value >= 1 && value <= 4 ? value - 1 : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes mode + 1 under MODE_KEY; does nothing when the entity has no persistent data.
     */
    private static void writePersistentMode(Object golem, int mode) {
        try {
            Object data = persistentData(golem);
            if (data == null) {
                return;
            }
            Method method = findNamedCount(data.getClass(), 2,
                "putInt", FabricRuntime.name("m_128405_"));
            if (method != null) {
                method.setAccessible(true);
                method.invoke(data, MODE_KEY, mode + 1);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null when the entity has no getPersistentData method or the call fails.
     */
    private static Object persistentData(Object entity) {
        try {
            Method method = findNamed(entity.getClass(), "getPersistentData");
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches the listed entity class by full name, or any class whose name ends in
     * .CopperGolemEntity.
     */
    private static boolean isCopperGolem(Object entity) {
        String className = FabricRuntime.className(entity.getClass());
        return className.equals("com.github.smallinger.copperagebackport.entity.CopperGolemEntity")
            || className.endsWith(".CopperGolemEntity");
    }

    private static boolean isShiftDown(Object player) {
        try {
            Method method = findNamed(player.getClass(), "isShiftKeyDown", FabricRuntime.name("m_6144_"));
            if (method == null) {
                return false;
            }
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(player));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Server side is decided from the class name alone.
     */
    private static boolean isServerPlayer(Object player) {
        return player != null && FabricRuntime.className(player.getClass()).contains("ServerPlayer");
    }

    /**
     * Throws NoSuchMethodException when the zero-argument method is absent; the event handler's
     * catch turns that into a return with no effect.
     */
    private static Object invoke0(Object target, String method) throws Exception {
        Method resolved = findNamed(target.getClass(), method);
        if (resolved == null) {
            throw new NoSuchMethodException(method);
        }
        resolved.setAccessible(true);
        return resolved.invoke(target);
    }

    private static void setCanceled(Object event, boolean value) {
        try {
            Method method = findNamedCount(event.getClass(), 1, "setCanceled");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(event, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up InteractionResult.SUCCESS by enum name and sets it on the event if the event has
     * setCancellationResult.
     */
    private static void setCancellationSuccess(Object event) {
        try {
            Class<?> resultClass = FabricRuntime.loadClass(
                "net.minecraft.world.InteractionResult", false, event.getClass().getClassLoader());
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object result = Enum.valueOf((Class) resultClass, "SUCCESS");
            Method method = findNamedCount(event.getClass(), 1, "setCancellationResult");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(event, result);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a literal text component and shows it through displayClientMessage with true, which
     * places it on the action bar. Any failure drops the message.
     */
    private static void sendActionbar(Object player, String message) {
        try {
            Class<?> componentClass = FabricRuntime.loadClass(
                "net.minecraft.network.chat.Component", false, player.getClass().getClassLoader());
            Method literal = findNamedCount(componentClass, 1, "literal", FabricRuntime.name("m_237113_"));
            if (literal == null) {
                return;
            }
            literal.setAccessible(true);
            Object component = literal.invoke(null, message);
            Method display = findNamedCount(player.getClass(), 2,
                "displayClientMessage", FabricRuntime.name("m_5661_"));
            if (display != null) {
                display.setAccessible(true);
                display.invoke(player, component, true);
            }
        } catch (Throwable ignored) {
        }
    }

    private interface MethodTest {
        boolean test(Method method);
    }

    /**
     * Returns the first method, in allMethods order, with the given logical name and parameter
     * count.
     */
    private static Method findByName(Class<?> type, String logicalName, int parameterCount) {
        for (Method method : allMethods(type)) {
            if (FabricRuntime.methodName(method).equals(logicalName)
                && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Tries names in order, each against all methods, so an earlier name wins even over a later
     * name found earlier in the list. Only zero-argument methods count.
     */
    private static Method findNamed(Class<?> type, String... names) {
        for (String name : names) {
            for (Method method : allMethods(type)) {
                if (FabricRuntime.methodName(method).equals(name)
                    && method.getParameterCount() == 0) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Same name priority as findNamed, but for a given parameter count.
     */
    private static Method findNamedCount(Class<?> type, int parameterCount, String... names) {
        for (String name : names) {
            for (Method method : allMethods(type)) {
                if (FabricRuntime.methodName(method).equals(name)
                    && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Declared methods of the class and of each superclass, subclass first, followed by the public
     * methods including inherited interface ones. The same method can therefore appear twice.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> result = new ArrayList<>();
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                result.addAll(Arrays.asList(cursor.getDeclaredMethods()));
            } catch (Throwable ignored) {
            }
        }
        try {
            result.addAll(Arrays.asList(type.getMethods()));
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Pairs a target with its container and its sort key, so each container is resolved once per
     * scan.
     */
    private static final class TargetRef {
        final Object target;
        final Object container;
        final String key;

        TargetRef(Object target, Object container, String key) {
            this.target = target;
            this.container = container;
            this.key = key;
        }
    }

    private static String stackDesc(Object stack) {
        if (stack == null) {
            return "null";
        }
        return String.valueOf(stack);
    }

    /**
     * Text list of keys for log messages; [] when the list is null or empty.
     */
    private static String refKeys(List<TargetRef> refs) {
        if (refs == null || refs.isEmpty()) {
            return "[]";
        }
        List<String> keys = new ArrayList<>();
        for (TargetRef ref : refs) {
            keys.add(ref.key);
        }
        return keys.toString();
    }

    private static void debug(String message) {
    }

    /**
     * A slot number paired with a destination.
     */
    public static final class Move {
        public final int slot;
        public final TargetRef destination;

        Move(int slot, TargetRef destination) {
            this.slot = slot;
            this.destination = destination;
        }
    }
}

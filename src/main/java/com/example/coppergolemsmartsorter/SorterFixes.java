/*
 * Coordinates item-carrying mobs in the smart sorter modes. `choose` picks the next target,
 * `pickup` moves a planned slot into the mob's main hand, `smartDeposit` empties the hand into a
 * container, and `idleCooldown` with `holdIdle` park a mob that has nothing to move. All game
 * access goes through reflection (`invoke`, `call`, `find`) using a readable name plus a name from
 * FabricRuntime.name. Static maps keyed by mob hold the active Trip, cached path checks, idle
 * state and cached block entity lists, and a Network per group of overlapping container keys
 * carries the RebalanceRouter.State whose golemPlans track the trips. Most failures are caught and
 * passed to the rate-limited `warn`.
 */
package com.example.coppergolemsmartsorter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class SorterFixes {
    /**
     * Networks known for each level object; network() adds to this list and merges overlapping
     * entries within it.
     */
    private static final Map<Object, List<Network>> WORLDS = new WeakIdentityMap<>();
    /**
     * The mob's current trip. Each entry is kept in step with a golemPlans entry in the trip's
     * network state: choose adds the plan, release and expire remove it.
     */
    private static final Map<Object, Trip> TRIPS = new WeakIdentityMap<>();
    /**
     * Container of the input a mob was sent to idle at. pickup compares it by identity with the
     * container it is handed, to tell an idle visit from a planned pickup.
     */
    private static final Map<Object, WeakReference<Object>> IDLE_INPUTS = new WeakIdentityMap<>();
    /**
     * Only the presence of a key matters: holdIdle checks containsKey, and the value is always
     * true.
     */
    private static final Map<Object, Boolean> IDLE_PAUSES = new WeakIdentityMap<>();
    /**
     * Per mob, reachability results by target key, with expiries in world-time milliseconds from
     * worldTime.
     */
    private static final Map<Object, Map<String, PathResult>> PATHS = new WeakIdentityMap<>();
    /**
     * Failure message mapped to the wall-clock time until which repeats of it are not logged.
     */
    private static final Map<String, Long> WARNINGS = new HashMap<>();
    /**
     * Lookup cache used only by call(); invoke() and find() scan the class again on every use.
     */
    private static final Map<String, Method> METHODS = new HashMap<>();
    private static final Map<Object, Loaded> LOADED = new WeakIdentityMap<>();

    /**
     * Expiry is in world-time milliseconds. Entries are weak references, so a cached block entity
     * can be collected, and collected ones are skipped on read.
     */
    record Loaded(long expiry, List<WeakReference<Object>> entries) {
    }

    // Game time in milliseconds (50 ms per tick); falls back to the wall clock.
    static long worldTime(Object level) {
        try {
            // Ticks times 50: tick 1200 gives 60000 ms. Any exception, including a missing method
            // or a null level, returns System.currentTimeMillis instead.
            return ((Number) invoke(level, new String[]{"getGameTime", FabricRuntime.name("m_46467_")})).longValue() * 50L;
        } catch (Exception ignored) {
            return System.currentTimeMillis();
        }
    }

    public static List<?> candidates(Object behavior, Object level, Object mob) {
        // Nothing is looked up here; the first get or size call triggers loaded().
        return new LazyCandidates(behavior, level, mob);
    }

    // Defers the block entity lookup until the list is first read.
    static final class LazyCandidates extends AbstractList<Object> {
        final Object behavior;
        final Object level;
        final Object mob;
        /**
         * Null until first access. After that it stays fixed for the life of this list, even when
         * the LOADED entry expires.
         */
        List<?> entries;

        LazyCandidates(Object behavior, Object level, Object mob) {
            this.behavior = behavior;
            this.level = level;
            this.mob = mob;
        }

        List<?> entries() {
            if (entries == null) entries = loaded(behavior, level, mob);
            return entries;
        }

        @Override
        public Object get(int index) {
            return entries().get(index);
        }

        @Override
        public int size() {
            return entries().size();
        }
    }

    // Per-mob cache of the loaded block entities, held weakly.
    public static synchronized List<?> loaded(Object behavior, Object level, Object mob) {
        // The cache lives 500 ms of world time, which is ten ticks.
        long now = worldTime(level);
        Loaded cached = LOADED.get(mob);
        // A hit builds a new list of the still-live entries, so it can be shorter than the list
        // first returned.
        if (cached != null && cached.expiry > now) {
            List<Object> result = new ArrayList<>();
            for (WeakReference<Object> entry : cached.entries) {
                Object value = entry.get();
                if (value != null) result.add(value);
            }
            return result;
        }
        try {
            // The uncached lookup runs on the behavior with level and mob. The caller gets that
            // list itself, while only weak references go into the cache.
            List<?> fresh = (List<?>) invoke(behavior, new String[]{"coppergolemsmartsorter$uncachedLoadedBlockEntities"}, level, mob);
            List<WeakReference<Object>> refs = new ArrayList<>();
            for (Object entry : fresh) refs.add(new WeakReference<>(entry));
            // With now = 60000 the entry expires at 60500 and serves reads up to 60499, because
            // the check is strictly greater.
            LOADED.put(mob, new Loaded(now + 500L, refs));
            return fresh;
        } catch (Exception failure) {
            // Nothing is cached on failure, so the next call tries the lookup again.
            warn(failure);
            return List.of();
        }
    }

    /**
     * A group of containers recognised by their keys, with the router state and routing index
     * shared by every mob whose targets overlap these keys.
     */
    static final class Network {
        final WeakReference<Object> world;
        final Set<String> keys = new HashSet<>();
        final RebalanceRouter.State state;
        /**
         * Used by AdaptiveRouting; choose reads its smartOrder to rank storage containers.
         */
        final AdaptiveRouting.Index index = new AdaptiveRouting.Index();
        /**
         * Set by choose after each planned trip to whether the source was an input. When true, the
         * next scan tries storage before inputs.
         */
        boolean cleanStorageNext;
        /**
         * Merged as a union of sets when network() absorbs another network.
         */
        final Map<String, LinkedHashSet<String>> homes = new HashMap<>();

        Network(Object level) throws Exception {
            this.world = new WeakReference<>(level);
            // The no-argument constructor is fetched reflectively and made accessible so it can be
            // used whatever its visibility.
            Constructor<RebalanceRouter.State> constructor = RebalanceRouter.State.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            state = constructor.newInstance();
        }
    }

    /**
     * One mob's planned move. Before pickup, picked is false and source and slot name the stack.
     * Afterwards picked is true and amount is what the mob carries. World objects are held weakly
     * and re-resolved through tripRef and resolveDestination.
     */
    static final class Trip {
        Network network;
        final int mode, slot;
        final String source, fingerprint;
        String destination;
        int amount;
        long expiry;
        boolean picked;
        WeakReference<Object> sourceTarget, destinationTarget, sourceBlockEntity, destinationBlockEntity, sourceContainer, destinationContainer;
        final WeakReference<Object> world;

        Trip(Network network, int mode, RebalanceRouter.Ref source, RebalanceRouter.Ref destination, int slot, Object stack, Object level) {
            this.network = network;
            this.mode = mode;
            // Source is null for trips begun while the mob already carries items; choose then
            // passes slot -1.
            this.source = source == null ? null : source.key;
            this.destination = destination.key;
            this.slot = slot;
            this.fingerprint = RoutingV2.stackFingerprint(stack);
            this.sourceContainer = new WeakReference<>(source == null ? null : source.container);
            this.sourceTarget = new WeakReference<>(source == null ? null : source.target);
            Object sourceBlockEntity = null;
            try {
                // If the lookup fails, sourceBlockEntity stays null and tripRef falls back to the
                // stored target.
                sourceBlockEntity = source == null
                        ? null
                        : invoke(source.target, new String[]{"blockEntity"});
            } catch (Exception ignored) {
            }
            this.sourceBlockEntity = new WeakReference<>(sourceBlockEntity);
            this.world = new WeakReference<>(level);
            // Sets the destination key, target, container and block entity in one place.
            updateDestination(this, destination);
            // With a limit of 16 and a stack of 40, amount starts at 16; choose may lower it
            // further to the free room.
            amount = Math.min(limit(), safeCount(stack));
            // Wall-clock deadline; expire() drops trips still unpicked after 60 seconds.
            expiry = System.currentTimeMillis() + 60_000L;
        }
    }

    record PathResult(long expiry, boolean reachable) {
    }

    /**
     * Static methods only, since the receiver is null. Matching is by name and argument count
     * alone, e.g. key "...RoutingV2#isEmpty/1", so among overloads of equal arity whichever find
     * meets first is cached.
     */
    static Object call(Class<?> type, String method, Object... args) throws Exception {
        String key = FabricRuntime.className(type) + "#" + method + "/" + args.length;
        Method invoked = METHODS.get(key);
        if (invoked == null) {
            invoked = find(type, new String[]{method}, args.length);
            if (invoked == null) throw new NoSuchMethodException(key);
            METHODS.put(key, invoked);
        }
        return invoked.invoke(null, args);
    }

    /**
     * Walks declared methods, private ones included, from type up through its superclasses and
     * returns the first whose mapped name and parameter count match; null when none does.
     */
    static Method find(Class<?> type, String[] names, int parameters) {
        for (Class<?> scan = type; scan != null; scan = scan.getSuperclass()) {
            for (Method method : scan.getDeclaredMethods()) {
                if (method.getParameterCount() == parameters
                        && Arrays.asList(names).contains(FabricRuntime.methodName(method))) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        // getMethods also lists public methods inherited from interfaces, which the superclass
        // walk above does not visit.
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == parameters && Arrays.asList(names).contains(FabricRuntime.methodName(method))) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    // Calls the first method with a matching name whose parameters accept the arguments; primitives match their boxed types.
    static Object invoke(Object target, String[] names, Object... args) throws Exception {
        // Scans the runtime class and its superclasses, but not interfaces. The first method whose
        // name, count and argument types fit is invoked; a null argument is accepted for any
        // parameter at this stage.
        for (Class<?> scan = target.getClass(); scan != null; scan = scan.getSuperclass()) {
            for (Method method : scan.getDeclaredMethods()) {
                if (method.getParameterCount() != args.length || !Arrays.asList(names).contains(FabricRuntime.methodName(method))) continue;
                boolean applicable = true;
                Class<?>[] parameters = method.getParameterTypes();
                for (int index = 0; index < args.length; index++) {
                    // Only int, double, boolean, float and long are boxed. For other primitives
                    // isInstance is always false, so such a method is chosen only when that
                    // argument is null.
                    Class<?> parameter = parameters[index].isPrimitive()
                            ? (parameters[index] == int.class ? Integer.class
                            : parameters[index] == double.class ? Double.class
                            : parameters[index] == boolean.class ? Boolean.class
                            : parameters[index] == float.class ? Float.class
                            : parameters[index] == long.class ? Long.class
                            : parameters[index])
                            : parameters[index];
                    if (args[index] != null && !parameter.isInstance(args[index])) {
                        applicable = false;
                        break;
                    }
                }
                if (!applicable) continue;
                method.setAccessible(true);
                // Exceptions thrown by the called method arrive wrapped in
                // InvocationTargetException and propagate to the caller.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    static Object manager(String method, Object... args) throws Exception {
        return call(SorterModeManager.class, method, args);
    }

    static Object routing(String method, Object... args) throws Exception {
        return call(RoutingV2.class, method, args);
    }

    static boolean empty(Object stack) throws Exception {
        // A null stack counts as empty without a reflective call.
        return stack == null || (boolean) routing("isEmpty", stack);
    }

    static int size(Object container) throws Exception {
        return ((Number) routing("containerSize", container)).intValue();
    }

    static Object get(Object container, int slot) throws Exception {
        return routing("containerGet", container, slot);
    }

    static int count(Object stack) throws Exception {
        return ((Number) routing("stackCount", stack)).intValue();
    }

    static long exact(Object stack, Object candidate) throws Exception {
        return ((Number) routing("exactCount", stack, candidate)).longValue();
    }

    static Object group(int mode, Object stack) throws Exception {
        return call(StableHomeRouter.class, "groupKey", mode, stack);
    }

    static String groupId(int mode, Object stack) throws Exception {
        // Mode 2 and a group key "x" give "2:x".
        return mode + ":" + group(mode, stack);
    }

    /**
     * Sums the room for stack over the slots that accept it. maxStack is the smaller of the
     * stack's and the container's limits. With 64, and slots holding nothing, 40 of the same item
     * and 10 of another, the result is 64 + 24 + 0 = 88.
     */
    static long capacity(Object container, Object stack) throws Exception {
        long result = 0L;
        int maxStack = ((Number) routing("stackMax", stack)).intValue();
        Method getMax = find(container.getClass(), new String[]{"getMaxStackSize", FabricRuntime.name("m_6893_")}, 0);
        if (getMax != null) maxStack = Math.min(maxStack, ((Number) getMax.invoke(container)).intValue());
        // size(container) is read again on every iteration.
        for (int slot = 0; slot < size(container); slot++) {
            if (!(boolean) routing("canPlace", container, slot, stack)) continue;
            Object existing = get(container, slot);
            if (empty(existing)) result += maxStack;
            else if (RoutingV2.sameItemSameTags(existing, stack)) result += Math.max(0, maxStack - count(existing));
        }
        return result;
    }

    // Finds the network sharing any of the given keys and merges every other overlapping network into it.
    static Network network(Object level, List<RebalanceRouter.Ref> refs) throws Exception {
        List<Network> networks = WORLDS.computeIfAbsent(level, ignored -> new ArrayList<>());
        Set<String> incoming = new HashSet<>();
        for (RebalanceRouter.Ref r : refs) incoming.add(r.key);
        Network result = null;
        for (Network entry : networks) {
            if (!Collections.disjoint(entry.keys, incoming)) {
                result = entry;
                break;
            }
        }
        if (result == null) {
            // No overlap at all starts a new network with fresh router state.
            result = new Network(level);
            networks.add(result);
        }
        Iterator<Network> iterator = networks.iterator();
        while (iterator.hasNext()) {
            Network entry = iterator.next();
            if (entry == result || Collections.disjoint(entry.keys, incoming)) continue;
            result.keys.addAll(entry.keys);
            for (Map.Entry<String, LinkedHashSet<String>> home : entry.homes.entrySet()) {
                result.homes.computeIfAbsent(home.getKey(), ignored -> new LinkedHashSet<>()).addAll(home.getValue());
            }
            // Trips pointing at the absorbed network are moved, so release and expire later remove
            // their plans from the surviving state.
            for (Map.Entry<Object, Trip> trip : TRIPS.entrySet()) {
                if (trip.getValue().network != entry) continue;
                trip.getValue().network = result;
                // Only plans of mobs that have a trip carry over; any other plans in the absorbed
                // state are dropped by the clear below.
                RebalanceRouter.Plan plan = entry.state.golemPlans.get(trip.getKey());
                if (plan != null) result.state.golemPlans.put(trip.getKey(), plan);
            }
            entry.state.golemPlans.clear();
            iterator.remove();
        }
        // Adding the incoming keys lets later calls with any one of them find this network.
        result.keys.addAll(incoming);
        return result;
    }

    public static RebalanceRouter.State stateFor(Object level, List<RebalanceRouter.Ref> refs) {
        try {
            // The lookup can create or merge networks as a side effect; checked failures are
            // rethrown as IllegalStateException.
            return network(level, refs).state;
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Drops unpicked trips past their wall-clock expiry and any trip whose mob's mode no longer
     * equals the trip's mode; picked trips never expire by time here.
     */
    static void expire() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Object, Trip>> iterator = TRIPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Trip> entry = iterator.next();
            Trip trip = entry.getValue();
            if ((!trip.picked && trip.expiry < now) || SorterModeManager.getMode(entry.getKey()) != trip.mode) {
                trip.network.state.golemPlans.remove(entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * Removes the mob's trip together with its plan in that trip's network state.
     */
    static void release(Object mob) {
        Trip trip = TRIPS.remove(mob);
        if (trip != null) trip.network.state.golemPlans.remove(mob);
    }

    /**
     * True when another mob in the same network has an unpicked trip on the same source key and
     * slot. Picked trips no longer block the slot, since their items have left it.
     */
    static boolean claimed(Network network, String source, int slot, Object mob) {
        for (Map.Entry<Object, Trip> entry : TRIPS.entrySet()) {
            if (entry.getKey() != mob && entry.getValue().network == network
                    && !entry.getValue().picked && Objects.equals(entry.getValue().source, source)
                    && entry.getValue().slot == slot) return true;
        }
        return false;
    }

    // Free capacity minus what other mobs' trips already reserve for this destination.
    static long available(Network network, RebalanceRouter.Ref destination, Object stack, Object mob) throws Exception {
        long result = capacity(destination.container, stack);
        for (Map.Entry<Object, Trip> entry : TRIPS.entrySet()) {
            Trip trip = entry.getValue();
            if (entry.getKey() == mob || trip.network != network || !trip.destination.equals(destination.key)) continue;
            // Each other trip subtracts at least one, even when its amount is zero. With capacity
            // 30 and other trips of 16 and 0, the result is 30 - 16 - 1 = 13. Picked trips count
            // too, so carried items keep their reservation.
            result -= Math.max(1, trip.amount);
        }
        return Math.max(0L, result);
    }

    static int limit() {
        try {
            return ((Number) call(RebalanceRouter.class, "transportStackLimit")).intValue();
        } catch (Exception ignored) {
            // Fallback limit when the router method cannot be called.
            return 16;
        }
    }

    static int safeCount(Object stack) {
        try {
            return count(stack);
        } catch (Exception ignored) {
            // On failure the count is taken as the limit.
            return limit();
        }
    }

    /**
     * Rebuilds the source or destination Ref of a trip. When the stored block entity is still
     * alive, the target is recreated from it, and null is returned if the level no longer holds
     * that same object at its position. Otherwise the stored target is used. Null also when there
     * is no target or container.
     */
    static RebalanceRouter.Ref tripRef(Trip trip, boolean source, Object level) throws Exception {
        Object blockEntity = (source ? trip.sourceBlockEntity : trip.destinationBlockEntity).get();
        Object target;
        if (blockEntity != null) {
            target = manager("createTarget", blockEntity, level);
            if (target == null) return null;
            Object memoryPos = manager("targetPos", target);
            Method getBlockEntity = find(level.getClass(), new String[]{"getBlockEntity", FabricRuntime.name("m_7702_")}, 1);
            // If the level has no matching getBlockEntity method, this identity check is skipped.
            if (getBlockEntity != null && getBlockEntity.invoke(level, memoryPos) != blockEntity) return null;
        } else target = (source ? trip.sourceTarget : trip.destinationTarget).get();
        if (target == null) return null;
        Object container = manager("targetContainer", target);
        return container == null ? null : new RebalanceRouter.Ref(target, container,
                source ? trip.source : trip.destination);
    }

    // Continues the mob's current trip; null means no trip applies and a new plan is needed.
    static Optional<?> direct(Object behavior, Object level, Object mob, Object inventory, Object bounds, int mode) throws Exception {
        // Returns the destination target while carrying and the source target otherwise. Null
        // tells choose to plan afresh; an Optional ends choose with that target.
        Trip trip = TRIPS.get(mob);
        // A trip from another mode or level is ignored here but not released.
        if (trip == null || trip.mode != mode || trip.world.get() != level) return null;
        // Carrying something other than the planned stack ends the trip.
        if (!empty(inventory) && !trip.fingerprint.equals(RoutingV2.stackFingerprint(inventory))) {
            release(mob);
            return null;
        }
        boolean carrying = !empty(inventory);
        // Empty hand on a picked trip means the items were delivered, so the network is marked
        // changed and the trip ends.
        if (!carrying && trip.picked) {
            AdaptiveRouting.changed(trip.network);
            release(mob);
            return null;
        }
        RebalanceRouter.Ref destination = tripRef(trip, false, level);
        // The destination must still resolve, lie inside bounds and be reachable; otherwise choose
        // replans while the trip stays in TRIPS.
        if (destination == null || (bounds != null
                && !(boolean) manager("inside", bounds, manager("targetPos", destination.target)))
                || !reachable(behavior, level, mob, destination)) return null;
        if (carrying) {
            // Others' reservations may have used up the room since the trip was planned.
            if (available(trip.network, destination, inventory, mob) <= 0L) return null;
            updateDestination(trip, destination);
            // Each time a carrying trip continues, picked, amount and a fresh 60-second expiry are
            // renewed.
            trip.amount = count(inventory);
            trip.picked = true;
            trip.expiry = System.currentTimeMillis() + 60_000L;
            return Optional.of(destination.target);
        }
        RebalanceRouter.Ref source = tripRef(trip, true, level);
        // The slot is checked against the current size, since the container may have changed.
        if (source == null || trip.slot < 0 || trip.slot >= size(source.container)
                || !reachable(behavior, level, mob, source)) return null;
        Object stack = get(source.container, trip.slot);
        // The source slot must still hold a stack with the planned fingerprint, and there must
        // still be room at the destination.
        if (empty(stack) || !trip.fingerprint.equals(RoutingV2.stackFingerprint(stack))
                || available(trip.network, destination, stack, mob) <= 0L) return null;
        trip.sourceContainer = new WeakReference<>(source.container);
        trip.sourceTarget = new WeakReference<>(source.target);
        updateDestination(trip, destination);
        return Optional.of(source.target);
    }

    // Results are cached per mob and target key; unreachable targets are cached longer.
    static boolean reachable(Object behavior, Object level, Object mob, RebalanceRouter.Ref target) throws Exception {
        // Results are keyed by target key, so several targets with the same canonical key share
        // one entry.
        Map<String, PathResult> byMob = PATHS.computeIfAbsent(mob, ignored -> new HashMap<>());
        long now = worldTime(level);
        PathResult cached = byMob.get(target.key);
        if (cached != null && cached.expiry > now) return cached.reachable;
        // The whole map is cleared once it passes 512 entries, before the new result is stored.
        if (byMob.size() > 512) byMob.clear();
        // Locked or blocked targets are cached as unreachable for 3 seconds without building a
        // path.
        if ((Boolean) invoke(behavior, new String[]{"isContainerLocked"}, target.target)) {
            byMob.put(target.key, new PathResult(now + 3_000L, false));
            return false;
        }
        if ((Boolean) invoke(behavior, new String[]{"isTargetBlocked"}, level, target.target)) {
            byMob.put(target.key, new PathResult(now + 3_000L, false));
            return false;
        }
        Object navigation = invoke(mob, new String[]{"getNavigation", FabricRuntime.name("m_21573_")});
        Object targetPosition = manager("targetPos", target.target);
        Object path = invoke(navigation, new String[]{"createPath", FabricRuntime.name("m_7864_")},
                targetPosition, 0);
        Object moveTo = invoke(behavior, new String[]{"getPositionToReachTargetFrom"}, path, mob);
        // Invoked with a null receiver, so it must be static; without it the range defaults to
        // 2.0.
        Method getInteractionRange = find(behavior.getClass(), new String[]{"getInteractionRange"}, 1);
        double interactionRange = getInteractionRange == null ? 2.0
                : ((Number) getInteractionRange.invoke(null, mob)).doubleValue();
        boolean nearEnough = (Boolean) invoke(behavior, new String[]{"isWithinTargetDistance"},
                interactionRange, target.target, level, mob, moveTo);
        boolean result = (Boolean) invoke(behavior, new String[]{"targetIsReachableFromPosition"},
                level, nearEnough, moveTo, target.target, mob);
        // At now = 10000, a reachable result holds until 11000 and an unreachable one until 13000.
        byMob.put(target.key, new PathResult(now + (result ? 1_000L : 3_000L),
                result));
        return result;
    }

    static RebalanceRouter.Ref byKey(List<RebalanceRouter.Ref> refs, String key) {
        // Linear search returning the first ref with the key, or null.
        for (RebalanceRouter.Ref ref : refs) if (ref.key.equals(key)) return ref;
        return null;
    }

    /**
     * Replaces all four destination fields. If the block entity lookup fails, a null reference is
     * stored and later resolution falls back to the stored target or container.
     */
    static void updateDestination(Trip trip, RebalanceRouter.Ref destination) {
        trip.destination = destination.key;
        trip.destinationTarget = new WeakReference<>(destination.target);
        trip.destinationContainer = new WeakReference<>(destination.container);
        Object blockEntity = null;
        try {
            blockEntity = invoke(destination.target, new String[]{"blockEntity"});
        } catch (Exception ignored) {
        }
        trip.destinationBlockEntity = new WeakReference<>(blockEntity);
    }

    /**
     * Like tripRef, but yields only the container. It falls back to the stored container when the
     * block entity or level is gone, and returns null when the block entity has been replaced at
     * its position.
     */
    static Object resolveDestination(Trip trip) throws Exception {
        Object blockEntity = trip.destinationBlockEntity.get();
        Object level = trip.world.get();
        if (blockEntity == null || level == null) return trip.destinationContainer.get();
        Object target = manager("createTarget", blockEntity, level);
        if (target == null) return null;
        Object position = manager("targetPos", target);
        Method getBlockEntity = find(level.getClass(), new String[]{"getBlockEntity", FabricRuntime.name("m_7702_")}, 1);
        if (getBlockEntity != null && getBlockEntity.invoke(level, position) != blockEntity) return null;
        return manager("targetContainer", target);
    }

    static long load(Object container) throws Exception {
        return ((Number) routing("containerLoad", container)).longValue();
    }

    static void initializeHomes(Network network, int mode, List<RebalanceRouter.Ref> destinations) throws Exception {
        AdaptiveRouting.refresh(network, mode, destinations);
    }

    static RebalanceRouter.Ref destination(Network network, int mode, Object stack, List<RebalanceRouter.Ref> destinations, String source, Object mob, boolean sourceIsDestination) throws Exception {
        return AdaptiveRouting.destination(network, mode, stack, destinations, source, mob, sourceIsDestination);
    }

    /**
     * Picks the mob's next target: continue a trip, deliver what it carries, plan a new pickup, or
     * walk to an input to idle. AdaptiveRouting.CONTEXT is set for the routing calls and always
     * removed in finally.
     */
    public static synchronized Optional<?> choose(Object behavior, Object level, Object mob, Object inventory, List<?> targets, Set<?> sourceTypes, Set<?> destinationTypes, Object bounds) {
        try {
            int mode = SorterModeManager.getMode(mob);
            // Modes below SMART are not handled here and lose any trip.
            if (mode < SorterModeManager.SMART) {
                release(mob);
                return Optional.empty();
            }
            expire();
            // The idle marker is cleared on each call, so pickup only treats a container as an
            // idle visit when this call chose the idle branch.
            IDLE_INPUTS.remove(mob);
            Optional<?> direct = direct(behavior, level, mob, inventory, bounds, mode);
            if (direct != null) return direct;
            AdaptiveRouting.CONTEXT.set(new AdaptiveRouting.Context(behavior, level, mob));
            // predicateField reads the named predicate fields from the behavior; they decide
            // whether a block state counts as source, destination or both.
            Predicate<Object> sourceType = (Predicate<Object>) call(RebalanceRouter.class,
                    "predicateField", behavior, "sourceBlockType");
            Predicate<Object> destinationType = (Predicate<Object>) call(RebalanceRouter.class,
                    "predicateField", behavior, "destinationBlockType");
            // TreeMaps make scan order follow the sorted keys. putIfAbsent keeps the first target
            // in targets when several share a canonical key.
            Map<String, RebalanceRouter.Ref> sources = new TreeMap<>();
            Map<String, RebalanceRouter.Ref> destinations = new TreeMap<>();
            for (Object target : targets) {
                Object state = manager("blockState", target);
                boolean source = sourceType.test(state), destination = destinationType.test(state);
                if (!source && !destination) continue;
                Object memoryTarget = manager("createTarget", target, level);
                if (memoryTarget == null) continue;
                Object position = manager("targetPos", memoryTarget);
                if (bounds != null && !(boolean) manager("inside", bounds, position)) continue;
                Object container = manager("targetContainer", memoryTarget);
                if (container == null) continue;
                String key = LogicalContainerKey.canonical(behavior, memoryTarget,
                        String.valueOf(manager("targetKey", memoryTarget)));
                if (key == null) continue;
                RebalanceRouter.Ref ref = new RebalanceRouter.Ref(memoryTarget, container, key);
                if (source) sources.putIfAbsent(key, ref);
                if (destination) destinations.putIfAbsent(key, ref);
            }
            ArrayList<RebalanceRouter.Ref> destinationRefs = new ArrayList<>(destinations.values());
            List<RebalanceRouter.Ref> allRefs = new ArrayList<>(sources.values());
            allRefs.addAll(destinationRefs);
            // May merge existing networks when these refs connect them.
            Network network = network(level, allRefs);
            initializeHomes(network, mode, destinationRefs);
            Trip current = TRIPS.get(mob);
            // Already carrying: an existing trip is reused, otherwise one is made with no source
            // and slot -1. It is marked picked at once because the items are in hand. No
            // golemPlans entry is added on this path.
            if (!empty(inventory)) {
                RebalanceRouter.Ref destination = destination(network, mode, inventory, destinationRefs,
                        current == null ? null : current.source, mob, false);
                // With no destination the mob gets no target; an existing trip is kept.
                if (destination == null) return Optional.empty();
                if (current == null) {
                    current = new Trip(network, mode, null, destination, -1, inventory, level);
                    TRIPS.put(mob, current);
                }
                updateDestination(current, destination);
                current.picked = true;
                current.amount = count(inventory);
                current.expiry = System.currentTimeMillis() + 60_000L;
                return Optional.of(destination.target);
            }
            // Drops any leftover trip and plan before a new one is planned.
            release(mob);
            // Inputs come first unless the last pickup was from an input; storage is tried in reverse smart order.
            LinkedHashMap<String, RebalanceRouter.Ref> ordered = new LinkedHashMap<>();
            List<RebalanceRouter.Ref> sortedDestinations = new ArrayList<>(destinationRefs);
            // Storage is ranked by descending position in smartOrder. Keys missing from it get -1
            // and come last: for smartOrder [x,y,z] the order is z, y, x, then unknown keys.
            sortedDestinations.sort(Comparator.comparingInt((RebalanceRouter.Ref ref) ->
                    network.index.smartOrder.indexOf(ref.key)).reversed());
            // putIfAbsent keeps the first position, so a key that is both input and storage
            // appears only once.
            if (network.cleanStorageNext) for (RebalanceRouter.Ref ref : sortedDestinations) ordered.putIfAbsent(ref.key, ref);
            for (RebalanceRouter.Ref ref : sources.values()) ordered.putIfAbsent(ref.key, ref);
            for (RebalanceRouter.Ref ref : sortedDestinations) ordered.putIfAbsent(ref.key, ref);
            for (RebalanceRouter.Ref source : ordered.values()) {
                if (!reachable(behavior, level, mob, source)) continue;
                for (int slot = 0; slot < size(source.container); slot++) {
                    Object stack = get(source.container, slot);
                    // Skips slots already reserved by another mob's unpicked trip.
                    if (empty(stack) || claimed(network, source.key, slot, mob)) continue;
                    RebalanceRouter.Ref destination = destination(network, mode, stack, destinationRefs,
                            source.key, mob, destinations.containsKey(source.key));
                    long available = destination == null ? 0 : available(network, destination, stack, mob);
                    // No other destination, but the source itself is storage: the stack may merge
                    // into matching stacks in earlier slots of the same container. Slot 5 holding
                    // cobble with slot 1 at 60 of 64 gives room 4, and the trip goes from the
                    // container to itself.
                    if (destination == null && destinations.containsKey(source.key)) {
                        available = earlierMergeRoom(source.container, slot, stack);
                        if (available > 0) destination = source;
                    }
                    if (destination == null) continue;
                    Trip trip = new Trip(network, mode, source, destination, slot, stack, level);
                    // With limit 16, count 40 and 13 available, amount is 13. The result never
                    // exceeds the int limit, so the cast cannot truncate.
                    trip.amount = (int) Math.min(Math.min(limit(), count(stack)), available);
                    TRIPS.put(mob, trip);
                    network.state.golemPlans.put(mob, new RebalanceRouter.Plan(mode, source.key,
                            destination.key, slot, trip.fingerprint));
                    // After a pickup from an input, the next scan tries storage first; after a
                    // storage pickup, inputs come first again.
                    network.cleanStorageNext = sources.containsKey(source.key);
                    return Optional.of(source.target);
                }
            }
            // Nothing to move: head to the nearest reachable input and idle there.
            List<RebalanceRouter.Ref> idle = new ArrayList<>(sources.values());
            // idleDistance returns 0 on failure, so such inputs sort first.
            idle.sort(Comparator.comparingDouble(ref -> idleDistance(mob, ref)));
            for (RebalanceRouter.Ref ref : idle) {
                if (reachable(behavior, level, mob, ref)) {
                    // Remembered so pickup can recognise the arrival as an idle visit.
                    IDLE_INPUTS.put(mob, new WeakReference<>(ref.container));
                    return Optional.of(ref.target);
                }
            }
        } catch (Throwable failure) {
            // Any throwable is logged and the mob gets no target.
            warn(failure);
        } finally {
            AdaptiveRouting.CONTEXT.remove();
        }
        return Optional.empty();
    }

    /**
     * Squared distance from the mob's position to the center of the target position; 0 on any
     * failure.
     */
    static double idleDistance(Object mob, RebalanceRouter.Ref ref) {
        try {
            Object position = invoke(mob, new String[]{"position", FabricRuntime.name("m_20182_")});
            return ((Number) invoke(manager("targetPos", ref.target),
                    new String[]{"distToCenterSqr", FabricRuntime.name("m_203193_")}, position)).doubleValue();
        } catch (Exception ignored) {
            return 0;
        }
    }

    // Logs each distinct failure at most once every 30 seconds.
    static void warn(Throwable failure) {
        // Failures are grouped by class name and message. A failure logged at 1000 suppresses the
        // same message until 31000, inclusive.
        String message = FabricRuntime.className(failure.getClass()) + ":" + failure.getMessage();
        long now = System.currentTimeMillis();
        if (WARNINGS.getOrDefault(message, 0L) >= now) return;
        // The whole map is cleared once it passes 64 messages.
        if (WARNINGS.size() > 64) WARNINGS.clear();
        WARNINGS.put(message, now + 30_000L);
        System.getLogger("CopperGolemSmartSorter").log(System.Logger.Level.WARNING,
                "Sorter transaction failed: " + message);
    }

    static boolean holds(Object mob, Object stack) throws Exception {
        Object hand = invoke(mob, new String[]{"getMainHandItem", FabricRuntime.name("m_21205_")});
        // Matches the very same object, or a non-empty hand with the same item, tags and count.
        return hand == stack || (!empty(hand) && RoutingV2.sameItemSameTags(hand, stack) && count(hand) == count(stack));
    }

    /**
     * Puts stack in the main hand. If setItemSlot throws, it succeeds only when the hand already
     * holds the stack. The hand is then checked whenever a getter exists, and the slot is marked
     * for a guaranteed drop, ignoring failures there. Returns false after logging any other
     * failure.
     */
    public static boolean equip(Object mob, Object stack) {
        try {
            Class<?> equipmentSlot = FabricRuntime.loadClass("net.minecraft.world.entity.EquipmentSlot");
            Enum<?> mainhand = Enum.valueOf(equipmentSlot.asSubclass(Enum.class), "MAINHAND");
            try {
                invoke(mob, new String[]{"setItemSlot", FabricRuntime.name("m_8061_")}, mainhand, stack);
            } catch (Exception recoverable) {
                if (!holds(mob, stack)) return false;
            }
            if (find(mob.getClass(), new String[]{"getMainHandItem", FabricRuntime.name("m_21205_")}, 0) != null
                    && !holds(mob, stack)) return false;
            try {
                Method guarantee = find(mob.getClass(), new String[]{"setGuaranteedDrop", FabricRuntime.name("m_21508_")}, 1);
                if (guarantee != null) guarantee.invoke(mob, mainhand);
            } catch (Exception ignored) {
            }
            return true;
        } catch (Throwable failure) {
            warn(failure);
            return false;
        }
    }

    public static synchronized boolean pickup(Object behavior, Object mob, Object container, Object info) {
        if (SorterModeManager.getMode(mob) < SorterModeManager.SMART) return false;
        WeakReference<Object> idleReference = IDLE_INPUTS.get(mob);
        // Idle visit: no trip and this is the remembered idle container.
        if (TRIPS.get(mob) == null && idleReference != null && idleReference.get() == container) {
            try {
                invoke(behavior, new String[]{"stopTargetingCurrentTarget"}, mob);
                // Must run while IDLE_INPUTS still has this mob, since idleCooldown requires and
                // removes that entry.
                idleCooldown(behavior, mob);
                invoke(info, new String[]{"cancel"});
            } catch (Exception failure) {
                warn(failure);
            }
            return true;
        }
        Object live = null;
        Object previous = null;
        int slot = -1;
        boolean equipped = false;
        try {
            Trip trip = TRIPS.get(mob);
            // The trip must be live, unpicked, in the mob's current mode and aimed at this very
            // container; every check failure throws and is handled by the rollback below.
            if (trip == null || trip.expiry < System.currentTimeMillis() || trip.picked
                    || trip.mode != SorterModeManager.getMode(mob)
                    || trip.sourceContainer.get() != container) throw new IllegalStateException("Stale pickup plan");
            // An occupied hand would be overwritten by the extracted items.
            if (!empty(invoke(mob, new String[]{"getMainHandItem", FabricRuntime.name("m_21205_")})))
                throw new IllegalStateException("Main hand occupied");
            slot = trip.slot;
            Object stack = get(container, slot);
            if (empty(stack) || !trip.fingerprint.equals(RoutingV2.stackFingerprint(stack)))
                throw new IllegalStateException("Source slot changed");
            Object destinationContainer = resolveDestination(trip);
            if (destinationContainer == null) throw new IllegalStateException("Destination unloaded");
            // A trip whose source equals its destination merges within the container, so its room
            // is only the earlier matching stacks; other trips use capacity minus others'
            // reservations.
            long available = Objects.equals(trip.source, trip.destination)
                    ? earlierMergeRoom(container, slot, stack)
                    : available(trip.network, new RebalanceRouter.Ref(null, destinationContainer, trip.destination), stack, mob);
            // Count 40, limit 16, planned 13 and 20 available give 13.
            int amount = (int) Math.min(Math.min(Math.min(count(stack), limit()), trip.amount), available);
            if (amount <= 0) throw new IllegalStateException("Destination filled before pickup");
            // Snapshot of the full slot before extraction, used only for rollback.
            previous = invoke(stack, new String[]{"copy", FabricRuntime.name("m_41777_")});
            live = invoke(container, new String[]{"removeItem", FabricRuntime.name("m_7407_")}, slot, amount);
            if (empty(live)) throw new IllegalStateException("Nothing extracted");
            // Once equipped the items belong to the mob, and the rollback is skipped.
            equipped = equip(mob, live);
            if (!equipped) throw new IllegalStateException("Cannot equip pickup");
            trip.picked = true;
            // The trip records what was actually removed, which can be less than requested.
            trip.amount = count(live);
            trip.expiry = System.currentTimeMillis() + 60_000L;
            AdaptiveRouting.changed(trip.network);
            try {
                invoke(container, new String[]{"setChanged", FabricRuntime.name("m_6596_")});
            } catch (Exception failure) {
                warn(failure);
            }
            try {
                invoke(behavior, new String[]{"clearMemoriesAfterMatchingTargetFound"}, mob);
            } catch (Exception failure) {
                warn(failure);
            }
            return true;
        } catch (Throwable failure) {
            // Roll back: restore the source slot, otherwise hand the items to the mob or drop them.
            if (!equipped && previous != null && slot >= 0) {
                try {
                    if (live != null && holds(mob, live)) equipped = true;
                    if (!equipped) {
                        Object current = get(container, slot);
                        int previousCount = count(previous);
                        int currentCount = empty(current) ? 0 : count(current);
                        if (currentCount > previousCount || (!empty(current)
                                && !RoutingV2.sameItemSameTags(current, previous))) {
                            if (live != null && !empty(live) && !equip(mob, live))
                                invoke(mob, new String[]{"spawnAtLocation", FabricRuntime.name("m_19983_")}, live);
                        } else {
                            try {
                                invoke(container, new String[]{"setItem", FabricRuntime.name("m_6836_")},
                                        slot, previous);
                            } catch (Throwable restoreFailure) {
                                warn(restoreFailure);
                            }
                            Object restored = get(container, slot);
                            int count = empty(restored) ? 0 : count(restored);
                            if (count < previousCount) {
                                Object remainder = invoke(previous, new String[]{"copy", FabricRuntime.name("m_41777_")});
                                invoke(remainder, new String[]{"setCount", FabricRuntime.name("m_41764_")},
                                        previousCount - count);
                                if (!equip(mob, remainder))
                                    invoke(mob, new String[]{"spawnAtLocation", FabricRuntime.name("m_19983_")}, remainder);
                            }
                        }
                    }
                } catch (Throwable cleanup) {
                    warn(cleanup);
                }
            }
            // The trip ends and the mob stops targeting on every failure.
            release(mob);
            try {
                invoke(behavior, new String[]{"stopTargetingCurrentTarget"}, mob);
            } catch (Exception ignored) {
            }
            warn(failure);
            // Every path past the mode check reports true, failures included. Only a mob with mode
            // below SMART gets false.
            return true;
        } finally {
            try {
                // Cancel runs on every path past the idle branch, success and failure alike.
                invoke(info, new String[]{"cancel"});
            } catch (Exception failure) {
                warn(failure);
            }
        }
    }

    /**
     * Smaller of the stack's maximum and the container's maximum, when the container has a getter.
     */
    static int stackLimit(Object container, Object stack) throws Exception {
        int limit = ((Number) routing("stackMax", stack)).intValue();
        Method getMax = find(container.getClass(), new String[]{"getMaxStackSize", FabricRuntime.name("m_6893_")}, 0);
        if (getMax != null) limit = Math.min(limit, ((Number) getMax.invoke(container)).intValue());
        return limit;
    }

    // Room left in matching stacks in the slots before limitSlot.
    static long earlierMergeRoom(Object container, int limitSlot, Object stack) throws Exception {
        // With limit 64 and earlier slots holding 60 of the same item, 64 of the same item and 10
        // of another, room is 4 + 0 = 4.
        long room = 0;
        int limit = stackLimit(container, stack);
        for (int slot = 0; slot < limitSlot; slot++) {
            Object existing = get(container, slot);
            if (!empty(existing) && RoutingV2.sameItemSameTags(existing, stack)
                    && (boolean) routing("canPlace", container, slot, stack))
                room += Math.max(0, limit - count(existing));
        }
        return room;
    }

    // First pass tops up matching stacks, second pass fills empty slots.
    public static synchronized void smartDeposit(Object behavior, Object mob, Object container, Object info) {
        // Modes below SMART are left alone, and info is not cancelled.
        if (SorterModeManager.getMode(mob) < SorterModeManager.SMART) return;
        try {
            Object stack = invoke(mob, new String[]{"getMainHandItem", FabricRuntime.name("m_21205_")});
            int limit = stackLimit(container, stack);
            for (int pass = 0; pass < 2 && !empty(stack); pass++) for (int slot = 0; slot < size(container) && !empty(stack); slot++) {
                Object existing = get(container, slot);
                boolean empty = empty(existing);
                // Pass 0 skips empty slots; pass 1 skips filled ones.
                if (pass == 0 ? empty : !empty) continue;
                if (!empty && !RoutingV2.sameItemSameTags(existing, stack)) continue;
                if (!(boolean) routing("canPlace", container, slot, stack)) continue;
                int previous = empty ? 0 : count(existing);
                // With limit 64, a slot at 50 and 20 in hand, insert is 14 and the slot is written
                // as 64.
                int insert = Math.min(count(stack), Math.max(0, limit - previous));
                if (insert <= 0) continue;
                // An empty slot gets a copy of the hand stack, so item and tags carry over; a
                // filled slot gets a copy of its own stack.
                Object slotStack = invoke(empty ? stack : existing, new String[]{"copy", FabricRuntime.name("m_41777_")});
                invoke(slotStack, new String[]{"setCount", FabricRuntime.name("m_41764_")}, previous + insert);
                try {
                    invoke(container, new String[]{"setItem", FabricRuntime.name("m_6836_")}, slot, slotStack);
                } catch (Throwable failure) {
                    warn(failure);
                }
                Object current = get(container, slot);
                // Only the increase actually read back from the slot, capped at insert, is taken
                // from the hand. A container that rejects or truncates the write leaves those
                // items in hand; in the example, reading 64 accepts 14 and leaves 6.
                int accepted = empty(current) || !RoutingV2.sameItemSameTags(current, stack)
                        ? 0 : Math.max(0, Math.min(insert, count(current) - previous));
                if (accepted > 0) invoke(stack, new String[]{"setCount", FabricRuntime.name("m_41764_")},
                        count(stack) - accepted);
            }
            Trip trip = TRIPS.get(mob);
            if (trip != null) {
                // Leftover items become the trip's amount, and the network is marked changed.
                trip.amount = safeCount(stack);
                AdaptiveRouting.changed(trip.network);
            }
            invoke(container, new String[]{"setChanged", FabricRuntime.name("m_6596_")});
            // The memory-clearing method runs when the hand is empty; with items left, the mob
            // stops targeting instead.
            invoke(behavior, new String[]{empty(stack) ? "clearMemoriesAfterMatchingTargetFound"
                    : "stopTargetingCurrentTarget"}, mob);
        } catch (Throwable failure) {
            warn(failure);
        } finally {
            try {
                invoke(info, new String[]{"cancel"});
            } catch (Throwable failure) {
                warn(failure);
            }
        }
    }

    public static synchronized void idleCooldown(Object behavior, Object mob) {
        // Runs only in smart modes, with no trip, and only once per idle visit, since the
        // IDLE_INPUTS entry is removed here.
        if (SorterModeManager.getMode(mob) < SorterModeManager.SMART || TRIPS.get(mob) != null
                || IDLE_INPUTS.remove(mob) == null) return;
        try {
            invoke(invoke(mob, new String[]{"getBrain", FabricRuntime.name("m_6274_")}),
                    new String[]{"setMemory", FabricRuntime.name("m_21879_")}, idleMemory(), 100);
            IDLE_PAUSES.put(mob, true);
        } catch (Exception failure) {
            warn(failure);
        }
    }

    static Object idleMemory() throws Exception {
        // The memory type comes from a public static Supplier field on a class loaded by name.
        Object supplier = FabricRuntime.loadClass(
                "com.github.smallinger.copperagebackport.ModMemoryTypes")
                .getField("TRANSPORT_ITEMS_COOLDOWN_TICKS").get(null);
        return ((Supplier<?>) supplier).get();
    }

    // Keeps an idle mob standing still while its transport cooldown runs.
    public static synchronized void holdIdle(Object mob) {
        // Only mobs marked by idleCooldown are touched.
        if (!IDLE_PAUSES.containsKey(mob)) return;
        try {
            Object brain = invoke(mob, new String[]{"getBrain", FabricRuntime.name("m_6274_")});
            // The pause is cancelled and the cooldown memory erased when the mode drops, a trip
            // appears or the hand is no longer empty.
            if (SorterModeManager.getMode(mob) < SorterModeManager.SMART || TRIPS.get(mob) != null
                    || !empty(invoke(mob, new String[]{"getMainHandItem", FabricRuntime.name("m_21205_")}))) {
                IDLE_PAUSES.remove(mob);
                invoke(brain, new String[]{"eraseMemory", FabricRuntime.name("m_21936_")}, idleMemory());
                return;
            }
            Optional<?> remaining = (Optional<?>) invoke(brain,
                    new String[]{"getMemory", FabricRuntime.name("m_21952_")}, idleMemory());
            // An absent or non-positive cooldown ends the pause without erasing anything.
            if (remaining.isEmpty() || ((Number) remaining.get()).intValue() <= 0) {
                IDLE_PAUSES.remove(mob);
                return;
            }
            Class<?> memoryType = FabricRuntime.loadClass(
                    "net.minecraft.world.entity.ai.memory.MemoryModuleType");
            Field walkTarget = null;
            // Each candidate field name is tried in turn; the first that exists is used.
            for (String name : new String[]{"WALK_TARGET", FabricRuntime.name("f_26370_")}) {
                try {
                    walkTarget = memoryType.getField(name);
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (walkTarget == null) throw new NoSuchFieldException("WALK_TARGET");
            // Erasing the walk target and stopping navigation on each call keeps the mob from
            // walking during the cooldown.
            invoke(brain, new String[]{"eraseMemory", FabricRuntime.name("m_21936_")}, walkTarget.get(null));
            invoke(invoke(mob, new String[]{"getNavigation", FabricRuntime.name("m_21573_")}),
                    new String[]{"stop", FabricRuntime.name("m_26573_")});
        } catch (Exception failure) {
            warn(failure);
        }
    }
}

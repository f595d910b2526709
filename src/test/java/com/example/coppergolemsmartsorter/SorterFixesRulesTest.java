/*
 * Tests the rules in SorterFixes against its private static TRIPS map, which it reaches by
 * reflection and empties after every test. Each helper trip is registered under a plain object
 * that plays the mob, and reserves room in one network for one destination. The tests check that
 * available subtracts other trips' reservations, that direct drops a trip whose cargo has left the
 * hand, that pickup takes only the room still free, and that earlierMergeRoom and a full game run
 * compact one container. Game runs go through example.Scenario, and their output is thrown away.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import example.Scenario;
import net.fabricmc.loader.impl.launch.knot.Knot;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** SorterFixes: reservations, trips abandoned or rolled back, and compaction inside one container. */
class SorterFixesRulesTest {
    /**
     * Printing to this stream goes nowhere, so Scenario runs in these tests print nothing.
     */
    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());
    /**
     * JUnit makes a new instance for each test by default, so every test gets a fresh level, and
     * every helper trip records that level.
     */
    private final class_3218 level = new class_3218();

    @BeforeAll
    static void launch() {
        Knot.launch();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, SorterFixes.Trip> trips() throws Exception {
        // TRIPS is private and static, so it is read through reflection, and its contents stay
        // alive across tests until they are cleared.
        Field field = SorterFixes.class.getDeclaredField("TRIPS");
        field.setAccessible(true);
        return (Map<Object, SorterFixes.Trip>) field.get(null);
    }

    @AfterEach
    void forgetTrips() throws Exception {
        // Without this step, trips from one test would still reserve room, or still hold a mob, in
        // the next test.
        trips().clear();
    }

    private static class_1799 stack(String id, int count) {
        return new class_1799(class_1792.of(id, List.of(), false, false), count);
    }

    private static class_1277 box(class_1799... stacks) {
        // The container gets exactly as many slots as there are stacks, and slot i holds the i-th
        // stack.
        class_1277 box = new class_1277(stacks.length);
        for (int slot = 0; slot < stacks.length; slot++) {
            box.method_5447(slot, stacks[slot]);
        }
        return box;
    }

    private SorterFixes.Trip trip(Object mob, SorterFixes.Network network, class_1263 source, RebalanceRouter.Ref to,
            class_1799 stack, int amount) throws Exception {
        // Every trip here uses the same fixed 1 and slot 0, and a source ref named "S". The amount
        // is set afterwards because the test wants to choose it separately from the stack's count.
        SorterFixes.Trip trip = new SorterFixes.Trip(network, 1, new RebalanceRouter.Ref(null, source, "S"), to, 0, stack, level);
        trip.amount = amount;
        trips().put(mob, trip);
        return trip;
    }

    @Test
    void otherGolemsTripsReserveRoomInTheirNetwork() throws Exception {
        SorterFixes.Network network = new SorterFixes.Network(level), elsewhere = new SorterFixes.Network(level);
        class_1799 ingot = stack("fix:ingot", 16);
        // Room: 24 on top of the 40 plus an empty slot of 64.
        RebalanceRouter.Ref to = new RebalanceRouter.Ref(null, box(stack("fix:ingot", 40), class_1799.field_8037), "D");
        Object first = new Object(), second = new Object(), third = new Object(), fourth = new Object();
        trip(first, network, null, to, ingot, 16);
        trip(second, network, null, to, ingot, 0);
        trip(third, elsewhere, null, to, ingot, 50);
        trip(fourth, network, null, new RebalanceRouter.Ref(null, box(class_1799.field_8037), "E"), ingot, 50);
        // A trip of 0 still reserves 1; other networks and other destinations reserve nothing.
        assertEquals(88 - 16 - 1, SorterFixes.available(network, to, ingot, new Object()));
        // Asking on behalf of first leaves its own 16 out of the count, so only the 1 reserved by
        // second is subtracted: 88 − 1 = 87.
        assertEquals(88 - 1, SorterFixes.available(network, to, ingot, first));
        trip(new Object(), network, null, to, ingot, 200);
        // The extra 200 would give 71 − 200 = −129, and available reports 0 instead of a negative
        // number.
        assertEquals(0, SorterFixes.available(network, to, ingot, new Object()));
    }

    @Test
    void aTripIsDroppedOnceTheHandNoLongerHoldsItsCargo() throws Exception {
        SorterFixes.Network network = new SorterFixes.Network(level);
        RebalanceRouter.Ref to = new RebalanceRouter.Ref(null, box(class_1799.field_8037), "D");
        Object mob = new Object();
        SorterFixes.Trip trip = trip(mob, network, box(stack("fix:plank", 30)), to, stack("fix:plank", 16), 16);
        // The plan is registered under the same mob and with the trip's fingerprint, so the test
        // can check that direct removes the plan along with the trip.
        network.state.golemPlans.put(mob, new RebalanceRouter.Plan(1, "S", "D", 0, trip.fingerprint));
        // The same item in another amount is still the trip's cargo.
        assertNull(SorterFixes.direct(null, level, mob, stack("fix:plank", 3), null, 1));
        // The trip survives because only the item matters, not the count: 3 planks still count as
        // the 16-plank cargo.
        assertSame(trip, trips().get(mob));
        // Another item in the hand ends the trip and its plan.
        assertNull(SorterFixes.direct(null, level, mob, stack("fix:brick", 16), null, 1));
        assertFalse(trips().containsKey(mob));
        assertFalse(network.state.golemPlans.containsKey(mob));
        // An emptied hand after the pickup ends it too and marks the network changed.
        trip(mob, network, null, to, stack("fix:plank", 16), 16).picked = true;
        // The flag is cleared first, so the assertion below proves that direct itself marked the
        // network as changed.
        network.index.changed = false;
        assertNull(SorterFixes.direct(null, level, mob, class_1799.field_8037, null, 1));
        assertFalse(trips().containsKey(mob));
        assertTrue(network.index.changed);
    }

    @Test
    void pickupTakesNothingWhenTheDestinationFilledUpAndOnlyTheRoomLeftOtherwise() throws Exception {
        Scenario scenario = Scenario.run(List.of("golem g 0 64 0", "use g sneak"), QUIET);
        // The scenario supplies a real living golem, because pickup works on the golem's hand.
        class_1309 golem = (class_1309) scenario.entity("g");
        TransportItemsBetweenContainers behavior = new TransportItemsBetweenContainers();
        SorterFixes.Network network = new SorterFixes.Network(level);
        class_1277 source = box(stack("fix:gem", 40));
        // The destination holds 54 of 64, so it has 10 free, and the other trip's 10 take all of
        // that room.
        RebalanceRouter.Ref to = new RebalanceRouter.Ref(null, box(stack("fix:gem", 54)), "D");
        Object other = new Object();
        // Another golem's trip has taken the last 10 of room since this trip was planned.
        trip(other, network, null, to, stack("fix:gem", 10), 10);
        trip(golem, network, source, to, stack("fix:gem", 16), 16);
        CallbackInfo info = new CallbackInfo("pickUpItems", true);
        // pickup returns true and cancels the callback, yet because no room is left it moves
        // nothing: the source keeps its 40, the hand stays empty and the trip is dropped.
        assertTrue(SorterFixes.pickup(behavior, golem, source, info));
        assertTrue(info.isCancelled());
        assertEquals(40, source.method_5438(0).method_7947());
        assertTrue(golem.method_6047().method_7960());
        assertFalse(trips().containsKey(golem));

        trips().remove(other);
        SorterFixes.Trip trip = trip(golem, network, source, to, stack("fix:gem", 16), 16);
        // With the other reservation gone, 10 of the planned 16 fit. So 10 go to the hand, the
        // source drops from 40 to 30, and the trip's amount shrinks to 10 and it is marked picked.
        assertTrue(SorterFixes.pickup(behavior, golem, source, new CallbackInfo("pickUpItems", true)));
        assertEquals(10, golem.method_6047().method_7947());
        assertEquals(30, source.method_5438(0).method_7947());
        assertTrue(trip.picked);
        assertEquals(10, trip.amount);
    }

    @Test
    void aContainerCompactsIntoRoomInItsEarlierSlots() throws Exception {
        class_1277 box = box(stack("fix:ore", 50), stack("fix:ore", 64), stack("fix:dust", 10), stack("fix:ore", 20));
        // Only slots before 3 count. Slot 0 has 64 − 50 = 14 free, slot 1 is full and slot 2 holds
        // another item, so the total is 14. Slot 0 has nothing before it, so its answer is 0.
        assertEquals(14, SorterFixes.earlierMergeRoom(box, 3, stack("fix:ore", 20)));
        assertEquals(0, SorterFixes.earlierMergeRoom(box, 0, stack("fix:ore", 50)));
        // In the game: a lone chest, home of its stone, moves its later stone onto the first stack.
        Scenario scenario = Scenario.run(List.of("input 2 64 0", "chest 5 64 0 fix:stone*50+block fix:dirt*5+block fix:stone*10+block",
                "golem g 3 64 0", "use g sneak", "tick 200"), QUIET);
        class_1263 chest = scenario.container(5, 64, 0);
        // 50 + 10 stone make 60 in slot 0, the 5 dirt stay in slot 1, and slot 2 is emptied.
        assertEquals(60, chest.method_5438(0).method_7947());
        assertEquals(5, chest.method_5438(1).method_7947());
        assertTrue(chest.method_5438(2).method_7960());
    }
}

package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.launch.knot.Knot;
import net.minecraft.class_1277;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ModRoutingFix.destinationForMod: one sticky home per namespace, overflow, and homes kept apart. */
class ModRoutingRulesTest {
    @BeforeAll
    static void launch() {
        Knot.launch();
    }

    private static class_1799 stack(String id, int count) {
        return new class_1799(class_1792.of(id, List.of(), false, false), count);
    }

    @Test
    void eachNamespaceKeepsItsHomeAndOverflowsOnlyIntoFreeContainers() {
        RebalanceRouter.State state = new RebalanceRouter.State();
        class_1277 a = new class_1277(1), b = new class_1277(1), c = new class_1277(2);
        RebalanceRouter.Ref refA = new RebalanceRouter.Ref(null, a, "A");
        RebalanceRouter.Ref refB = new RebalanceRouter.Ref(null, b, "B");
        RebalanceRouter.Ref refC = new RebalanceRouter.Ref(null, c, "C");
        List<RebalanceRouter.Ref> refs = List.of(refA, refB, refC);

        // A new namespace takes the first empty container as its home.
        assertSame(refA, ModRoutingFix.destinationForMod(state, stack("alpha:gear", 5), refs));
        a.method_5447(0, stack("alpha:gear", 64));
        assertSame(refB, ModRoutingFix.destinationForMod(state, stack("beta:bolt", 5), refs));
        assertEquals(Map.of("alpha", "A", "beta", "B"), state.modHomes);

        // Home full: an empty container takes the overflow, but not beta's (still empty) home.
        assertSame(refC, ModRoutingFix.destinationForMod(state, stack("alpha:gear", 5), refs));
        c.method_5447(0, stack("alpha:gear", 64));
        assertEquals("A", state.modHomes.get("alpha"));

        // With room again the home wins over the overflow container.
        a.method_5447(0, stack("alpha:gear", 10));
        assertSame(refA, ModRoutingFix.destinationForMod(state, stack("alpha:gear", 5), refs));
        // Home full again: the overflow container holding only this namespace is reused.
        a.method_5447(0, stack("alpha:gear", 64));
        assertSame(refC, ModRoutingFix.destinationForMod(state, stack("alpha:gear", 5), refs));
        // Everything of alpha full: beta's empty home is still never used.
        c.method_5447(1, stack("alpha:gear", 64));
        assertNull(ModRoutingFix.destinationForMod(state, stack("alpha:gear", 5), refs));
        assertEquals(Map.of("alpha", "A", "beta", "B"), state.modHomes);
    }
}

/*
 * Checks how FabricRuntime turns member keys of the form m_…_ into intermediary names,
 * intermediary methods and classes into readable names, and readable class names back into loaded
 * classes. It then checks when LogicalContainerKey.canonical uses its fallback. canonical is given
 * small routers whose coppergolemsmartsorter$canonicalKey method returns or throws whatever the
 * test chose, and finally a real transport behaviour with a target built from a chest in a level.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.impl.launch.knot.Knot;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FabricRuntime's name tables and LogicalContainerKey's fallbacks. */
class NameTablesTest {
    @BeforeAll
    static void launch() {
        // Runs once for the whole class, before any test reads FabricRuntime's tables or builds
        // game objects.
        Knot.launch();
    }

    @Test
    void memberTableMapsKeysToIntermediaryAndBack() throws Exception {
        // Together with the methodName check below, this shows the tables work both ways: m_41619_
        // gives method_7960, and method_7960 gives isEmpty.
        assertEquals("method_7960", FabricRuntime.name("m_41619_"));
        // A key stands for its own member (copy), whatever name the code puts beside it.
        assertEquals("method_7972", FabricRuntime.name("m_41777_"));
        assertEquals("method_14178", FabricRuntime.name("m_7726_"));
        // A key that is not in the table comes back unchanged rather than failing.
        assertEquals("m_0_", FabricRuntime.name("m_0_"));
        assertEquals("isEmpty", FabricRuntime.methodName(class_1799.class.getMethod("method_7960")));
        // Two Mojang getItem methods: the stack's and the container's.
        assertEquals("getItem", FabricRuntime.methodName(class_1799.class.getMethod("method_7909")));
        // The same readable name can come from two different intermediary methods on different
        // classes: method_7909 on the stack and method_5438(int) on the container.
        assertEquals("getItem", FabricRuntime.methodName(class_1263.class.getMethod("method_5438", int.class)));
        // A method that has no entry keeps its intermediary name.
        assertEquals("method_19267", FabricRuntime.methodName(class_1799.class.getMethod("method_19267")));
    }

    @Test
    void classTableNamesAndLoadsClassesByMojangName() throws Exception {
        // Nested classes get binary names joined with $, and simpleName keeps only the part after
        // the last $. Plain Java classes pass through under their own names.
        assertEquals("net.minecraft.server.level.ServerPlayer", FabricRuntime.className(class_3222.class));
        assertEquals("net.minecraft.core.Holder$Reference", FabricRuntime.className(class_6880.class_6883.class));
        assertEquals("Reference", FabricRuntime.simpleName(class_6880.class_6883.class));
        assertEquals("java.util.Map$Entry", FabricRuntime.className(Map.Entry.class));
        assertEquals("Entry", FabricRuntime.simpleName(Map.Entry.class));
        // loadClass resolves a readable name to the class the runtime actually holds. The
        // three-argument form takes an initialize flag and a loader, as Class.forName does.
        assertSame(class_1269.class, FabricRuntime.loadClass("net.minecraft.world.InteractionResult"));
        assertSame(class_6880.class_6883.class, FabricRuntime.loadClass("net.minecraft.core.Holder$Reference",
                false, NameTablesTest.class.getClassLoader()));
        // The mod's own classes load under their own names, and an unknown game name throws
        // ClassNotFoundException instead of returning null.
        assertSame(SorterFixes.class, FabricRuntime.loadClass("com.example.coppergolemsmartsorter.SorterFixes"));
        assertThrows(ClassNotFoundException.class, () -> FabricRuntime.loadClass("net.minecraft.world.level.Missing"));
    }

    /**
     * canonicalKey either throws the RuntimeException stored in answer or returns answer as it is,
     * so each test case can choose a result or a failure.
     */
    static class Router {
        Object answer;

        Object coppergolemsmartsorter$canonicalKey(Object raw) {
            if (answer instanceof RuntimeException failure) {
                throw failure;
            }
            return answer;
        }
    }

    static class ChildRouter extends Router {
    }

    /**
     * This always returns a ChildRouter, so canonical has to find
     * coppergolemsmartsorter$canonicalKey when it is declared on a superclass.
     */
    private static Router router(Object answer) {
        Router router = new ChildRouter();
        router.answer = answer;
        return router;
    }

    @Test
    void canonicalKeyFallsBackWhenTheRouterCannotAnswer() {
        Object raw = new Object();
        // An answer that is not a string is turned into text, so 42 becomes "42".
        assertEquals("42", LogicalContainerKey.canonical(router(42), raw, "fallback"));
        // With a null fallback the result is null, even though the router answers "key".
        assertNull(LogicalContainerKey.canonical(router("key"), raw, null));
        // A missing router, a null answer, a blank answer and a thrown exception all end in the
        // fallback.
        for (Router router : new Router[]{null, router(null), router(" "), router(new IllegalStateException())}) {
            assertEquals("fallback", LogicalContainerKey.canonical(router, raw, "fallback"));
        }
        // A null raw object gets the fallback even from a router that would answer, and so does an
        // object that has no such method.
        assertEquals("fallback", LogicalContainerKey.canonical(router("key"), null, "fallback"));
        assertEquals("fallback", LogicalContainerKey.canonical(new Object(), raw, "fallback"));
        // The behaviour answers through the method its mixin adds: a single chest is its own position.
        class_3218 level = new class_3218();
        class_2338 pos = new class_2338(1, 64, 2);
        // Builds a chest at (1, 64, 2) and registers it in the level, so that
        // tryCreatePossibleTarget finds the same block entity at that position and returns a
        // target.
        class_2595 chest = new class_2595(pos, new class_2680(new class_2281(class_2960.parse("key:chest"), Set.of())));
        level.addBlockEntity(chest);
        TransportItemTarget target = TransportItemTarget.tryCreatePossibleTarget(chest, level);
        assertEquals(pos.toString(), LogicalContainerKey.canonical(new TransportItemsBetweenContainers(), target, "fallback"));
    }
}

/*
 * Drives whole scenarios of golems, mobs, input containers and chests through Scenario scripts,
 * one line per step, and checks the results. Every step prints into one shared buffer, and the
 * step helper resets it first so each call returns only that step's output. The tests cover how a
 * sneak-use cycles the mode, how the mode is saved and loaded, the final chest layout in each of
 * the three sorter modes, moving stored stacks to their home, the idle pause, plain Normal mode
 * and which mobs push each other. Chest contents are read back by registry id and summed count.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.ModMemoryTypes;

import example.Scenario;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.knot.Knot;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, through the launcher's loader with the mod's mixins applied to the stand-ins.
 */
class JobsTest {
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeAll
    static void launch() {
        Knot.launch();
    }

    private Scenario run(String... lines) {
        // The PrintStream flushes automatically, so a step's output is already in the buffer when
        // step reads it.
        return Scenario.run(List.of(lines), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    private String step(Scenario scenario, String line) {
        // Clearing the buffer before the step keeps output from earlier steps out of the returned
        // string.
        output.reset();
        scenario.step(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    // Item id to count of everything in the container.
    private static Map<String, Integer> contents(Scenario scenario, int x, int y, int z) {
        class_1263 container = scenario.container(x, y, z);
        Map<String, Integer> result = new TreeMap<>();
        for (int slot = 0; slot < container.method_5439(); slot++) {
            class_1799 stack = container.method_5438(slot);
            if (!stack.method_7960()) {
                // Counts add up by item id across slots, ignoring tags, so two oak log stacks of
                // 20 and 10 show as 30.
                result.merge(class_7923.field_41178.method_10221(stack.method_7909()).toString(), stack.method_7947(), Integer::sum);
            }
        }
        return result;
    }

    private static Set<Set<String>> kindsPerChest(Scenario scenario, int[][] chests) {
        // Empty chests are dropped and the result is a set, so the check does not depend on which
        // chest got which kinds.
        return Stream.of(chests).map(at -> contents(scenario, at[0], at[1], at[2]).keySet())
                .filter(kinds -> !kinds.isEmpty()).collect(Collectors.toSet());
    }

    private static int mode(Scenario scenario, String name) {
        return SorterModeManager.getMode(scenario.entity(name));
    }

    private static Integer cooldown(Scenario scenario, String name) {
        // Null when the golem has no transport cooldown memory.
        return ((class_1309) scenario.entity(name)).method_18868()
                .method_18904(ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get()).orElse(null);
    }

    // Ticks until the golem's transport cooldown is set, at most limit ticks; returns its value.
    private static int tickUntilCooldown(Scenario scenario, String name, int limit) {
        // Stops at the first tick the memory appears; if it never appears within the limit,
        // unboxing the null result into int throws and fails the test.
        for (int tick = 0; tick < limit && cooldown(scenario, name) == null; tick++) {
            scenario.step("tick 1");
        }
        return cooldown(scenario, name);
    }

    /**
     * The three destination chests at x 5, beside the input at 2 64 0 used by the sorting tests.
     */
    private static final int[][] CHESTS = {{5, 64, 0}, {5, 64, 3}, {5, 64, -3}};

    @Test
    void sneakUseCyclesTheModeOnTheServerOnly() {
        Scenario scenario = run("golem g 0 64 0", "mob m 0 64 4");
        // Four sneak uses walk Smart, Category and Mod, then back to Normal; replaceFirst drops
        // the first line starting with "> " before the compare.
        for (String name : new String[]{"Smart Sorter", "Category Sorter", "Mod Sorter", "Normal"}) {
            assertEquals("SUCCESS\naction bar: Copper Golem Mode: " + name + "\n", step(scenario, "use g sneak").replaceFirst("> .*\n", ""));
        }
        assertEquals(0, mode(scenario, "g"));
        // A plain use, a sneak use with the off hand and a sneak use on a mob that is not a golem
        // all answer PASS.
        for (String line : new String[]{"use g", "use g sneak offhand", "use m sneak"}) {
            assertTrue(step(scenario, line).endsWith("\nPASS\n"), line);
        }
        // On the client a sneak use answers SUCCESS, yet the mode stays 0.
        assertTrue(step(scenario, "use g sneak client").endsWith("\nSUCCESS\n"));
        assertEquals(0, mode(scenario, "g"));
        step(scenario, "use g sneak");
        // The next server-side sneak use gives 1, which shows the client use did not advance the
        // cycle.
        assertEquals(1, mode(scenario, "g"));
    }

    @Test
    void theModeIsSavedAndLoadedWithTheGolem(@TempDir Path folder) throws Exception {
        Path saved = folder.resolve("golem.txt");
        Path other = folder.resolve("other.txt");
        Files.writeString(other, "{Health:20}");
        // Two sneak uses put g in mode 2 before it is saved and the file is loaded into h.
        Scenario scenario = run("golem g 0 64 0", "golem h 0 64 9", "use g sneak", "use g sneak", "save g " + saved, "load h " + saved);
        // The file holds 3 for a golem in mode 2, so the stored number is not the mode itself.
        assertEquals("{CopperGolemSmartSorterModeV94:3}", Files.readString(saved));
        assertEquals(2, mode(scenario, "h"));
        scenario.step("load h " + other);
        // Loading data without the mode key leaves h's mode unchanged at 2.
        assertEquals(2, mode(scenario, "h"));
    }

    @Test
    void smartSorterKeepsEachKindTogetherAndTopsUpBeforeEmptySlots() {
        Scenario scenario = run(
                "input 2 64 0 minecraft:oak_log*20#minecraft:logs+block minecraft:cobblestone*30+block"
                        + " minecraft:oak_log*10#minecraft:logs+block minecraft:iron_ingot*5#c:ingots",
                "chest 5 64 0", "chest 5 64 3", "chest 5 64 -3", "golem g 3 64 0");
        // The stored cobblestone lies in slot 2, behind two empty slots.
        scenario.container(5, 64, 0).method_5447(2, new class_1799(class_1792.of("minecraft:cobblestone", List.of(), true, false), 40));
        // One sneak use selects Smart Sorter.
        scenario.step("use g sneak");
        // Ticks, at most 300, until the first cobblestone delivery changes the 40 in chest 5 64 0.
        for (int tick = 0; tick < 300 && contents(scenario, 5, 64, 0).get("minecraft:cobblestone") == 40; tick++) {
            scenario.step("tick 1");
        }
        // 40 became 56: the first delivery topped up the stored stack in slot 2 and did not fill
        // the empty slot 0.
        assertEquals(56, scenario.container(5, 64, 0).method_5438(2).method_7947());
        scenario.step("tick 600");
        assertEquals(Map.of(), contents(scenario, 2, 64, 0));
        // All cobblestone ends in one chest, the 40 stored plus the 30 from the input.
        assertEquals(Map.of("minecraft:cobblestone", 70), contents(scenario, 5, 64, 0));
        assertEquals(Set.of(Set.of("minecraft:cobblestone"), Set.of("minecraft:oak_log"), Set.of("minecraft:iron_ingot")),
                kindsPerChest(scenario, CHESTS));
    }

    @Test
    void categorySorterPutsOneCategoryInEachChest() {
        Scenario scenario = run(
                "input 2 64 0 minecraft:oak_log*10#minecraft:logs+block minecraft:iron_ingot*5#c:ingots minecraft:bread*3+food"
                        + " minecraft:birch_log*7#minecraft:logs+block minecraft:gold_ingot*4#c:ingots minecraft:apple*6+food",
                "chest 5 64 0", "chest 5 64 3", "chest 5 64 -3", "golem g 3 64 0", "use g sneak", "use g sneak", "tick 600");
        assertEquals(Map.of(), contents(scenario, 2, 64, 0));
        assertEquals(Set.of(Set.of("minecraft:oak_log", "minecraft:birch_log"), Set.of("minecraft:iron_ingot", "minecraft:gold_ingot"),
                Set.of("minecraft:bread", "minecraft:apple")), kindsPerChest(scenario, CHESTS));
    }

    @Test
    void modSorterPutsOneNamespaceInEachChest() {
        Scenario scenario = run(
                "input 2 64 0 minecraft:stone*10+block create:cogwheel*4 minecraft:dirt*6+block create:shaft*8 farmersdelight:tomato*5+food",
                "chest 5 64 0", "chest 5 64 3", "chest 5 64 -3", "golem g 3 64 0", "use g sneak", "use g sneak", "use g sneak", "tick 600");
        assertEquals(Map.of(), contents(scenario, 2, 64, 0));
        assertEquals(Set.of(Set.of("minecraft:stone", "minecraft:dirt"), Set.of("create:cogwheel", "create:shaft"),
                Set.of("farmersdelight:tomato")), kindsPerChest(scenario, CHESTS));
    }

    @Test
    void storedStacksOutsideTheirHomeAreMovedHome() {
        // The chest with 40 cobblestone holds more than the one with 5, so it becomes the
        // cobblestone home: 40 + 5 = 45 there, while the dirt stays put.
        Scenario scenario = run("input 2 64 0", "chest 5 64 0 minecraft:cobblestone*40+block",
                "chest 5 64 3 minecraft:cobblestone*5+block minecraft:dirt*20+block", "golem g 3 64 0", "use g sneak", "tick 400");
        assertEquals(Map.of("minecraft:cobblestone", 45), contents(scenario, 5, 64, 0));
        assertEquals(Map.of("minecraft:dirt", 20), contents(scenario, 5, 64, 3));
    }

    @Test
    void withNothingToMoveTheGolemPausesAtTheInput() {
        // The input is empty and the chest holds only dirt, so the golem has nothing to move.
        Scenario scenario = run("input 2 64 0", "chest 8 64 0 minecraft:dirt*20+block", "golem g 8 64 2", "use g sneak");
        assertEquals(100, tickUntilCooldown(scenario, "g", 200));
        class_1297 golem = scenario.entity("g");
        class_243 paused = golem.method_19538();
        // After the cooldown is set, the golem is held near the input block.
        assertTrue(new class_2338(2, 64, 0).method_19770(paused) <= 4, "paused beside the input");
        scenario.step("tick 40");
        // Forty ticks later it has not moved and the cooldown fell from 100 to 60, one per tick.
        assertEquals(paused.method_1022(golem.method_19538()), 0.0);
        assertEquals(60, cooldown(scenario, "g"));
        // Leaving the sorter modes ends the pause at once.
        for (int use = 0; use < 3; use++) {
            // Three more sneak uses take Smart Sorter through Category and Mod back to Normal.
            scenario.step("use g sneak");
        }
        scenario.step("tick 1");
        assertEquals(null, cooldown(scenario, "g"));
    }

    @Test
    void normalModeIsThePlainGolemWithAShorterIdleCooldown() {
        // The golem is never sneak-used, so it stays in Normal mode: the logs go to the empty
        // chest and the stored cobblestone is not gathered together.
        Scenario scenario = run("input 2 64 0 minecraft:oak_log*20#minecraft:logs+block",
                "chest 5 64 0 minecraft:cobblestone*3+block", "chest 5 64 3",
                "chest 5 64 -3 minecraft:cobblestone*5+block minecraft:dirt*20+block", "golem g 3 64 0");
        assertEquals(100, tickUntilCooldown(scenario, "g", 600));
        assertEquals(Map.of(), contents(scenario, 2, 64, 0));
        assertEquals(Map.of("minecraft:cobblestone", 3), contents(scenario, 5, 64, 0));
        assertEquals(Map.of("minecraft:oak_log", 20), contents(scenario, 5, 64, 3));
        assertEquals(Map.of("minecraft:cobblestone", 5, "minecraft:dirt", 20), contents(scenario, 5, 64, -3));
    }

    @Test
    void golemsDoNotPushEachOtherButOtherMobsDo() {
        // a and b start on the same spot, as do c and m; after 20 ticks the two golems still
        // coincide, while the mob has pushed c more than 0.5 away.
        Scenario scenario = run("golem a 0 64 0", "golem b 0 64 0", "golem c 0 64 20", "mob m 0 64 20", "tick 20");
        assertEquals(0.0, scenario.entity("a").method_19538().method_1022(scenario.entity("b").method_19538()));
        assertTrue(scenario.entity("c").method_19538().method_1022(scenario.entity("m").method_19538()) > 0.5);
    }
}

/*
 * Checks the private static category rules of SorterModeManager by calling them through
 * reflection. The three tests cover categoryIndex on single items, the path-segment tag matchers
 * tagFamily and tagExactOrChild, and groupsFor's partition of the categories. Each test builds its
 * input, calls one rule by name and compares the answer with fixed numbers.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.fabricmc.loader.impl.launch.knot.Knot;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2281;
import net.minecraft.class_2960;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SorterModeManager's category rules: categoryIndex, tag matching and the category groups. */
class CategoryRulesTest {
    @BeforeAll
    static void launch() {
        // Runs once, before any test, so the net.minecraft classes used below are loaded through
        // the launcher.
        Knot.launch();
    }

    private static Object call(String name, Object... args) throws Exception {
        // Matches on name and argument count only, so each name called here needs exactly one
        // declared method of that arity; the null receiver means that method must be static.
        for (Method method : SorterModeManager.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Reached only when no declared method has both the name and the argument count.
        throw new NoSuchMethodException(name);
    }

    private static int category(class_1799 stack) throws Exception {
        return (int) call("categoryIndex", stack);
    }

    // Ids are unique to this test: the stand-in registry keeps items, and their tags, per JVM.
    private static int category(String id, boolean block, boolean food, String... tags) throws Exception {
        // Builds a one-item stack of a new item with the given tags and block and food flags, then
        // categorises it.
        return category(new class_1799(class_1792.of(id, List.of(tags), block, food), 1));
    }

    @Test
    void categoryIndexTakesTheFirstMatchingRule() throws Exception {
        // An item with two tags still gets a single index, the one the earliest matching rule
        // yields.
        assertEquals(5, category("cat:ore_gem", false, false, "c:gems", "c:ores"));
        assertEquals(6, category("cat:coal", false, false, "minecraft:coals"));
        // Only minecraft:coals counts for coal; other namespaces' coals tags do not.
        assertEquals(24, category("cat:other_coal", false, false, "othermod:coals"));
        // Food comes from the item's FoodProperties (isEdible's key maps to copy, not isEdible).
        assertEquals(13, category("cat:meal", false, true));
        // A block item with a matching tag gets that rule's index, not the plain-block fallback 0
        // checked below.
        assertEquals(3, category("cat:log", true, false, "minecraft:logs_that_burn"));
        // Block types are recognised by their Mojang names through the class table.
        class_1747 crate = new class_1747(new class_2281(class_2960.parse("cat:crate"), Set.of()));
        assertEquals(17, category(new class_1799(crate, 1)));
        // Unmatched: a block item falls to 0, any other item and an empty stack to 24.
        assertEquals(0, category("cat:plain_block", true, false));
        assertEquals(24, category("cat:plain_item", false, false));
        assertEquals(24, category(class_1799.field_8037));
    }

    private static boolean family(String family, String tag) throws Exception {
        // Wraps the single tag in a set; tagFamily takes the item's tag set and a family segment.
        return (boolean) call("tagFamily", Set.of(tag), family);
    }

    private static boolean exactOrChild(String id, String tag) throws Exception {
        return (boolean) call("tagExactOrChild", Set.of(tag), id);
    }

    @Test
    void tagMatchingUsesWholePathSegments() throws Exception {
        // The family matches as a whole segment of the path, whether it is the full path, the
        // first, the last or a middle segment.
        for (String tag : List.of("c:ores", "forge:ores/iron", "c:x/ores", "a:x/ores/y")) {
            assertTrue(family("ores", tag), tag);
        }
        // Neither "iron_ores", which only contains the word, nor a namespace named "ores" counts
        // as the family.
        assertFalse(family("ores", "c:iron_ores"));
        assertFalse(family("ores", "ores:iron"));
        assertTrue(exactOrChild("minecraft:logs", "minecraft:logs"));
        assertTrue(exactOrChild("minecraft:logs", "minecraft:logs/oak"));
        // The path must equal the id's path or continue with "/", and the namespace must match
        // too.
        assertFalse(exactOrChild("minecraft:logs", "minecraft:logs_that_burn"));
        assertFalse(exactOrChild("minecraft:logs", "c:logs"));
    }

    @SuppressWarnings("unchecked")
    private static List<List<Integer>> groups(int wanted) throws Exception {
        return (List<List<Integer>>) call("groupsFor", wanted);
    }

    @Test
    void groupsForPartitionsTheCategories() throws Exception {
        // Categories run from 0 to 24, so a full partition holds these 25 numbers.
        List<Integer> all = IntStream.range(0, 25).boxed().toList();
        assertEquals(List.of(all), groups(1));
        // Order inside a group is asserted as given, so 15 and 16 come before 13 and 14 in the
        // second group.
        assertEquals(List.of(List.of(0, 1, 2, 3, 4, 17, 18), List.of(5, 6, 7, 8, 15, 16, 13, 14),
                List.of(9, 10, 11, 12, 19, 20, 21, 22, 23, 24)), groups(3));
        // Past five, the first largest group is halved, the larger half first.
        assertEquals(List.of(List.of(0, 1, 2, 3), List.of(4, 17, 18), List.of(5, 6, 7), List.of(8, 15, 16),
                List.of(9, 10, 11, 12), List.of(13, 14), List.of(19, 20, 21, 22, 23, 24)), groups(7));
        // The range goes past both limits, so the group count is clamped: -1 and 0 give 1 group,
        // 30 gives 25.
        for (int wanted = -1; wanted <= 30; wanted++) {
            List<List<Integer>> groups = groups(wanted);
            assertEquals(Math.max(1, Math.min(25, wanted)), groups.size(), "groups for " + wanted);
            List<Integer> flat = new ArrayList<>();
            groups.forEach(flat::addAll);
            // Sorting the flattened groups before comparing checks that each category occurs
            // exactly once, whatever the grouping order.
            flat.sort(null);
            assertEquals(all, flat, "every category exactly once for " + wanted);
        }
    }
}

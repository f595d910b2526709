// The example: runs a scenario file in the stand-in world and prints what happened.
package example;

import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3708;
import net.minecraft.class_3719;
import net.minecraft.class_3966;

/**
 * Commands, one a line (blank lines and lines starting with # are skipped):
 * input|chest|barrel X Y Z ITEM..., golem|mob NAME X Y Z, use NAME [sneak] [offhand] [client],
 * tick N, save NAME FILE, load NAME FILE, print. ITEM is ns:path*count, then any of #tag, +block, +food.
 */
public final class Scenario {
    private static final Pattern ITEM = Pattern.compile("([^*#+]+)(?:\\*(\\d+))?((?:[#+][^#+]+)*)");
    private static final Pattern MARK = Pattern.compile("([#+])([^#+]+)");

    private final class_2248 copperChest = new class_2281(class_2960.parse("copperagebackport:copper_chest"), Set.of(ModTags.Blocks.COPPER_CHESTS));
    private final class_2248 chest = new class_2281(class_2960.parse("minecraft:chest"), Set.of());
    private final class_2248 barrel = new class_3708(class_2960.parse("minecraft:barrel"), Set.of());
    private final class_3218 level = new class_3218();
    private final Map<class_2338, String> containers = new LinkedHashMap<>();
    private final Map<String, class_1297> entities = new LinkedHashMap<>();
    private final Map<String, String> kinds = new LinkedHashMap<>();
    private final PrintStream out;
    private class_1937 clientLevel;

    /** A living entity that is not a golem. */
    public static final class Mob extends class_1314 {
        public Mob(class_1937 level) {
            super(level);
        }
    }

    private Scenario(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: run-example.sh SCENARIO_FILE");
            System.exit(2);
        }
        run(Files.readAllLines(Path.of(args[0])), System.out);
    }

    /** Runs every line in a fresh world, printing to out, and returns the scenario for inspection. */
    public static Scenario run(List<String> lines, PrintStream out) {
        Scenario scenario = new Scenario(out);
        for (int i = 0; i < lines.size(); i++) {
            try {
                scenario.step(lines.get(i));
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException("line " + (i + 1) + ": " + lines.get(i).trim() + ": " + failure, failure);
            }
        }
        return scenario;
    }

    public class_3218 level() {
        return level;
    }

    public class_1297 entity(String name) {
        class_1297 entity = entities.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("no entity named " + name);
        }
        return entity;
    }

    public class_1263 container(int x, int y, int z) {
        return (class_1263) level.method_8321(new class_2338(x, y, z));
    }

    /** Runs one scenario line. */
    public void step(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        out.println("> " + String.join(" ", words));
        switch (words[0]) {
            case "input", "chest", "barrel" -> place(words);
            case "golem", "mob" -> spawn(words);
            case "use" -> use(words);
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    level.tick();
                }
            }
            case "save" -> save(words[1], Path.of(words[2]));
            case "load" -> load(words[1], Path.of(words[2]));
            case "print" -> print();
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void place(String[] words) {
        class_2338 pos = new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        class_2586 blockEntity = switch (words[0]) {
            case "input" -> new class_2595(pos, new class_2680(copperChest));
            case "chest" -> new class_2595(pos, new class_2680(chest));
            default -> new class_3719(pos, new class_2680(barrel));
        };
        class_1263 container = (class_1263) blockEntity;
        for (int i = 4; i < words.length; i++) {
            container.method_5447(i - 4, stack(words[i]));
        }
        level.addBlockEntity(blockEntity);
        containers.put(pos, words[0]);
    }

    /** Parses ns:path*count followed by any #tag, +block and +food. */
    static class_1799 stack(String text) {
        Matcher matcher = ITEM.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("bad item " + text);
        }
        List<String> tags = new ArrayList<>();
        boolean block = false;
        boolean food = false;
        Matcher mark = MARK.matcher(matcher.group(3));
        while (mark.find()) {
            if (mark.group(1).equals("#")) {
                tags.add(mark.group(2));
            } else if (mark.group(2).equals("block")) {
                block = true;
            } else if (mark.group(2).equals("food")) {
                food = true;
            } else {
                throw new IllegalArgumentException("unknown +" + mark.group(2) + " in " + text);
            }
        }
        class_1792 item = class_1792.of(matcher.group(1), tags, block, food);
        return new class_1799(item, matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)));
    }

    private void spawn(String[] words) {
        class_1297 entity = words[0].equals("golem") ? new CopperGolemEntity(level) : new Mob(level);
        entity.setPos(Integer.parseInt(words[2]) + 0.5, Integer.parseInt(words[3]), Integer.parseInt(words[4]) + 0.5);
        level.addEntity(entity);
        entities.put(words[1], entity);
        kinds.put(words[1], words[0]);
    }

    private void use(String[] words) {
        List<String> flags = Arrays.asList(words).subList(2, words.length);
        class_1297 target = entity(words[1]);
        boolean client = flags.contains("client");
        if (client && clientLevel == null) {
            clientLevel = new class_1937(true);
        }
        class_1937 where = client ? clientLevel : level;
        class_1657 player = client ? new class_1657(clientLevel) : new class_3222(level);
        player.setShiftKeyDown(flags.contains("sneak"));
        class_1268 hand = flags.contains("offhand") ? class_1268.OFF_HAND : class_1268.MAIN_HAND;
        class_1269 result = UseEntityCallback.EVENT.invoker().interact(player, where, hand, target, new class_3966(target));
        out.println(result.name());
        for (String text : player.actionBar()) {
            out.println("action bar: " + text);
        }
    }

    private void save(String name, Path file) {
        class_2487 tag = entity(name).method_5647(new class_2487());
        try {
            Files.writeString(file, tag.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        out.println("saved " + tag);
    }

    private void load(String name, Path file) {
        String text;
        try {
            text = Files.readString(file).trim();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        class_2487 tag = new class_2487();
        String body = text.substring(1, text.length() - 1).trim();
        if (!body.isEmpty()) {
            for (String entry : body.split(",")) {
                int colon = entry.lastIndexOf(':');
                tag.method_10569(entry.substring(0, colon).trim(), Integer.parseInt(entry.substring(colon + 1).trim()));
            }
        }
        entity(name).method_5651(tag);
        out.println("loaded " + tag);
    }

    private void print() {
        containers.forEach((pos, kind) -> {
            class_1263 container = (class_1263) level.method_8321(pos);
            StringJoiner contents = new StringJoiner(", ");
            for (int slot = 0; slot < container.method_5439(); slot++) {
                class_1799 stack = container.method_5438(slot);
                if (!stack.method_7960()) {
                    contents.add(stack.toString());
                }
            }
            out.println(kind + " " + where(pos) + ": " + (contents.length() == 0 ? "empty" : contents));
        });
        entities.forEach((name, entity) -> {
            class_1799 held = entity instanceof class_1309 living ? living.method_6047() : class_1799.field_8037;
            out.println(kinds.get(name) + " " + name + " " + where(entity.method_24515()) + ": " + (held.method_7960() ? "empty" : held));
        });
        for (class_1799 dropped : level.dropped()) {
            out.println("dropped " + dropped);
        }
    }

    private static String where(class_2338 pos) {
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }
}

// Stand-in for Minecraft's Mob (intermediary class_1308): a living entity with custom AI and a navigation that walks to its brain's walk target.
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

public abstract class class_1308 extends class_1309 {
    private final class_1408 navigation = new class_1408(this);
    private final Set<class_1304> guaranteedDrops = EnumSet.noneOf(class_1304.class);

    protected class_1308(class_1937 level) {
        super(level);
    }

    public class_1408 method_5942() {
        return navigation;
    }

    public void method_25939(class_1304 slot) {
        guaranteedDrops.add(slot);
    }

    protected void method_5958() {
    }

    @Override
    protected void serverAiStep() {
        method_5958();
        navigation.tick();
    }
}

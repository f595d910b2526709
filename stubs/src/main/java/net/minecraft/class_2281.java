// Stand-in for Minecraft's ChestBlock (intermediary class_2281): a chest block, whose states carry a chest TYPE.
package net.minecraft;

import java.util.Set;

public class class_2281 extends class_2248 {
    public static final class_2754<class_2745> field_10770 = new class_2754<>("type", class_2745.class);

    public class_2281(class_2960 id, Set<class_6862<class_2248>> tags) {
        super(id, tags);
    }
}

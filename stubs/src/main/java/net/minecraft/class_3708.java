// Stand-in for Minecraft's BarrelBlock (intermediary class_3708): a barrel block.
package net.minecraft;

import java.util.Set;

public class class_3708 extends class_2248 {
    public class_3708(class_2960 id, Set<class_6862<class_2248>> tags) {
        super(id, tags);
    }
}

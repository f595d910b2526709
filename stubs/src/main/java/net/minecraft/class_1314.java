// Stand-in for Minecraft's PathfinderMob (intermediary class_1314): a mob that finds its way around.
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    protected class_1314(class_1937 level) {
        super(level);
    }
}

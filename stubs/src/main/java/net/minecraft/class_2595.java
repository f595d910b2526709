// Stand-in for Minecraft's ChestBlockEntity (intermediary class_2595): a chest block entity holding 27 item slots.
package net.minecraft;

public class class_2595 extends class_2624 {
    public class_2595(class_2338 pos, class_2680 state) {
        super(pos, state);
    }
}

// Stand-in for Minecraft's Path (intermediary class_11): a route to a target block.
package net.minecraft;

public class class_11 {
    private final class_2338 target;
    private final boolean reached;

    public class_11(class_2338 target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public class_2338 method_48() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }
}

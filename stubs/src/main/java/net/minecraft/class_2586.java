// Stand-in for Minecraft's BlockEntity (intermediary class_2586): data kept at a block position.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;
    private final class_2680 state;

    public class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }

    public class_2338 method_11016() {
        return pos;
    }

    public class_2680 method_11010() {
        return state;
    }
}

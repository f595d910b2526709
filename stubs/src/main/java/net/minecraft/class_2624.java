// Stand-in for Minecraft's BaseContainerBlockEntity (intermediary class_2624): a block entity holding 27 item slots.
package net.minecraft;

public abstract class class_2624 extends class_2586 implements class_1263 {
    /**
     * 27 slots for every subclass; Minecraft lets each block entity choose its size.
     */
    private final class_1277 items = new class_1277(27);

    protected class_2624(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    @Override
    public int method_5439() {
        return items.method_5439();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return items.method_5438(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items.method_5447(slot, stack);
    }

    @Override
    public class_1799 method_5434(int slot, int count) {
        return items.method_5434(slot, count);
    }

    @Override
    public void method_5431() {
        items.method_5431();
    }
}

// Stand-in for Minecraft's Player (intermediary class_1657): a player that records the action bar messages it is shown.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1657 extends class_1309 {
    private final List<String> actionBar = new ArrayList<>();

    public class_1657(class_1937 level) {
        super(level);
    }

    public void method_7353(class_2561 message, boolean actionBar) {
        if (actionBar) {
            this.actionBar.add(message.getString());
        }
    }

    public List<String> actionBar() {
        return actionBar;
    }
}

// Stand-in for Minecraft's Behavior (intermediary class_4097): a brain task that starts and ticks when its conditions hold.
package net.minecraft;

public abstract class class_4097<E extends class_1309> {
    protected boolean method_18919(class_3218 level, E entity) {
        return true;
    }

    protected void method_18920(class_3218 level, E entity, long gameTime) {
    }

    protected void method_18924(class_3218 level, E entity, long gameTime) {
    }

    /** Runs start then tick for this game tick when the extra start conditions hold. */
    public void tryRun(class_3218 level, E entity) {
        if (method_18919(level, entity)) {
            long gameTime = level.method_8510();
            method_18920(level, entity, gameTime);
            method_18924(level, entity, gameTime);
        }
    }
}

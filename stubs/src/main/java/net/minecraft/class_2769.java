// Stand-in for Minecraft's Property (intermediary class_2769): a named block state property.
package net.minecraft;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected class_2769(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public String toString() {
        return name;
    }
}

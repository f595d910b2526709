// Stand-in for Minecraft's TagKey (intermediary class_6862): a tag id within a registry.
package net.minecraft;

import java.util.Objects;

public final class class_6862<T> {
    private final class_2960 registry;
    private final class_2960 location;

    public class_6862(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    /**
     * Not in Minecraft's TagKey, whose create takes a registry key and a location instead of
     * strings.
     */
    public static <T> class_6862<T> create(String registry, String id) {
        return new class_6862<>(new class_2960("minecraft", registry), class_2960.parse(id));
    }

    public class_2960 comp_327() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_6862<?> tag && registry.equals(tag.registry) && location.equals(tag.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry + " / " + location + "]";
    }
}

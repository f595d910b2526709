// Stand-in for Minecraft's Block (intermediary class_2248): a block type with its id and block tags.
package net.minecraft;

import java.util.Set;

public class class_2248 {
    private final class_2960 id;
    private final Set<class_6862<class_2248>> tags;

    public class_2248(class_2960 id, Set<class_6862<class_2248>> tags) {
        this.id = id;
        this.tags = Set.copyOf(tags);
    }

    public Set<class_6862<class_2248>> tags() {
        return tags;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

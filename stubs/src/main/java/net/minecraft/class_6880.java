// Stand-in for Minecraft's Holder (intermediary class_6880): a registry entry and the tags it is in.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

public interface class_6880<T> {
    Stream<class_6862<T>> method_40228();

    // Stand-in for Minecraft's Holder$Reference (intermediary class_6880$class_6883): the tag set of a registered value.
    class class_6883<T> implements class_6880<T> {
        private final Set<class_6862<T>> tags = new LinkedHashSet<>();

        public void addTag(class_6862<T> tag) {
            tags.add(tag);
        }

        @Override
        public Stream<class_6862<T>> method_40228() {
            return tags.stream();
        }
    }
}

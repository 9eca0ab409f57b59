// Stand-in for Minecraft's Holder (net.minecraft.core): a reference to a registered value and its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Arrays;
import java.util.Set;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** A holder wrapping the value directly, in the given tags. */
    @SafeVarargs
    static <T> Holder<T> direct(T value, TagKey<T>... tags) {
        // Minecraft's direct holders carry no tags.
        return new Direct<>(value, Set.copyOf(Arrays.asList(tags)));
    }

    record Direct<T>(T value, Set<TagKey<T>> tags) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }
    }
}

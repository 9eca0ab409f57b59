// Stand-in for Minecraft's DataComponentType (net.minecraft.core.component): the key of one item data component.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** Component types are compared by identity. */
public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Codec<T> codec;

        /** Marks the component as saved with the stack, using the codec. */
        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            return new Simple<>(codec);
        }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;

        private Simple(Codec<T> codec) {
            this.codec = codec;
        }

        @Override
        public String toString() {
            return "DataComponentType[" + (codec == null ? "transient" : "persistent " + codec) + "]";
        }
    }
}

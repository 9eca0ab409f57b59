// Stand-in for DataFixerUpper's Codec (com.mojang.serialization): a marker for how a value is saved.
package com.mojang.serialization;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public String toString() {
            return "Bool";
        }
    };
    Codec<Integer> INT = new Codec<>() {
        @Override
        public String toString() {
            return "Int";
        }
    };
}

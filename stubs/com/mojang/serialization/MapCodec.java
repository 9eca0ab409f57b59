// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization): decodes a value from a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;

public abstract class MapCodec<A> {
    /** A codec that reads nothing and always yields the given value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject input) {
                return value;
            }
        };
    }

    /**
     * DataFixerUpper's decode takes DynamicOps and returns a DataResult.
     */
    public abstract A decode(JsonObject input);
}

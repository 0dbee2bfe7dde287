/* Stand-in for Mojang DataFixerUpper's DynamicOps (com.mojang.serialization): how a serialized
   form (e.g. NBT tags) is read and built. Small own shape: maps are read whole with getMap. */
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String s);
    T createList(Stream<T> values);
    T createLongList(LongStream values);
    /** Keys are made with createString. */
    T createMap(Map<T, T> entries);

    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<LongStream> getLongStream(T input);
    /** The entries of a map value by key. */
    DataResult<Map<String, T>> getMap(T input);
}

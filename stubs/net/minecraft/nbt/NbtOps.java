/* Stand-in for Minecraft's NbtOps (net.minecraft.nbt): DynamicOps over NBT tags. */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private NbtOps() {}

    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    @Override public Tag createList(Stream<Tag> values) {
        ListTag l = new ListTag();
        values.forEach(l::add);
        return l;
    }
    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }
    @Override public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override public DataResult<String> getStringValue(Tag in) {
        return in instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + in);
    }
    /**
     * Only a ListTag streams here; Minecraft's NbtOps streams any collection tag, so byte, int and
     * long arrays give an error in this stub instead of their elements.
     */
    @Override public DataResult<Stream<Tag>> getStream(Tag in) {
        return in instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + in);
    }
    @Override public DataResult<LongStream> getLongStream(Tag in) {
        return in instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsLongArray())) : DataResult.error(() -> "Not a long array: " + in);
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag in) {
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + in);
        Map<String, Tag> m = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) m.put(k, c.get(k));
        return DataResult.success(m);
    }
}

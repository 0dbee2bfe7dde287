/* Stand-in for Minecraft's PalettedContainer (net.minecraft.world.level.chunk): a 16x16x16 section of values,
   coded as {palette: [value...], data: [long...]} with packed palette indexes (none when one value). */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;
import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    public static final class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(16);
        final int size;
        private Strategy(int size) { this.size = size; }
    }

    private final Strategy strategy;
    private final Object[] values;

    /**
     * The registry argument is ignored: cells sit in a flat array of values with no palette or
     * global-id storage, unlike Minecraft's container.
     */
    public PalettedContainer(IdMapper<T> registry, T initial, Strategy strategy) {
        this.strategy = strategy;
        values = new Object[strategy.size * strategy.size * strategy.size];
        Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) { return (y * strategy.size + z) * strategy.size + x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }
    public void set(int x, int y, int z, T value) { values[index(x, y, z)] = value; }

    private static int bits(int paletteSize) {
        return paletteSize <= 1 ? 0 : Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    public static <T> Codec<PalettedContainer<T>> codecRW(IdMapper<T> registry, Codec<T> codec, Strategy strategy, T initial) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, PalettedContainer<T> c) {
                Map<Object, Integer> ids = new LinkedHashMap<>();
                int[] idx = new int[c.values.length];
                for (int i = 0; i < idx.length; i++) idx[i] = ids.computeIfAbsent(c.values[i], k -> ids.size());
                List<R> palette = new ArrayList<>();
                for (Object v : ids.keySet()) {
                    DataResult<R> r = codec.encodeStart(ops, (T) v);
                    if (r.isError()) return r;
                    palette.add(r.getOrThrow());
                }
                Map<R, R> map = new LinkedHashMap<>();
                map.put(ops.createString("palette"), ops.createList(palette.stream()));
                int bits = bits(ids.size());
                if (bits > 0) {
                    int perLong = 64 / bits;
                    long[] data = new long[(idx.length + perLong - 1) / perLong];
                    for (int i = 0; i < idx.length; i++) data[i / perLong] |= (long) idx[i] << (i % perLong * bits);
                    map.put(ops.createString("data"), ops.createLongList(LongStream.of(data)));
                }
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <R> DataResult<PalettedContainer<T>> parse(DynamicOps<R> ops, R input) {
                return ops.getMap(input).flatMap(m -> {
                    if (!m.containsKey("palette")) return DataResult.error(() -> "No palette");
                    DataResult<List<T>> pr = codec.listOf().parse(ops, m.get("palette"));
                    if (pr.isError()) return DataResult.error(() -> pr.errorMessage().orElse(""));
                    List<T> palette = pr.getOrThrow();
                    if (palette.isEmpty()) return DataResult.error(() -> "Empty palette");
                    PalettedContainer<T> c = new PalettedContainer<>(registry, palette.get(0), strategy);
                    int bits = bits(palette.size());
                    if (bits == 0) return DataResult.success(c);
                    if (!m.containsKey("data")) return DataResult.error(() -> "No data");
                    DataResult<LongStream> dr = ops.getLongStream(m.get("data"));
                    if (dr.isError()) return DataResult.error(() -> dr.errorMessage().orElse(""));
                    long[] data = dr.getOrThrow().toArray();
                    int perLong = 64 / bits;
                    // Only a short array is rejected; longer data is accepted and the extra longs
                    // ignored, whereas Minecraft's bit storage requires exactly the expected
                    // length.
                    if (data.length * perLong < c.values.length) return DataResult.error(() -> "Data too short");
                    long mask = (1L << bits) - 1;
                    for (int i = 0; i < c.values.length; i++) {
                        int id = (int) (data[i / perLong] >>> (i % perLong * bits) & mask);
                        if (id >= palette.size()) return DataResult.error(() -> "Bad palette index " + id);
                        c.values[i] = palette.get(id);
                    }
                    return DataResult.success(c);
                });
            }
        };
    }
}

/* Stand-in for Minecraft's IdMapper (net.minecraft.core): values numbered in the order added. */
package net.minecraft.core;

import java.util.*;

public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public void add(T value) {
        ids.put(value, values.size());
        values.add(value);
    }
    /** -1 when unknown. */
    public int getId(T value) { Integer i = ids.get(value); return i == null ? -1 : i; }
    public T byId(int id) { return id >= 0 && id < values.size() ? values.get(id) : null; }
    @Override public Iterator<T> iterator() { return values.iterator(); }
}

/* Stand-in for Minecraft's DataComponentType (net.minecraft.core.component): a typed key for item data. */
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}

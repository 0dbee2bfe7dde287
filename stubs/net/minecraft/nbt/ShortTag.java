/* Stand-in for Minecraft's ShortTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;
    private ShortTag(short v) { value = v; }
    /**
     * Always a new instance; Minecraft caches small values.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeShort(value); }
    @Override public int sizeInBytes() { return 10; }
    @Override public String toString() { return value + "s"; }
}

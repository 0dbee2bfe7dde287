/* Stand-in for Minecraft's LongTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;
    private LongTag(long v) { value = v; }
    /**
     * Always a new tag; the game hands out cached tags for -128 to 1024.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeLong(value); }
    @Override public int sizeInBytes() { return 16; }
    @Override public String toString() { return value + "L"; }
}

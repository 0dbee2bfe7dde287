/* Stand-in for Minecraft's DoubleTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;
    private DoubleTag(double v) { value = v; }
    /**
     * Always a new tag; the game reuses one tag for 0.0.
     */
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeDouble(value); }
    @Override public int sizeInBytes() { return 16; }
    @Override public String toString() { return value + "d"; }
}

/* Stand-in for Minecraft's FloatTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;
    private FloatTag(float v) { value = v; }
    /**
     * Always a new tag; the game reuses one tag for 0.0F.
     */
    public static FloatTag valueOf(float v) { return new FloatTag(v); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(value); }
    @Override public int sizeInBytes() { return 12; }
    @Override public String toString() { return value + "f"; }
}

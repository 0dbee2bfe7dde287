/* Stand-in for Minecraft's IntTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;
    private IntTag(int v) { value = v; }
    /**
     * Always a new tag; the game hands out cached tags for -128 to 1024.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }
    @Override public byte getId() { return TAG_INT; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeInt(value); }
    @Override public int sizeInBytes() { return 12; }
    @Override public String toString() { return value + ""; }
}

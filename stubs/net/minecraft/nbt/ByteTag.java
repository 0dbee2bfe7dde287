/* Stand-in for Minecraft's ByteTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;
    private ByteTag(byte v) { value = v; }
    /**
     * Builds a new tag each call; the game hands out cached ones.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    public static ByteTag valueOf(boolean v) { return new ByteTag((byte) (v ? 1 : 0)); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeByte(value); }
    @Override public int sizeInBytes() { return 9; }
    @Override public String toString() { return value + "b"; }
}

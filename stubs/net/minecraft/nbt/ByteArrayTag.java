/* Stand-in for Minecraft's ByteArrayTag (net.minecraft.nbt). */
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override public int sizeInBytes() { return 24 + 1 * data.length; }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints like Arrays.toString, not the game's SNBT form such as [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(data); }
}

/* Stand-in for Minecraft's StringTag (net.minecraft.nbt). */
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;
    private StringTag(String v) { value = v; }
    public static StringTag valueOf(String v) { return new StringTag(java.util.Objects.requireNonNull(v)); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(value); }
    @Override public int sizeInBytes() { return 36 + 2 * value.length(); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    /**
     * Always double-quotes; Minecraft single-quotes text containing a double quote but no single
     * quote.
     */
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}

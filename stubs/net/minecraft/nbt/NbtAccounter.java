/* Stand-in for Minecraft's NbtAccounter (net.minecraft.nbt): a read quota (only its factories are used). */
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private NbtAccounter(long quota) { this.quota = quota; }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
}

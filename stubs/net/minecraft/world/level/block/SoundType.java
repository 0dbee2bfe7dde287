/* Stand-in for Minecraft's SoundType (net.minecraft.world.level.block): a block's sound set (volume and pitch only). */
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType EMPTY = new SoundType(1f, 1f), STONE = new SoundType(1f, 1f),
            WOOD = new SoundType(1f, 1f), GLASS = new SoundType(1f, 1f), METAL = new SoundType(1f, 1.5f),
            COPPER = new SoundType(1f, 1f), WOOL = new SoundType(1f, 1f);
    public final float volume, pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
}

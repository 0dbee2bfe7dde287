/* Stand-in for Minecraft's LevelReader (net.minecraft.world.level): a block getter with build limits. */
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    default int getMinBuildHeight() { return -64; }
    default int getMaxBuildHeight() { return 320; }
    boolean isClientSide();
}

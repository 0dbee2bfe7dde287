/* Stand-in for Minecraft's SimpleWaterloggedBlock (net.minecraft.world.level.block): marker for blocks that hold water. */
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {}

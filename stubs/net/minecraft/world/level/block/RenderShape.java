/* Stand-in for Minecraft's RenderShape (net.minecraft.world.level.block). */
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }

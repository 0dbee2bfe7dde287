/* Stand-in for Minecraft's BlockColors (net.minecraft.client.renderer.color.block): tints per block, white otherwise. */
package net.minecraft.client.renderer.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, Integer> tints = new HashMap<>();

    /** Host: give a block a fixed RGB tint. */
    public void register(Block block, int rgb) { tints.put(block, rgb); }

    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        Integer c = tints.get(state.getBlock());
        return c == null ? -1 : c;
    }
}

/* Stand-in for Minecraft's BakedModel (net.minecraft.client.resources.model): a block's model; here a unit cube
   drawn in one render type. */
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public record BakedModel(BlockState state, RenderType renderType) {
    public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) { return List.of(renderType); }
}

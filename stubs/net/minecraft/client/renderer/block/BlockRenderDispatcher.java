/* Stand-in for Minecraft's BlockRenderDispatcher (net.minecraft.client.renderer.block): a model per block state
   (one cube each) and single-block drawing into a buffer source. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> new BakedModel(s, RenderType.solid()));
    }

    /** Model-shaped blocks draw their cube, tinted by the block colours; other shapes draw nothing here. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (state.getRenderShape() != RenderShape.MODEL) return;
        BakedModel model = getBlockModel(state);
        int c = Minecraft.getInstance().getBlockColors().getColor(state, null, null, 0);
        for (RenderType rt : model.getRenderTypes(state, null, ModelData.EMPTY))
            modelRenderer.renderModel(pose.last(), buffers.getBuffer(rt), state, model,
                    (c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, light, overlay, ModelData.EMPTY, rt);
    }
}

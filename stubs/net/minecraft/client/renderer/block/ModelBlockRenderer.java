/* Stand-in for Minecraft's ModelBlockRenderer (net.minecraft.client.renderer.block): puts a model's cube faces,
   tinted, into a vertex consumer. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    private static final float[][] FACES = {
            {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0}, {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0},
            {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1}, {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0}, {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0}};
    private static final float[] UV = {0, 0, 0, 1, 1, 1, 1, 0};

    /**
     * Always draws a unit cube with fixed UVs and ignores the model, state, data and render type,
     * where Minecraft draws the model's baked quads.
     */
    public void renderModel(PoseStack.Pose pose, VertexConsumer out, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay, ModelData data, RenderType type) {
        for (float[] f : FACES)
            for (int v = 0; v < 4; v++)
                out.addVertex(pose, f[v * 3], f[v * 3 + 1], f[v * 3 + 2])
                        .setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), 255)
                        .setUv(UV[v * 2], UV[v * 2 + 1]).setOverlay(overlay).setLight(light)
                        .setNormal(pose, f[12], f[13], f[14]);
    }
}

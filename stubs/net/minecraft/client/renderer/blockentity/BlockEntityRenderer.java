/* Stand-in for Minecraft's BlockEntityRenderer (net.minecraft.client.renderer.blockentity): draws one block entity. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRenderer<T extends BlockEntity> {
    /**
     * Only render here, without the default culling and view-distance methods of Minecraft's
     * interface.
     */
    void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);
}

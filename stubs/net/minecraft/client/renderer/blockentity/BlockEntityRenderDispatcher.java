/* Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): renderers by
   block entity type (none unless registered). */
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Host: register a renderer for a type. */
    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRenderer<T> r) { renderers.put(type, r); }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E be) {
        return (BlockEntityRenderer<E>) renderers.get(be.getType());
    }
}

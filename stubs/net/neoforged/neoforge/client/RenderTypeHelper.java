/* Stand-in for NeoForge's RenderTypeHelper (net.neoforged.neoforge.client): the entity render type for a block layer. */
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {}

    public static RenderType getEntityRenderType(RenderType chunk, boolean cull) {
        String layer = chunk == RenderType.translucent() ? "translucent" : chunk == RenderType.solid() ? "solid" : "cutout";
        return RenderType.named("entity_" + layer + (cull ? "_cull" : ""));
    }
}

/* Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture): packed overlay coordinates. */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static int pack(int u, int v) { return u | v << 16; }

    public static final int NO_OVERLAY = pack(0, 10);
}

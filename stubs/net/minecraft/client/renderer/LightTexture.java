/* Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): packed block/sky light values. */
package net.minecraft.client.renderer;

public class LightTexture {
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static final int FULL_BRIGHT = pack(15, 15);
}

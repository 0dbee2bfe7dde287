/* Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): the core shaders, by name. */
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
}

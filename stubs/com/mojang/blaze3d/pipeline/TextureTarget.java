/* Stand-in for Mojang's TextureTarget (com.mojang.blaze3d.pipeline): an offscreen framebuffer of a given size. */
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        resize(width, height, onOsx);
    }
}

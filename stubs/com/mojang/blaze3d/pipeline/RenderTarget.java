/* Stand-in for Mojang's RenderTarget (com.mojang.blaze3d.pipeline): a framebuffer's size and ids, no pixels. */
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    /** Host-readable: the target last bound for writing. */
    public static RenderTarget bound;

    public int width, height;
    public final boolean useDepth;
    protected int colorTextureId = -1;
    public final float[] clearColor = {1, 1, 1, 0};
    public int filterMode;

    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    /**
     * Only records the size and a counter id for the colour texture; unlike the real class, it
     * creates no GL framebuffer or textures.
     */
    public void resize(int w, int h, boolean onOsx) {
        width = w;
        height = h;
        colorTextureId = nextId++;
    }

    public void setFilterMode(int mode) { filterMode = mode; }
    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r; clearColor[1] = g; clearColor[2] = b; clearColor[3] = a;
    }
    public void clear(boolean onOsx) {}
    public void bindWrite(boolean setViewport) { bound = this; }
    public void destroyBuffers() { colorTextureId = -1; if (bound == this) bound = null; }
    public int getColorTextureId() { return colorTextureId; }
}

/* Stand-in for Mojang's BufferBuilder (com.mojang.blaze3d.vertex): counts the vertices built, keeps no data. */
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public final VertexFormat.Mode mode;
    public final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    /**
     * Colour, UV, overlay, light and normal arguments are discarded here, unlike Mojang's
     * BufferBuilder, which writes each of them into the vertex data.
     */
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    public MeshData build() { return vertices == 0 ? null : new MeshData(mode, format, vertices); }

    public MeshData buildOrThrow() {
        MeshData m = build();
        if (m == null) throw new IllegalStateException("BufferBuilder was empty");
        return m;
    }
}

/* Stand-in for Mojang's RenderSystem (com.mojang.blaze3d.systems): render state kept in fields, no GPU. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

public final class RenderSystem {
    private RenderSystem() {}

    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f(), savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.ORTHOGRAPHIC_Z, savedSorting = sorting;
    public static boolean blend, depthTest;
    public static ShaderInstance shader;
    public static final float[] shaderColor = {1, 1, 1, 1};
    public static final int[] shaderTextures = new int[12];
    public static final Vector3f[] lights = {new Vector3f(), new Vector3f()};

    /**
     * Does nothing, unlike the real method, which clears the GL buffers named by mask.
     */
    public static void clear(int mask, boolean onOsx) {}
    public static void backupProjectionMatrix() { savedProjection = new Matrix4f(projection); savedSorting = sorting; }
    public static void restoreProjectionMatrix() { projection = savedProjection; sorting = savedSorting; }
    public static void setProjectionMatrix(Matrix4f m, VertexSorting s) { projection = new Matrix4f(m); sorting = s; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    /**
     * Empty here, while the real method makes the stack's current matrix the one that shaders draw
     * with.
     */
    public static void applyModelViewMatrix() {}
    public static void enableDepthTest() { depthTest = true; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}
    public static void setShaderLights(Vector3f a, Vector3f b) { lights[0].set(a); lights[1].set(b); }
    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }
    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static void setShaderTexture(int unit, int id) { shaderTextures[unit] = id; }
}

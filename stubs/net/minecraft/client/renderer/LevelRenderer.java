/* Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): the box helpers, feeding vertices
   (edges as line pairs, faces as quads) to the consumer. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** The 12 edges of a box, two vertices each, with the edge direction as normal. */
    public static void renderLineBox(PoseStack pose, VertexConsumer out, AABB b, float r, float g, float bl, float a) {
        PoseStack.Pose p = pose.last();
        double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                line(p, out, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], r, g, bl, a);
                line(p, out, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], r, g, bl, a);
                line(p, out, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], r, g, bl, a);
            }
    }

    private static void line(PoseStack.Pose p, VertexConsumer out, double x0, double y0, double z0,
                             double x1, double y1, double z1, float r, float g, float b, float a) {
        float nx = (float) (x1 - x0), ny = (float) (y1 - y0), nz = (float) (z1 - z0);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0) { nx /= len; ny /= len; nz /= len; }
        out.addVertex(p, (float) x0, (float) y0, (float) z0).setColor(r, g, b, a).setNormal(p, nx, ny, nz);
        out.addVertex(p, (float) x1, (float) y1, (float) z1).setColor(r, g, b, a).setNormal(p, nx, ny, nz);
    }

    /** The six faces of a box as quads. */
    public static void addChainedFilledBoxVertices(PoseStack pose, VertexConsumer out, double x0, double y0, double z0,
                                                   double x1, double y1, double z1, float r, float g, float b, float a) {
        // Six separate quads, 24 vertices, while Minecraft emits the faces chained as a triangle
        // strip for the debug filled box type, so vertex counts differ.
        PoseStack.Pose p = pose.last();
        float[] x = {(float) x0, (float) x1}, y = {(float) y0, (float) y1}, z = {(float) z0, (float) z1};
        int[][] faces = {{0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}, {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
                {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0}, {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
                {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1}, {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}};
        for (int[] f : faces)
            for (int v = 0; v < 12; v += 3)
                out.addVertex(p, x[f[v]], y[f[v + 1]], z[f[v + 2]]).setColor(r, g, b, a);
    }
}

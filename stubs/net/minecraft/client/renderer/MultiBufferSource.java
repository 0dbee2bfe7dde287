/* Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): vertex consumers per render type;
   the buffer source counts vertices and ended batches per type, and keeps nothing else. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Host-readable: vertices received and batches ended, per render type (since creation). */
        public final Map<RenderType, Integer> vertices = new HashMap<>(), batches = new HashMap<>();
        private final Map<RenderType, Integer> pending = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                public VertexConsumer addVertex(float x, float y, float z) {
                    vertices.merge(type, 1, Integer::sum);
                    pending.merge(type, 1, Integer::sum);
                    return this;
                }
                public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                public VertexConsumer setUv(float u, float v) { return this; }
                public VertexConsumer setUv1(int u, int v) { return this; }
                public VertexConsumer setUv2(int u, int v) { return this; }
                public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }

        public void endBatch(RenderType type) {
            if (pending.remove(type) != null) batches.merge(type, 1, Integer::sum);
        }

        public void endBatch() {
            for (RenderType t : pending.keySet()) batches.merge(t, 1, Integer::sum);
            pending.clear();
        }
    }
}

/*
 * Draws world-space wireframes every frame. While the zone tool is held in either hand, it draws
 * the selection between the tool's stored corners, plus the zone boxes and circle rings from the
 * last server sync. Whenever GuidanceClient has a current target, it also draws a gold outline of
 * that target's zone. zones, circles and zonesAt are written elsewhere and only read here, hence
 * volatile. All outlines share one lines buffer, which is ended once at the end and only if
 * something was drawn.
 */
package fr.cynolia.skyport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.cynolia.skyport.Reg;
import fr.cynolia.skyport.item.ZoneToolItem;
import fr.cynolia.skyport.net.Net;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Rendu de l'aperçu de sélection de l'outil de zone, des cadres de zones, des zones-cercles (anneau)
 * et de la zone de guidage. Données tenues par les synchronisations serveur → client.
 */
public final class ZoneRenderer {

    private ZoneRenderer() {}

    /** Zones proches (cadres colorés). */
    public static volatile List<Net.ZoneBox> zones = List.of();
    /** Zones-cercles et leur anneau. */
    public static volatile List<Net.Circle> circles = List.of();
    /** Instant (ms) de la dernière réception des zones. */
    public static volatile long zonesAt;

    static void render(RenderLevelStageEvent ev) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        PoseStack pose = ev.getPoseStack();
        Vec3 cam = ev.getCamera().getPosition();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buf.getBuffer(RenderType.lines());
        // Tracks whether any vertex was added, so the lines batch is only ended when there is
        // something to draw.
        boolean drew = false;
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);

        // Aperçu de sélection : cube du coin A au coin B (ou au seul coin A).
        ItemStack tool = mc.player.getMainHandItem().is(Reg.ZONE_TOOL.get()) ? mc.player.getMainHandItem()
                : mc.player.getOffhandItem().is(Reg.ZONE_TOOL.get()) ? mc.player.getOffhandItem()
                : ItemStack.EMPTY;
        if (!tool.isEmpty()) {
            Optional<BlockPos> a = ZoneToolItem.corner(tool, "a");
            Optional<BlockPos> bCorner = ZoneToolItem.corner(tool, "b");
            if (a.isPresent()) {
                // With only corner a set, b falls back to a, giving a one-block cube.
                BlockPos b = bCorner.orElse(a.get());
                new AABB(Vec3.atLowerCornerOf(a.get()), Vec3.atLowerCornerOf(b)).expandTowards(1, 1, 1);
                // Taking min and max per axis makes corner order irrelevant, and +1 on the max
                // side covers the far block: corners (5,0,5) and (3,2,3) give a box from (3,0,3)
                // to (6,3,6).
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(Math.min(a.get().getX(), b.getX()), Math.min(a.get().getY(), b.getY()),
                                Math.min(a.get().getZ(), b.getZ()),
                                Math.max(a.get().getX(), b.getX()) + 1, Math.max(a.get().getY(), b.getY()) + 1,
                                Math.max(a.get().getZ(), b.getZ()) + 1),
                        0.30f, 0.85f, 1f, 1f);
                drew = true;
            }

            // Zones reçues du serveur (couleur + cube), affichées tant qu'elles datent de moins de 3 s.
            if (System.currentTimeMillis() - zonesAt < 3000) {
                for (Net.ZoneBox zb : zones) {
                    int c = zb.color();
                    // Shrunk slightly so the wire sits just inside the zone's bounds.
                    AABB wire = zb.box().deflate(0.02);
                    if (zb.name().isEmpty()) // zone sans nom : simple liseré au sol
                        wire = new AABB(wire.minX, wire.minY + 0.05, wire.minZ, wire.maxX, wire.minY + 0.05, wire.maxZ);
                    // The packed 0xRRGGBB colour is split into 0 to 1 channels; unnamed zones get
                    // alpha 0.6 and named ones 0.9.
                    LevelRenderer.renderLineBox(pose, lines, wire,
                            ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f,
                            zb.name().isEmpty() ? 0.6f : 0.9f);
                    drew = true;
                }
                for (Net.Circle c : circles) {
                    ring(pose, lines, c);
                    drew = true;
                }
            }
        }
        // Guidage : contour doré de la zone vers laquelle le chemin pointe.
        Net.Guidance g = GuidanceClient.current;
        // The guidance outline is drawn whatever the player is holding.
        if (g != null) {
            LevelRenderer.renderLineBox(pose, lines, g.zone().inflate(0.03),
                    1f, 0.8f, 0.15f, 1f);
            drew = true;
        }

        pose.popPose();
        if (drew) buf.endBatch(RenderType.lines());
    }

    /** Anneau horizontal (polygone fin) d'une zone circulaire. */
    private static void ring(PoseStack pose, VertexConsumer lines, Net.Circle c) {
        PoseStack.Pose last = pose.last();
        // Segment count grows by 1.5 per block of radius and is held between 48 and 256: radius
        // 100 gives 150 segments, and radius 10 gives 48.
        int segs = (int) Math.max(48, Math.min(256, c.radius() * 1.5));
        int r = (c.color() >> 16) & 0xFF, g = (c.color() >> 8) & 0xFF, b = c.color() & 0xFF;
        for (int i = 0; i < segs; i++) {
            double a0 = i * 2 * Math.PI / segs, a1 = (i + 1) * 2 * Math.PI / segs;
            float x0 = (float) (c.x() + Math.cos(a0) * c.radius()), z0 = (float) (c.z() + Math.sin(a0) * c.radius());
            float x1 = (float) (c.x() + Math.cos(a1) * c.radius()), z1 = (float) (c.z() + Math.sin(a1) * c.radius());
            // Each segment's direction, normalised, is passed as the vertex normal, which the
            // lines render type uses to orient the line.
            float nx = x1 - x0, nz = z1 - z0, len = (float) Math.sqrt(nx * nx + nz * nz);
            // Vertices are pushed in pairs, one pair per segment, at the circle's y and with alpha
            // 230 out of 255.
            lines.addVertex(last, x0, (float) c.y(), z0).setColor(r, g, b, 230).setNormal(last, nx / len, 0, nz / len);
            lines.addVertex(last, x1, (float) c.y(), z1).setColor(r, g, b, 230).setNormal(last, nx / len, 0, nz / len);
        }
    }
}

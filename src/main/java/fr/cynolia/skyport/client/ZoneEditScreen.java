/*
 * Lets the player resize and move a zone box whose inclusive bounds live in ZoneEditor's static
 * fields, with a live 3D preview of the box. Each frame, draw() lays out the control column, whose
 * steppers and buttons call size() and move() to change those shared bounds. It then calls
 * drawView(), which asks rescan() to rebuild the cached block list only when the bounds changed,
 * and renders it using the yaw, pitch, zoom and pan state that the mouse handlers update. Save
 * sets saved before closing, so removed() ends the session only when the screen is left without
 * saving.
 */
package fr.cynolia.skyport.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.core.SizeClass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.lwjgl.opengl.GL11;

/**
 * Visual zone editor: the selection box is steered with directional buttons.
 *
 * <p>Directions are relative to the player's facing when the screen opened: {@code fwd} / {@code right}
 * follow that heading, and "width", "depth" and "height" are measured along it, not along world axes.
 *
 * <p>The 3D preview shows the blocks around the selection as well; blocks outside the box are drawn
 * dimmed.
 */
public class ZoneEditScreen extends SkyScreen {

    /**
     * Pixel width of the control column; the preview's x and width are derived from it.
     */
    private static final int CONTROLS = 150;
    private static final int MARGIN = 3;
    /**
     * Upper limit on block cells read by one rescan, margin included.
     */
    private static final long MAX_SCAN = 2_000_000;
    /**
     * Upper limit on blocks kept for drawing each frame.
     */
    private static final int MAX_DRAWN = 9000;

    /**
     * Set by the Save button just before closing, so removed() can tell a save from a cancel.
     */
    private boolean saved;
    private boolean isolate;
    private boolean dragging;
    /**
     * Yaw and pitch are orbit angles in degrees, zoom is a multiplier kept between 0.2 and 10, and
     * the pan values are screen-pixel offsets of the view centre.
     */
    private float yaw = 225, pitch = 30, zoom = 1, panX, panY;
    private double lastX, lastY;
    private int dragButton;
    /**
     * Time of the last left click in the preview, used to spot a double click within 300 ms.
     */
    private long lastClick;

    /**
     * inside marks a block within the selection itself; it decides between normal and dimmed
     * drawing and whether isolate mode hides it.
     */
    private record Shown(BlockPos pos, BlockState state, boolean inside) {}
    private final List<Shown> shown = new ArrayList<>();
    /**
     * Bounds key of the last rescan; rescan compares the current bounds against it to skip
     * unchanged frames.
     */
    private String scanned = "";
    /**
     * Model blocks inside the selection, counted before the hidden-block filter and the draw cap,
     * so it can exceed the number drawn.
     */
    private int inside;
    private boolean tooBig;

    /** "Forward": the way the player was facing when the screen opened. */
    private Direction fwd;

    public ZoneEditScreen() {
        super(Txt.t("screen.zone_edit"), 470, 274);
        LocalPlayer me = Minecraft.getInstance().player;
        // Entity.getDirection gives a horizontal facing, so fwd and right() are never UP or DOWN.
        fwd = me == null ? Direction.NORTH : me.getDirection();
        // Orbit starts from the player's own heading.
        if (me != null) yaw = me.getYRot() + 180;
    }

    /**
     * Shift makes every button and stepper act in steps of 5 instead of 1.
     */
    private static int step() { return Screen.hasShiftDown() ? 5 : 1; }

    /**
     * A quarter turn clockwise from fwd; for example, NORTH gives EAST.
     */
    private Direction right() { return fwd.getClockWise(); }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Push one face of the box out/in by {@code amount}, never past the zone limit. */
    private void size(Direction face, int amount) {
        // A positive amount pushes the chosen face outward and a negative one pulls it in. The
        // clamp keeps at least one block on that axis and at most max. Example: x0=0, x1=60,
        // max=64, size(EAST, 5) gives 65, clamped to 63, a width of 64. Shrinking size(WEST, -1)
        // with x0=x1=5 clamps x0 back to 5.
        int max = ZoneEditor.max;
        switch (face) {
            case EAST -> ZoneEditor.x1 = clamp(ZoneEditor.x1 + amount, ZoneEditor.x0, ZoneEditor.x0 + max - 1);
            case WEST -> ZoneEditor.x0 = clamp(ZoneEditor.x0 - amount, ZoneEditor.x1 - max + 1, ZoneEditor.x1);
            case SOUTH -> ZoneEditor.z1 = clamp(ZoneEditor.z1 + amount, ZoneEditor.z0, ZoneEditor.z0 + max - 1);
            case NORTH -> ZoneEditor.z0 = clamp(ZoneEditor.z0 - amount, ZoneEditor.z1 - max + 1, ZoneEditor.z1);
            case UP -> ZoneEditor.y1 = clamp(ZoneEditor.y1 + amount, ZoneEditor.y0, ZoneEditor.y0 + max - 1);
            case DOWN -> ZoneEditor.y0 = clamp(ZoneEditor.y0 - amount, ZoneEditor.y1 - max + 1, ZoneEditor.y1);
        }
    }

    /**
     * Shifts both bounds on each axis by the same amount, so the size never changes and no limit
     * is applied.
     */
    private void move(Direction dir, int amount) {
        int dx = dir.getStepX() * amount, dy = dir.getStepY() * amount, dz = dir.getStepZ() * amount;
        ZoneEditor.x0 += dx; ZoneEditor.x1 += dx;
        ZoneEditor.y0 += dy; ZoneEditor.y1 += dy;
        ZoneEditor.z0 += dz; ZoneEditor.z1 += dz;
    }

    /** Count of the box along a direction's own axis (size on that axis). */
    private int along(Direction dir) {
        // Opposite directions share an axis, so along(fwd) and along(fwd.getOpposite()) give the
        // same size.
        return switch (dir.getAxis()) {
            case X -> ZoneEditor.x1 - ZoneEditor.x0 + 1;
            case Y -> ZoneEditor.y1 - ZoneEditor.y0 + 1;
            case Z -> ZoneEditor.z1 - ZoneEditor.z0 + 1;
        };
    }

    /* ---------------- the preview view ---------------- */

    private int vx() { return px + CONTROLS + 12; }
    private int vy() { return py + 18; }
    private int vw() { return pw - CONTROLS - 20; }
    private int vh() { return ph - 26; }

    /**
     * Half-open test: the right and bottom edges belong to the view's neighbours.
     */
    private boolean inView(double mx, double my) {
        return mx >= vx() && mx < vx() + vw() && my >= vy() && my < vy() + vh();
    }

    /** Rebuild the list of blocks around the box — only when the box actually moved. */
    private void rescan() {
        // The six bounds joined into a key; any move or resize changes it and forces a new scan.
        String key = ZoneEditor.x0 + "," + ZoneEditor.y0 + "," + ZoneEditor.z0
                + "," + ZoneEditor.x1 + "," + ZoneEditor.y1 + "," + ZoneEditor.z1;
        if (key.equals(scanned)) return;
        scanned = key;
        // Cleared before the level check, so a frame with no level leaves an empty preview rather
        // than stale blocks.
        shown.clear();
        inside = 0;
        tooBig = false;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // Three blocks around the box horizontally, one block below and above.
        int x0 = ZoneEditor.x0 - MARGIN, x1 = ZoneEditor.x1 + MARGIN;
        int y0 = ZoneEditor.y0 - 1, y1 = ZoneEditor.y1 + 1;
        int z0 = ZoneEditor.z0 - MARGIN, z1 = ZoneEditor.z1 + MARGIN;
        // Computed in long so large boxes cannot overflow. A 120-cube box pads to 126x122x126 =
        // 1,936,872 cells and is scanned; a 122-cube box pads to 128x124x128 = 2,031,616 and is
        // refused.
        long cost = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // The list stays empty, and drawView shows a message instead of the preview.
        if (cost > MAX_SCAN) { tooBig = true; return; }

        List<Shown> all = new ArrayList<>();
        // Both positions are reused for every cell; pos.immutable() below takes a copy because pos
        // keeps changing.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    // Only blocks rendered as models are drawn.
                    if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
                    // Uses the unpadded bounds, so margin blocks count as surroundings.
                    boolean in = x >= ZoneEditor.x0 && x <= ZoneEditor.x1
                            && y >= ZoneEditor.y0 && y <= ZoneEditor.y1
                            && z >= ZoneEditor.z0 && z <= ZoneEditor.z1;
                    // Counted before the visibility test, so buried blocks still add to the zone
                    // count.
                    if (in) inside++;
                    // A block enclosed on all six sides by solid-rendering neighbours can't be seen: skip it.
                    boolean hidden = true;
                    // Neighbours just past the padded region are read from the level too, so edge
                    // blocks are judged by what really surrounds them.
                    for (Direction dir : Direction.values()) {
                        if (!level.getBlockState(probe.setWithOffset(pos, dir))
                                .isSolidRender(level, probe)) { hidden = false; break; }
                    }
                    if (!hidden) all.add(new Shown(pos.immutable(), state, in));
                }
            }
        }
        // Inside blocks first, so the draw cap drops the surroundings before the selection.
        all.sort((a, b) -> Boolean.compare(b.inside, a.inside));
        // List.sort is stable, so each group keeps its scan order. If more than 9000 blocks
        // remain, the surroundings are dropped first and then the later inside blocks.
        shown.addAll(all.size() > MAX_DRAWN ? all.subList(0, MAX_DRAWN) : all);
    }

    /** Dim a colour buffer so the blocks surrounding the zone read as scenery, not content. */
    private static final class Dim implements VertexConsumer {
        /**
         * Wraps a real buffer and forwards every call, altering only the colour.
         */
        private final VertexConsumer d;

        Dim(VertexConsumer d) { this.d = d; }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) { d.addVertex(x, y, z); return this; }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Full white (255,255,255) becomes (86,91,112), a darker, blue-leaning tint; alpha is
            // passed through unchanged.
            d.setColor((int) (r * 0.34), (int) (g * 0.36), (int) (b * 0.44), a);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) { d.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { d.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { d.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { d.setNormal(x, y, z); return this; }
    }

    private void drawView(GuiGraphics g) {
        int vx = vx(), vy = vy(), vw = vw(), vh = vh();
        ui.rect(vx, vy, vw, vh, 0xFF2B3A33);
        ui.frame(vx - 1, vy - 1, vw + 2, vh + 2, 0xFF151310);

        // Called every frame; after the first frame it returns at the key check unless the bounds
        // moved.
        rescan();
        if (tooBig) {
            ui.para(Txt.t("screen.zone_view_too_big"), vx + 8, vy + 8, vw - 16, Ui.SUB);
            return;
        }

        // Frame everything with a little room around; pull the camera back as the box grows.
        float ww = ZoneEditor.x1 - ZoneEditor.x0 + 1 + MARGIN * 2;
        // The 2 covers the one-block layer scanned above and below the box.
        float wh = ZoneEditor.y1 - ZoneEditor.y0 + 1 + 2;
        float wd = ZoneEditor.z1 - ZoneEditor.z0 + 1 + MARGIN * 2;
        // The padded box diagonal is fitted to 95% of the view's smaller side. For a 10x5x10 box,
        // ww=16, wh=7, wd=16, so the radius is about 23.7; with a 200 px side and zoom 1, that is
        // about 8 px per block.
        float radius = (float) Math.sqrt(ww * ww + wh * wh + wd * wd);
        float scale = Math.min(vw, vh) / radius * 0.95f * zoom;
        // Pivot on the middle of the selection.
        float cx = (ZoneEditor.x0 + ZoneEditor.x1 + 1) / 2f;
        // Bounds are inclusive block indices, so the box spans x0 to x1+1; for x0=0 and x1=3 the
        // centre is 2.
        float cy = (ZoneEditor.y0 + ZoneEditor.y1 + 1) / 2f;
        float cz = (ZoneEditor.z0 + ZoneEditor.z1 + 1) / 2f;

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = g.bufferSource();

        // Keeps rotated or panned geometry from spilling outside the preview rectangle.
        g.enableScissor(vx, vy, vx + vw, vy + vh);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Applied in this order: move to the view centre plus pan, scale with Y flipped because
        // screen Y grows downward, pitch, yaw, then shift so the selection centre is the pivot.
        pose.translate(vx + vw / 2f + panX, vy + vh / 2f + panY, 400f);
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-cx, -cy, -cz);

        // Inventory-style lighting for the block models.
        Lighting.setupForEntityInInventory();

        // Wraps each buffer on request, so surrounding blocks share the same render types but get
        // darkened colours.
        MultiBufferSource dimmed = type -> new Dim(buffers.getBuffer(type));
        BlockRenderDispatcher renderer = mc.getBlockRenderer();
        for (Shown s : shown) {
            // Isolate mode only filters at draw time; the scanned list and the count stay the
            // same.
            if (isolate && !s.inside) continue;
            pose.pushPose();
            pose.translate(s.pos.getX(), s.pos.getY(), s.pos.getZ());
            // Full-bright light, so caves and covered blocks are as readable as open ground.
            renderer.renderSingleBlock(s.state, pose, s.inside ? buffers : dimmed,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Flushes the block geometry before the line boxes are queued into the same buffer source.
        g.flush();

        // The selection outline, in white.
        var lines = buffers.getBuffer(RenderType.lines());
        // The maximum corner is +1 because the bounds name whole blocks inclusively.
        LevelRenderer.renderLineBox(pose, lines,
                new AABB(ZoneEditor.x0, ZoneEditor.y0, ZoneEditor.z0,
                        ZoneEditor.x1 + 1, ZoneEditor.y1 + 1, ZoneEditor.z1 + 1),
                1f, 1f, 1f, 1f);
        // The placement spot, inflated slightly to avoid z-fighting with the block already there.
        LevelRenderer.renderLineBox(pose, lines, new AABB(ZoneEditor.place).inflate(0.03),
                1f, 0.75f, 0.20f, 1f);
        // Flushed while the pose is still pushed, so the lines use the preview transform.
        g.flush();

        pose.popPose();
        // Returns the lighting to the state the rest of the GUI expects.
        Lighting.setupFor3DItems();
        g.disableScissor();
        // The 3D pass leaves its depth buffer behind: the widgets drawn after the pose.popPose()
        // must not be tested against our box.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // Overlays, in screen space, above the scissor.
        ui.chip(vx + 4, vy + 4, Txt.t("screen.zone_count", inside), 0xC0120B07, 0xFFFFFFFF);
        // Flips isolate; the label names the mode the button will switch to.
        ui.button(vx + 4, vy + vh - 20, 96, 16, Txt.t(isolate ? "screen.zone_show_all" : "screen.zone_isolate"),
                Ui.BUTTON, true, () -> isolate = !isolate);
    }

    /* ---------------- interaction ---------------- */

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets handled by the superclass take the click first, so buttons over the preview
        // still work.
        if (super.mouseClicked(mx, my, button)) return true;

        if (inView(mx, my)) {
            long now = System.currentTimeMillis();
            // A second left click within 300 ms resets pan and zoom; the orbit angles are kept.
            if (button == 0 && now - lastClick < 300) { panX = 0; panY = 0; zoom = 1; }
            if (button == 0) lastClick = now;
            // Any mouse button starts a drag; mouseDragged decides between orbit and pan from
            // dragButton.
            dragging = true;
            dragButton = button;
            lastX = mx;
            lastY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Deltas come from the stored last position rather than the event's dx and dy.
            float ex = (float) (mx - lastX), ey = (float) (my - lastY);
            // The middle button, or Shift with any button, pans; otherwise the drag orbits.
            if (dragButton == 2 || Screen.hasShiftDown()) {
                panX += ex;
                panY += ey;
            } else {
                yaw += ex * 0.8f;
                // Limited to ±89 degrees so the camera never tips over the vertical; a 100 px drag
                // adds 60 degrees.
                pitch = Math.max(-89f, Math.min(89f, pitch + ey * 0.6f));
            }
            lastX = mx;
            lastY = my;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Only the button that started the drag ends it.
        if (dragging && button == dragButton) { dragging = false; return true; }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (inView(mx, my)) {
            float before = zoom;
            // Each notch scales zoom by 1.15 or its inverse, kept between 0.2 and 10.
            zoom = Math.max(0.2f, Math.min(10f, zoom * (sy > 0 ? 1.15f : 1 / 1.15f)));
            // Zoom towards the cursor rather than the view centre.
            float ax = (float) (mx - (vx() + vw() / 2f)), ay = (float) (my - (vy() + vh() / 2f));
            float ratio = zoom / before;
            // Keeps the point under the cursor fixed. With ax=100, panX=0 and zoom going from 1 to
            // 1.15, panX becomes 100 - 100*1.15 = -15.
            panX = ax - (ax - panX) * ratio;
            panY = ay - (ay - panY) * ratio;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /* ---------------- the controls ---------------- */

    @Override
    void draw() {
        // Close if the editing session has ended.
        if (!ZoneEditor.active()) { onClose(); return; }

        ui.panel(px, py, pw, ph);
        ui.banner(px, py - 4, pw, Txt.t("screen.zone_edit_title", ZoneEditor.name));

        int cx = px + 8, w = CONTROLS, y = py + 18;

        // Sizes along world axes, used for the label and the size class.
        int sx = ZoneEditor.x1 - ZoneEditor.x0 + 1;
        int sy = ZoneEditor.y1 - ZoneEditor.y0 + 1;
        int sz = ZoneEditor.z1 - ZoneEditor.z0 + 1;
        ui.text(Txt.t("screen.zone_edit_size",
                sx + " x " + sy + " x " + sz,
                SizeClass.of(sx, sy, sz).name()), cx, y, w, Ui.GOLD);
        y += 14;

        // Width and depth are edited along the player's facing, height along the world's vertical.
        ui.stepper(cx, y, w, Txt.t("screen.zone_width"), String.valueOf(along(right())),
                true, () -> size(right(), -step()), () -> size(right(), step()));
        y += 28;
        // The minus and plus buttons move only one face each: the right-hand face for width, the
        // front face for depth, and the top face for height. The left, back and bottom faces
        // change only through the move buttons.
        ui.stepper(cx, y, w, Txt.t("screen.zone_depth"), String.valueOf(along(fwd)),
                true, () -> size(fwd, -step()), () -> size(fwd, step()));
        y += 28;
        ui.stepper(cx, y, w, Txt.t("screen.zone_height"), String.valueOf(sy),
                true, () -> size(Direction.UP, -step()), () -> size(Direction.UP, step()));
        y += 32;

        // Move buttons, relative to the player's facing.
        ui.text(Txt.t("screen.zone_move"), cx, y, w, Ui.SUB);
        y += 11;
        // Three columns with 2 px gaps; with w=150, each column is 48 px.
        int third = (w - 4) / 3, rowH = 16;
        ui.button(cx, y, third, rowH, Txt.t("screen.zone_down"), Ui.BUTTON, true, () -> move(Direction.DOWN, step()));
        ui.button(cx + third + 2, y, third, rowH, Txt.t("screen.zone_fwd"), Ui.BUTTON, true, () -> move(fwd, step()));
        ui.button(cx + (third + 2) * 2, y, third, rowH, Txt.t("screen.zone_up"), Ui.BUTTON, true, () -> move(Direction.UP, step()));
        ui.button(cx, y + rowH + 2, third, rowH, Txt.t("screen.zone_left"), Ui.BUTTON, true,
                () -> move(right().getOpposite(), step()));
        ui.button(cx + third + 2, y + rowH + 2, third, rowH, Txt.t("screen.zone_back"), Ui.BUTTON, true,
                () -> move(fwd.getOpposite(), step()));
        ui.button(cx + (third + 2) * 2, y + rowH + 2, third, rowH, Txt.t("screen.zone_right"), Ui.BUTTON, true,
                () -> move(right(), step()));
        y += rowH * 2 + 6;
        // para returns the bottom y of the wrapped text, so the second hint starts just below it.
        int helpBottom = ui.para(Txt.t("screen.zone_hint"), cx, y, w, Ui.HINT);
        ui.para(Txt.t("screen.zone_view_hint"), cx, helpBottom + 3, w, Ui.HINT);

        // Save and Cancel split the column width at the bottom of the panel.
        int by = py + ph - 24, bw = (w - 2) / 2;
        ui.button(cx, by, bw, 18, Txt.t("screen.save"), Ui.GO, true, () -> {
            // Set before onClose, because removed() checks it to decide whether to cancel the
            // session.
            saved = true;
            ZoneEditor.save();
            onClose();
        });
        ui.button(cx + bw + 2, by, bw, 18, Txt.t("screen.cancel"), Ui.BUTTON, true, this::onClose);

        // Drawn last, so the preview's overlays sit on top of the panel.
        drawView(ui.g);
    }

    @Override
    public void removed() {
        super.removed();
        // Leaving without saving ends the edit session.
        if (!saved && ZoneEditor.active()) {
            // Ending the session also makes any later draw() close at once, since it checks
            // ZoneEditor.active().
            ZoneEditor.stop();
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(Txt.t("zone.edit_cancelled"), true);
        }
    }
}

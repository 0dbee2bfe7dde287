/*
 * Keeps a client-side editing session for a zone frame in static fields. start fills these fields
 * from the server's ZoneEditStart reply and opens ZoneEditScreen, and the session stays live while
 * place is non-null. Each tick works out which frame face the player is looking at. Scroll input
 * then grows or shrinks that face, or shifts the whole frame when sneaking. Right-click, Enter or
 * save send the inclusive corners back as a ZoneEditSave and end the session, while Backspace or
 * moving too far away end it without sending anything. render and hud draw the frame, the aimed
 * face and a live size readout.
 */
package fr.cynolia.skyport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.core.SizeClass;
import fr.cynolia.skyport.net.Net;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Éditeur de zone en vol : étirer les faces du cadre au scroll, Maj = déplacer, clic-droit = valider.
 * Pur client ; les bornes sont renvoyées au serveur.
 */
public final class ZoneEditor {

    private ZoneEditor() {}

    /**
     * Block the session is tied to; null means no session, and every handler except start returns
     * early when it is null.
     */
    static BlockPos place;
    static String name = "";
    /** Bornes de travail de la zone (le cadre), mutables au scroll / déplacement. */
    static int x0, y0, z0, x1, y1, z1;
    /**
     * Largest allowed size on any axis, in blocks; scroll resizing keeps each side between 1 and
     * max, and tick widens the leave distance by this amount.
     */
    static int max;
    /**
     * Face under the player's gaze, set by tick and read by scroll and render; null when nothing
     * is aimed at or a screen is open.
     */
    static Direction face;

    static boolean active() { return place != null; }

    /** Ouvre l'éditeur depuis la réponse serveur. */
    public static void start(Net.ZoneEditStart s) {
        place = s.pos();
        name = s.name();
        max = s.maxSize();
        x0 = s.min().getX();
        y0 = s.min().getY();
        z0 = s.min().getZ();
        x1 = s.max().getX();
        y1 = s.max().getY();
        z1 = s.max().getZ();
        // Cleared so no stale face is acted on before the first tick recomputes it.
        face = null;
        Minecraft.getInstance().setScreen(new ZoneEditScreen());
    }

    /** Valide : envoi des bornes au serveur et sortie. */
    static void save() {
        if (!active()) return;
        PacketDistributor.sendToServer(new Net.ZoneEditSave(place,
                new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)));
        stop();
    }

    static void stop() {
        // Clearing place alone ends the session; the corner fields keep their last values until
        // the next start overwrites them.
        place = null;
        face = null;
    }

    private static AABB box() {
        // Corners are inclusive block coordinates, so the max side gets +1 to cover the last
        // block: x0=2 and x1=4 give a box from 2.0 to 5.0, three blocks wide.
        return new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!active()) return;
        // Aucune face visée tant qu'un écran est ouvert.
        if (mc.screen != null) {
            face = null;
            return;
        }
        // Ends the session without sending when the player is gone or farther than 64 plus max
        // blocks from the centre of place, e.g. beyond 96 blocks when max is 32.
        if (mc.player == null || mc.player.position().distanceTo(Vec3.atCenterOf(place)) > 64 + max) {
            stop();
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 far = eye.add(mc.player.getLookAngle().scale(160));
        AABB b = box();
        // AABB.clip only finds where a ray enters a box, so from inside the frame the ray is cast
        // backward from the far point toward the eye, which hits the face seen from within; side
        // then maps the hit point to a Direction, and a miss gives null.
        face = (b.contains(eye) ? b.clip(far, eye) : b.clip(eye, far)).map(p -> side(b, p)).orElse(null);
    }

    private static Direction side(AABB b, Vec3 p) {
        // A hit point counts as on a face plane within this tolerance; planes are tested in X, Y,
        // Z order, so a point on an edge or corner takes the first match, and SOUTH is the
        // fallback.
        double e = 0.001;
        if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    /** Scroll : étire la face visée ; Maj enfoncé = déplace toute la zone. N'intercepte PAS hors éditeur ni dans un écran. */
    static void scroll(InputEvent.MouseScrollingEvent ev) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.screen != null) return;
        // Cancelled even when no face is aimed at, so the wheel does nothing else while editing.
        ev.setCanceled(true);
        if (face == null || ev.getScrollDeltaY() == 0) return;
        // Only the sign of the scroll delta is used, so each event moves exactly one block
        // whatever its size.
        int dir = ev.getScrollDeltaY() > 0 ? 1 : -1;
        if (mc.player != null && mc.player.isShiftKeyDown()) {
            // Sneaking shifts both corners by the face's unit step, keeping the size: UP with
            // scroll up raises y0 and y1 by 1.
            x0 += face.getStepX() * dir;
            x1 += face.getStepX() * dir;
            y0 += face.getStepY() * dir;
            y1 += face.getStepY() * dir;
            z0 += face.getStepZ() * dir;
            z1 += face.getStepZ() * dir;
            return;
        }
        // Scrolling up always pushes the aimed face outward, hence the minus on the min-side
        // faces. The clamp keeps the size between 1 and max: with x0=10 and max=16, EAST stops at
        // x1=25, and shrinking stops at x1=x0.
        switch (face) {
            case EAST  -> x1 = clamp(x1 + dir, x0, x0 + max - 1);
            case WEST  -> x0 = clamp(x0 - dir, x1 - max + 1, x1);
            case UP    -> y1 = clamp(y1 + dir, y0, y0 + max - 1);
            case DOWN  -> y0 = clamp(y0 - dir, y1 - max + 1, y1);
            case SOUTH -> z1 = clamp(z1 + dir, z0, z0 + max - 1);
            case NORTH -> z0 = clamp(z0 - dir, z1 - max + 1, z1);
        }
    }

    private static int clamp(int v, int min, int maxV) {
        return Math.max(min, Math.min(maxV, v));
    }

    /** Clic-droit (use) : valide et sort (consomme l'action, sans animation du bras). */
    static void use(InputEvent.InteractionKeyMappingTriggered ev) {
        // Only the use-item action is taken; other interaction keys pass through untouched.
        if (!active() || !ev.isUseItem()) return;
        // Cancelling keeps the use action from reaching the world, and the swing is turned off so
        // the hand does not animate.
        ev.setCanceled(true);
        ev.setSwingHand(false);
        PacketDistributor.sendToServer(new Net.ZoneEditSave(place,
                new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)));
        stop();
    }

    /** Retour arrière = annuler ; Entrée = valider. */
    static void key(InputEvent.Key ev) {
        Minecraft mc = Minecraft.getInstance();
        // Only the initial press counts, so a held key does not repeat; keys are ignored while a
        // screen is open.
        if (!active() || mc.screen != null || ev.getAction() != GLFW.GLFW_PRESS) return;
        // Backspace discards the edited bounds; nothing is sent to the server.
        if (ev.getKey() == GLFW.GLFW_KEY_BACKSPACE) {
            stop();
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(Txt.t("zone.edit_cancelled"), true);
        } else if (ev.getKey() == GLFW.GLFW_KEY_ENTER) {
            PacketDistributor.sendToServer(new Net.ZoneEditSave(place,
                    new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)));
            stop();
        }
    }

    /** Rendu : cube en cours d'édition + face survolée mise en surbrillance. */
    static void render(RenderLevelStageEvent ev) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = ev.getPoseStack();
        Vec3 cam = ev.getCamera().getPosition();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // Box coordinates are in world space, so the pose is shifted by the camera position to
        // draw them relative to the view.
        pose.translate(-cam.x, -cam.y, -cam.z);
        AABB b = box();
        // Faces translucides : la sélection se lit de partout (dedans comme dehors).
        VertexConsumer fill = buf.getBuffer(RenderType.debugFilledBox());
        LevelRenderer.addChainedFilledBoxVertices(pose, fill, b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ,
                0.55f, 0.8f, 1f, 0.16f);
        if (face != null) {
            // The aimed face is drawn as a slab 0.04 thick that straddles its plane, so it stands
            // out from the coplanar fill of the frame.
            double t = 0.02;
            AABB q = switch (face) {
                case EAST -> new AABB(b.maxX - t, b.minY, b.minZ, b.maxX + t, b.maxY, b.maxZ);
                case WEST -> new AABB(b.minX - t, b.minY, b.minZ, b.minX + t, b.maxY, b.maxZ);
                case UP -> new AABB(b.minX, b.maxY - t, b.minZ, b.maxX, b.maxY + t, b.maxZ);
                case DOWN -> new AABB(b.minX, b.minY - t, b.minZ, b.maxX, b.minY + t, b.maxZ);
                case SOUTH -> new AABB(b.minX, b.minY, b.maxZ - t, b.maxX, b.maxY, b.maxZ + t);
                case NORTH -> new AABB(b.minX, b.minY, b.minZ - t, b.maxX, b.maxY, b.minZ + t);
            };
            LevelRenderer.addChainedFilledBoxVertices(pose, fill, q.minX, q.minY, q.minZ, q.maxX, q.maxY, q.maxZ,
                    1f, 0.75f, 0.2f, 0.22f);
        }
        // The fill batch is ended here, so the translucent faces are drawn before the outlines.
        buf.endBatch(RenderType.debugFilledBox());
        VertexConsumer lines = buf.getBuffer(RenderType.lines());
        LevelRenderer.renderLineBox(pose, lines, b, 1, 1, 1, 1);
        // Outlines the anchoring block place in orange, slightly inflated so it sits outside that
        // block's faces.
        LevelRenderer.renderLineBox(pose, lines, new AABB(place).inflate(0.02), 1, 0.75f, 0.2f, 1);
        buf.endBatch(RenderType.lines());
        pose.popPose();
    }

    /** HUD : titre (taille en direct) + rappel des contrôles au centre-haut. */
    static void hud(GuiGraphics g, DeltaTracker dt) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null) return;
        Font f = mc.font;
        // Sizes are inclusive counts: x0=0 and x1=4 make 5 blocks.
        int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
        Component title = Txt.t("zone.edit_title", name, w + " x " + h + " x " + d, SizeClass.of(w, h, d).name());
        Component[] help = {
                Txt.t("zone.edit_scroll"),
                Txt.t("zone.edit_move"),
                Txt.t("zone.edit_save")
        };
        // Panel width is the widest of the title and help lines plus 8 px of padding on each side,
        // and the panel is centred horizontally.
        int width = f.width(title);
        for (Component line : help) width = Math.max(width, f.width(line));
        width += 16;
        int x = (g.guiWidth() - width) / 2;
        int y = 22;
        // Each panel is a dark fill with a lighter fill inset by one pixel; the title bar is 13 px
        // tall.
        g.fill(x, y, x + width, y + 13, 0xFF120B07);
        g.fill(x + 1, y + 1, x + width - 1, y + 12, 0xFFEDD8BB);
        g.drawString(f, title, x + 8, y + 3, 0xFF4A2D31, false);
        int hy = y + 13;
        // Help box height is 10 px per line plus 6, so 36 px for three lines.
        int hh = help.length * 10 + 6;
        g.fill(x, hy, x + width, hy + hh, 0xFF120B07);
        g.fill(x + 1, hy, x + width - 1, hy + hh - 1, 0xE02C2D28);
        int ty = hy + 4;
        for (Component line : help) {
            g.drawString(f, line, x + 8, ty, 0xFFFBE9CB, false);
            ty += 10;
        }
    }
}

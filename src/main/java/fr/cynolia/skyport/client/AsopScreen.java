/*
 * Drives the storage screen for one block position, drawing one of three views each frame from the
 * latest Net.AsopView snapshot: the list of stored hulls, a placement map for one hull, or a large
 * rotating 3D preview. mapFor and viewFor pick the view, and the 3D view wins over the map, which
 * wins over the list. Buttons send Net.AsopAction packets carrying an action code, a ship id and
 * an optional destination. update swaps in fresh server data while keeping the open view, so long
 * as its ship is still listed. Mouse handlers turn and zoom the 3D view and scroll the list.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.net.Net;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

public class AsopScreen extends SkyScreen {

    /**
     * Latest snapshot from the server; replaced whole by update, never edited here.
     */
    private Net.AsopView v;
    /**
     * Index of the first visible list row, kept between 0 and entries minus rows().
     */
    private int scroll;
    /** Ship whose map is open; null = the list. */
    private UUID mapFor;
    /**
     * Position of the map place picked by the player; only places that fit the hull can set it.
     */
    private BlockPos chosen;
    /** Ship rotating in the big 3D view; null = the list/map. */
    private UUID viewFor;
    /**
     * Camera state for drawBig: yaw and pitch in degrees and zoom as a factor; thumb resets them
     * to 215, 25 and 1.
     */
    private float yaw;
    private float pitch = 25f;
    private float zoom = 1f;
    /**
     * True from a press inside the 3D view until the next mouse release; while set, drags turn the
     * hull and auto-spin stops.
     */
    private boolean turning;
    private double lastX;
    private double lastY;
    /**
     * Wall-clock millis of the last drawBig frame; 0 means none yet, so the first frame adds no
     * spin.
     */
    private long lastFrame;

    public AsopScreen(Net.AsopView v) {
        super(Txt.t("screen.asop"), 400, 262);
        this.v = v;
    }

    /**
     * ClientHooks compares this with incoming views to decide whether to update this screen or
     * open a new one.
     */
    BlockPos pos() {
        return v.pos();
    }

    /**
     * If the open map's or 3D view's ship has left the entry list, that view is dropped, and with
     * it the chosen place, so the player lands back on the list.
     */
    void update(Net.AsopView v) {
        this.v = v;
        scroll = Math.min(scroll, Math.max(0, v.entries().size() - rows()));
        if (mapFor != null && entry(mapFor) == null) {
            mapFor = null;
            chosen = null;
        }
        if (viewFor != null && entry(viewFor) == null) {
            viewFor = null;
        }
    }

    /**
     * Linear search by id; null when absent, which draw and update both treat as "close that
     * view".
     */
    private Net.AsopEntry entry(UUID id) {
        for (Net.AsopEntry e : v.entries()) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    private void send(int action, UUID ship, BlockPos dest) {
        PacketDistributor.sendToServer(new Net.AsopAction(v.pos(), action, ship, dest));
    }

    /**
     * Rows of 38 px that fit once the header, store box and footer are taken away, never below 1;
     * with ph 262 that is (262 - 96) / 38 = 4.
     */
    private int rows() {
        return Math.max(1, (ph - 26 - 40 - 30) / 38);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // In the 3D view the wheel zooms by 1.15 or its inverse, clamped to 0.4..6, and the list
        // does not scroll.
        if (viewFor != null) {
            zoom = Math.max(0.4f, Math.min(6f, zoom * (dy > 0 ? 1.15f : 1 / 1.15f)));
            return true;
        }
        // Wheel up (dy > 0) moves one row toward the top. The upper bound keeps the last page
        // full: 9 entries with 4 rows caps scroll at 5.
        scroll = Math.max(0, Math.min(Math.max(0, v.entries().size() - rows()), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    void draw() {
        ui.panel(px, py, pw, ph);
        ui.banner(px, py - 4, pw, Txt.t("screen.asop_title", v.site().isEmpty() ? "-" : v.site()));
        // Entries are looked up again each frame, so a stale id falls back to the next view even
        // before update clears it.
        Net.AsopEntry map = mapFor == null ? null : entry(mapFor);
        Net.AsopEntry view = viewFor == null ? null : entry(viewFor);
        if (view != null) drawBig(view);
        else if (map != null) drawMap(map);
        else drawList();
    }

    private void drawList() {
        int cx = px + 8;
        int cw = pw - 16;
        int top = py + 18;

        // Store button for ships sitting in storable zones.
        ui.casing(cx, top, cw, 34);
        // v.storable() feeds both the message and whether the store button is enabled; the button
        // sends action 0 with no destination.
        boolean any = !v.storable().isEmpty();
        ui.text(any ? Txt.t("screen.asop.store_here", v.storable()) : Txt.t("screen.asop.nothing"),
                cx + 8, top + 13, cw - 110, any ? Ui.TEXT : Ui.SUB);
        ui.button(cx + cw - 96, top + 8, 88, 18, Txt.t("screen.asop.store_btn"), Ui.GO, any, () -> send(0, new UUID(0L, 0L), null));

        // Stored hulls.
        int top2 = top + 38;
        ui.text(Txt.t(v.global() ? "screen.asop.list_global" : "screen.asop.list", v.entries().size()), cx, top2, cw, Ui.GOLD);
        top2 += 11;
        int listH = ph - (top2 - py) - 30;
        ui.casing(cx, top2, cw, listH);
        int y = top2 + 5;
        // end is exclusive and capped at the list size, so the last page may show fewer rows than
        // rows().
        int end = Math.min(v.entries().size(), scroll + rows());
        for (int i = scroll; i < end; i++) {
            Net.AsopEntry e = v.entries().get(i);
            int x = cx + 5;
            int rw = cw - 10;
            ui.box(x, y, rw, 36, Ui.ROW, Ui.EDGE, Ui.ROW_ON, Ui.DEEP);

            thumb(e, x + 2, y + 2, 32);

            int tx = x + 38;
            ui.text(Component.literal(e.name()), tx, y + 8, rw - 38 - 124, Ui.TEXT);
            int infoColor = Ui.SUB;
            MutableComponent info;
            // The status line checks impounded first, then transfer, then being at another site,
            // and otherwise shows the normal card.
            if (e.impounded()) {
                info = Txt.t("screen.asop.impounded", e.fee());
                infoColor = Ui.BAD;
            } else if (e.transfer() >= 0) {
                info = Txt.t("screen.asop.card_transfer", e.dims(), e.transferTo());
                infoColor = Ui.WARN;
            } else if (!e.here()) {
                info = Txt.t("screen.asop.card_elsewhere", e.dims(), e.site().isEmpty() ? "-" : e.site());
                infoColor = Ui.WARN;
            } else {
                info = Txt.t("screen.asop.card", e.dims(), e.blocks(), e.site().isEmpty() ? "-" : e.site());
            }
            ui.text(info, tx, y + 20, rw - 38 - 124, infoColor);

            int bx = x + rw - 120;
            // The action buttons use a different priority: preparing and transferring show
            // disabled countdowns, and a hull at another site either offers a transfer (action 2,
            // disabled while impounded) or a disabled notice when SkyConfig.transfers() is off.
            if (e.preparing() >= 0) {
                ui.button(bx, y + 9, 116, 18, Txt.t("screen.asop.preparing", e.preparing()), Ui.PRESSED, false, null);
            } else if (e.transfer() >= 0) {
                ui.button(bx, y + 9, 116, 18, Txt.t("screen.asop.transferring", e.transfer()), Ui.PRESSED, false, null);
            } else if (!e.here() && !SkyConfig.transfers()) {
                ui.button(bx, y + 9, 116, 18, Txt.t("screen.asop.no_transfer"), Ui.PRESSED, false, null);
            } else if (!e.here()) {
                ui.button(bx, y + 9, 116, 18, Txt.t("screen.asop.transfer"), Ui.AMBER, !e.impounded(), () -> send(2, e.id(), null));
                if (ui.hover(bx, y + 9, 116, 18)) {
                    ui.tip.add(Txt.t("screen.asop.transfer_help", e.site(), v.site()));
                }
            } else {
                // Only hulls held here get deliver or pay (action 1, no destination, label chosen
                // by impounded) plus a button that opens the placement map with no choice made.
                ui.button(bx, y + 9, 84, 18,
                        e.impounded() ? Txt.t("screen.asop.pay") : Txt.t("screen.asop.deliver"),
                        e.impounded() ? Ui.AMBER : Ui.GO, true, () -> send(1, e.id(), null));
                if (ui.hover(bx, y + 9, 84, 18)) {
                    ui.tip.add(Txt.t("screen.asop.deliver_help"));
                }
                ui.button(bx + 86, y + 9, 30, 18, Txt.t("screen.asop.map_btn"), Ui.BUTTON, true, () -> {
                    mapFor = e.id();
                    chosen = null;
                });
                if (ui.hover(bx + 86, y + 9, 30, 18)) {
                    ui.tip.add(Txt.t("screen.asop.map_help"));
                }
            }
            y += 38;
        }
        if (v.entries().isEmpty()) {
            ui.para(Txt.t("screen.asop.empty_help"), cx + 8, top2 + 8, cw - 16, Ui.SUB);
        }
        if (v.entries().size() > rows()) {
            // Page counter shown only when the list overflows; scroll 2, 4 rows and 9 entries
            // print "3-6 / 9".
            ui.text(Component.literal((scroll + 1) + "-" + end + " / " + v.entries().size()), cx + 6, py + ph - 20, 80, Ui.SUB);
        }
        ui.button(px + pw / 2 - 45, py + ph - 24, 90, 18, Txt.t("screen.close"), Ui.BUTTON, true, this::onClose);
    }

    /**
     * Draws an s-pixel tile for a hull. When ShipPreview.thumb fails, it falls back to a flat
     * class-coloured square with the size text centred. When it succeeds, it adds a size badge, a
     * hover highlight and a click zone that opens the 3D view with the camera reset.
     */
    private void thumb(Net.AsopEntry e, int x, int y, int s) {
        boolean hover = ui.hover(x, y, s, s);
        ui.rect(x, y, s, s, 0xFF2B3A33);
        boolean ok = ShipPreview.thumb(ui, v.pos(), e.id(), x + 1, y + 1, s - 2);
        ui.frame(x, y, s, s, hover && ok ? 0xFFF0B24A : 0xFF120B07);
        if (!ok) {
            ui.rect(x + 1, y + 1, s - 2, s - 2, Ui.classColor(e.size()));
        }
        int badge = font.width(e.size()) + 3;
        if (ok) {
            ui.rect(x + s - badge, y + s - 9, badge, 9, Ui.classColor(e.size()));
            ui.g.drawString(font, e.size(), x + s - badge + 2, y + s - 8, 0xFFFFFFFF, false);
            ui.zones.add(new Ui.Zone(x, y, s, s, () -> {
                viewFor = e.id();
                yaw = 215f;
                pitch = 25f;
                zoom = 1f;
            }, 0));
            if (hover) {
                ui.tip.add(Txt.t("screen.asop.view_help"));
            }
        } else {
            ui.center(Component.literal(e.size()), x + s / 2, y + s / 2 - 4, s, 0xFFFFFFFF);
        }
    }

    private int vw() {
        return pw - 16;
    }

    /**
     * Height of the 3D view area, leaving 18 px for the banner and 30 px for the footer buttons;
     * mouseClicked uses the same box as the drag area.
     */
    private int vh() {
        return ph - 18 - 30;
    }

    /** Full 3D view of one hull, spinning on its own, draggable to turn it. */
    private void drawBig(Net.AsopEntry e) {
        int x = px + 8;
        int y = py + 18;
        int w = vw();
        int h = vh();
        ui.casing(x, y, w, h);
        ui.rect(x + 4, y + 4, w - 8, h - 8, 0xFF2B3A33);

        long now = System.currentTimeMillis();
        // Auto-spin at 0.018 degrees per ms (18 per second), only when not dragging and
        // ShipPreview.light reports true. The elapsed time is capped at 100 ms, so a pause or a
        // return to this view turns the hull at most 1.8 degrees.
        if (!turning && ShipPreview.light(e.id()) && lastFrame != 0) {
            yaw += Math.min(100, now - lastFrame) * 0.018f;
        }
        lastFrame = now;

        boolean ok = ShipPreview.big(ui, v.pos(), e.id(), x + 4, y + 4, w - 8, h - 8, yaw, pitch, zoom);
        if (!ok) {
            ui.center(Txt.t("screen.asop.view_wait"), x + w / 2, y + h / 2 - 4, w - 20, Ui.SUB);
        }
        ui.chip(x + 10, y + 9, Component.literal(e.name() + "  -  " + e.size()), 0xC0120B07, 0xFFFFFFFF);
        ui.chip(x + 10, y + 22, Txt.t("screen.asop.view_info", e.dims(), e.blocks(),
                e.owner().isEmpty() ? "-" : e.owner()), 0xC0120B07, Ui.SUB);
        ui.text(Txt.t("screen.asop.view_hint"), x + 10, y + h - 16, w - 20, Ui.HINT);

        int by = py + ph - 24;
        // Delivering from the 3D view needs the same state as the list's deliver button: held
        // here, neither preparing nor transferring.
        boolean canPay = e.here() && e.preparing() < 0 && e.transfer() < 0;
        ui.button(px + pw / 2 - 94, by, 92, 18,
                e.impounded() ? Txt.t("screen.asop.pay") : Txt.t("screen.asop.deliver"),
                e.impounded() ? Ui.AMBER : Ui.GO, canPay, () -> {
                    send(1, e.id(), null);
                    // Clearing only viewFor returns to the map if the view was opened from the
                    // map's thumbnail, and otherwise to the list.
                    viewFor = null;
                });
        ui.button(px + pw / 2 + 2, by, 92, 18, Txt.t("screen.asop.back"), Ui.BUTTON, true, () -> viewFor = null);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // Buttons and zones handled by the superclass get the click first, so pressing the back or
        // deliver button never starts a drag.
        if (super.mouseClicked(mx, my, b)) return true;
        if (viewFor != null && mx >= px + 8 && my >= py + 18 && mx < px + 8 + vw() && my < py + 18 + vh()) {
            turning = true;
            lastX = mx;
            lastY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        if (!turning) return super.mouseDragged(mx, my, b, dx, dy);
        // Each pixel of horizontal drag turns 0.8 degrees of yaw. Vertical drag changes pitch by
        // 0.6 degrees per pixel, clamped to ±89 so the camera never flips over the pole.
        yaw += (float) (mx - lastX) * 0.8f;
        pitch = Math.max(-89f, Math.min(89f, pitch + (float) (my - lastY) * 0.6f));
        lastX = mx;
        lastY = my;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        // Cleared on any button release, even when the press was outside the view.
        turning = false;
        return super.mouseReleased(mx, my, b);
    }

    private void drawMap(Net.AsopEntry e) {
        int x = px + 8;
        int y = py + 18;
        int mapW = pw - 16 - 128;
        // The map area takes the panel width minus a 128 px side panel; with a 400 px panel the
        // inner map is 244 by 220 px.
        int mapH = ph - 26 - 4;
        ui.casing(x, y, mapW, mapH);
        int ox = x + 6;
        int oy = y + 6;
        int mw = mapW - 12;
        int mh = mapH - 12;

        ui.rect(ox, oy, mw, mh, 0xFF2B3A33);
        for (int a = ox + 12; a < ox + mw; a += 12) {
            ui.rect(a, oy, 1, mh, 0x22FFFFFF);
        }
        for (int a = oy + 12; a < oy + mh; a += 12) {
            ui.rect(ox, a, mw, 1, 0x22FFFFFF);
        }

        if (v.places().isEmpty()) {
            ui.para(Txt.t("screen.asop.map_empty"), ox + 6, oy + 6, mw - 12, Ui.SUB);
        } else {
            // The bounds are built from block coordinates, with +1 on the maxima because x1 and z1
            // are inclusive ends.
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (Net.MapPlace p : v.places()) {
                minX = Math.min(minX, p.x0());
                minZ = Math.min(minZ, p.z0());
                maxX = Math.max(maxX, p.x1() + 1);
                maxZ = Math.max(maxZ, p.z1() + 1);
            }
            // One pixels-per-block factor fits the whole span with a 6 px margin per side, capped
            // at 6. For a 40 by 20 block span in a 244 by 220 map: min(232/40, 208/20) = 5.8.
            double scale = Math.min((double) (mw - 12) / Math.max(1, maxX - minX),
                    (double) (mh - 12) / Math.max(1, maxZ - minZ));
            scale = Math.min(scale, 6);
            // Centres the scaled span inside the map area on both axes.
            int offX = ox + (int) ((mw - (maxX - minX) * scale) / 2);
            int offY = oy + (int) ((mh - (maxZ - minZ) * scale) / 2);

            for (Net.MapPlace p : v.places()) {
                int rx = offX + (int) ((p.x0() - minX) * scale);
                int ry = offY + (int) ((p.z0() - minZ) * scale);
                // Places are drawn at least 4 px wide and tall so tiny ones stay visible and
                // clickable.
                int rw = Math.max(4, (int) ((p.x1() + 1 - p.x0()) * scale));
                int rh = Math.max(4, (int) ((p.z1() + 1 - p.z0()) * scale));
                boolean fits = p.fits(e);
                boolean sel = p.pos().equals(chosen);
                // Taken places are red even when fits is true, but they still get a click zone,
                // because only fits gates selection.
                int fill = p.taken() ? 0xFF8F2D25 : fits ? 0xFF2F7D3C : 0xFF55574F;
                if (fits && ui.hover(rx, ry, rw, rh)) {
                    fill = 0xFF3D9A4C;
                }
                ui.rect(rx, ry, rw, rh, fill);
                ui.frame(rx, ry, rw, rh, sel ? 0xFFF0B24A : p.personal() ? 0xFF7FE0C8 : 0xFF120B07);
                if (sel) {
                    ui.frame(rx + 1, ry + 1, rw - 2, rh - 2, 0xFFF0B24A);
                }
                // Labels appear only on rectangles big enough to hold text; the tooltip still
                // names every place.
                if (rw > 18 && rh > 10) {
                    ui.center(Component.literal(p.name()), rx + rw / 2, ry + rh / 2 - 4, rw - 2, 0xFFFFFFFF);
                }
                if (ui.hover(rx, ry, rw, rh)) {
                    ui.tip.add(Component.literal(p.name() + "  " + p.sx() + "x" + p.sy() + "x" + p.sz()));
                    ui.tip.add(Txt.t(p.taken() ? "screen.asop.map_taken"
                            : !p.allowed() ? "screen.asop.map_private"
                            : fits ? "screen.asop.map_free" : "screen.asop.map_nofit"));
                    if (p.lift()) {
                        ui.tip.add(Txt.t("screen.lift_chip"));
                    }
                }
                if (fits) {
                    ui.zones.add(new Ui.Zone(rx, ry, rw, rh, () -> chosen = p.pos(), 0));
                }
            }
        }

        // Side panel : the hull, the legend, the choice.
        int sx = x + mapW + 6;
        int sw = 122;
        int sy = y;
        ui.text(Txt.t("screen.asop.map_title"), sx, sy, sw, Ui.GOLD);
        ui.text(Component.literal(e.name()), sx, sy + 12, sw - 30, Ui.TEXT);
        ui.text(Component.literal(e.size() + "  " + e.dims()), sx, sy + 23, sw - 30, Ui.SUB);
        thumb(e, sx + sw - 26, sy + 9, 26);

        int ly = sy + 40;
        legend(sx, ly, 0xFF2F7D3C, "screen.asop.map_free");
        legend(sx, ly + 11, 0xFF8F2D25, "screen.asop.map_taken");
        legend(sx, ly + 22, 0xFF55574F, "screen.asop.map_nofit");

        // Re-resolves the chosen position against the current places. If a refresh dropped it, sel
        // is null and "call here" disables itself.
        Net.MapPlace sel = null;
        for (Net.MapPlace p : v.places()) {
            if (p.pos().equals(chosen)) sel = p;
        }

        int by = py + ph - 74;
        ui.para(sel == null ? Txt.t("screen.asop.map_hint") : Txt.t("screen.asop.map_chosen", sel.name()),
                sx, ly + 38, sw, sel == null ? Ui.HINT : Ui.TEXT);
        final BlockPos dest = sel == null ? null : sel.pos();
        // "Call here" sends action 1 with the chosen position, "call auto" sends action 1 with no
        // destination, and both return to the list.
        ui.button(sx, by, sw, 18, Txt.t("screen.asop.call_here"), Ui.GO, dest != null, () -> {
            send(1, e.id(), dest);
            mapFor = null;
            chosen = null;
        });
        ui.button(sx, by + 20, sw, 16, Txt.t("screen.asop.call_auto"), Ui.BUTTON, true, () -> {
            send(1, e.id(), null);
            mapFor = null;
            chosen = null;
        });
        ui.button(sx, by + 38, sw, 16, Txt.t("screen.asop.back"), Ui.BUTTON, true, () -> {
            mapFor = null;
            chosen = null;
        });
    }

    private void legend(int x, int y, int color, String key) {
        ui.rect(x, y + 1, 7, 7, color);
        ui.frame(x, y + 1, 7, 7, 0xFF120B07);
        ui.text(Txt.t(key), x + 11, y, 110, Ui.SUB);
    }
}

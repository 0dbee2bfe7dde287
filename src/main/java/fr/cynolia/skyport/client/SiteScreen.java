/*
 * Edits a site's settings locally, starting from the snapshot it was opened with. Nothing is sent
 * until Save, which packs every value into one EditSite packet and closes the screen. Each frame,
 * draw lays out the settings column, a top-down map scaled to the site's places, and a list of up
 * to five places that the wheel scrolls. When canEdit is false, every control is shown but
 * disabled.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.net.Net;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A site's settings, with a map and a list of its places.
 */
public class SiteScreen extends SkyScreen {
	private final Net.SiteView v;
	private EditBox name;
	/**
	 * Copied from the view in the constructor; changes stay local until save.
	 */
	private int range, radius, autoRange, scroll;
	private boolean armistice, auto, strict;

	public SiteScreen(Net.SiteView v) {
		super(Txt.t("screen.site"), 420, 226);
		this.v = v;
		range = v.range();
		radius = v.radius();
		armistice = v.armistice();
		auto = v.auto();
		autoRange = v.autoRange();
		strict = v.strict();
	}

	/** Shift picks the bigger step. */
	private int step(int small, int big) {
		return hasShiftDown() ? big : small;
	}

	@Override
	void layout() {
		name = nameBox(px + 8, py + 28, 150, v.name(), v.canEdit());
	}

	private void save() {
		PacketDistributor.sendToServer(
				new Net.EditSite(v.pos(), name.getValue(), range, armistice, radius, auto, autoRange, strict));
		onClose();
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		// Each wheel event moves one row, whatever its size, and wheeling up lowers scroll.
		// Example: 8 places allow scroll from 0 to 3.
		scroll = Math.max(0, Math.min(Math.max(0, v.places().size() - 5), scroll - (int) Math.signum(dy)));
		return true;
	}

	@Override
	void draw() {
		ui.panel(px, py, pw, ph);
		ui.banner(px, py - 4, pw, Component.literal(v.name().isBlank() ? Txt.t("screen.site").getString() : v.name()));
		boolean own = v.canEdit();
		int lx = px + 8, lw = 150, y = py + 18;
		ui.text(Txt.t("screen.name"), lx, y, lw, Ui.SUB);
		ui.field(lx, y + 10, lw, 16);
		y += 32;
		ui.stepper(lx, y, lw, Txt.t("screen.range_label"), range + " m", own,
				() -> range = Math.max(16, range - step(16, 128)),
				() -> range = Math.min(v.maxRange(), range + step(16, 128)));
		y += 28;
		ui.toggle(lx, y, lw, 15, Txt.t("screen.armistice", armistice ? Txt.t("yes") : Txt.t("no")), armistice, own, () -> armistice = !armistice);
		y += 17;
		ui.stepper(lx, y, lw, Txt.t("screen.radius_label"), radius + " m", own && armistice,
				() -> radius = Math.max(8, radius - step(8, 64)), () -> radius = Math.min(range, radius + step(8, 64)));
		y += 28;
		// Under strict mode auto is shown as off and cannot be toggled, but its stored value is
		// kept and still saved.
		ui.toggle(lx, y, lw, 15, Txt.t("screen.auto", auto && !strict ? Txt.t("yes") : Txt.t("no")), auto && !strict, own && !strict, () -> auto = !auto);
		y += 17;
		ui.stepper(lx, y, lw, Txt.t("screen.auto_label"), autoRange + " m", own && auto && !strict,
				() -> autoRange = Math.max(4, autoRange - step(2, 8)),
				() -> autoRange = Math.min(128, autoRange + step(2, 8)));
		y += 28;
		ui.toggle(lx, y, lw, 15, Txt.t("screen.strict", strict ? Txt.t("yes") : Txt.t("no")), strict, own, () -> strict = !strict);
		if (ui.hover(lx, y, lw, 15))
			ui.tip.add(Txt.t("screen.strict_help", Component.keybind("key.create_garage.request")));
		// Lowering the range also pulls the radius down on the next frame, so save never sends a
		// radius above the range.
		radius = Math.min(radius, range);
		int by = py + ph - 24;
		ui.button(lx, by, 74, 18, Txt.t("screen.save"), Ui.GO, own, this::save);
		ui.button(lx + 76, by, 74, 18, Txt.t("screen.close"), Ui.BUTTON, true, this::onClose);

		// the site, seen from above, to scale
		int mx = px + 166, mw = pw - 174, my = py + 18, mh = ph - 26 - 82;
		ui.casing(mx, my, mw, mh);
		drawMap(mx + 4, my + 4, mw - 8, mh - 8);

		// the places, listed
		int lyb = my + mh + 2, lwb = mw;
		ui.casing(mx, lyb, lwb, 80);
		int ty = lyb + 6;
		if (v.virtual()) {
			ui.para(Txt.t("screen.site_virtual"), mx + 6, ty, lwb - 12, 0xFFF0B24A);
			// Virtual sites show only a notice here; the map above is still drawn.
			return;
		}
		if (!v.terminal()) {
			ui.text(Txt.t("check.no_terminal_short"), mx + 6, ty, lwb - 12, 0xFFF0B24A);
		} else {
			ui.text(Txt.t("screen.places", v.places().size()), mx + 6, ty, lwb - 12, Ui.GOLD);
		}
		ty += 12;
		// Shows at most five rows, starting at scroll.
		for (int i = scroll, n = Math.min(v.places().size(), scroll + 5); i < n; i++) {
			var p = v.places().get(i);
			int cx = mx + 6;
			ui.text(Component.literal(p.name()), cx, ty + 2, 50, Ui.TEXT);
			cx += 52;
			cx += ui.chip(cx, ty, Component.literal(p.size()), Ui.classColor(p.size()), 0xFFFFFFFF) + 3;
			ui.chip(cx, ty, Txt.t(p.state()), Ui.stateColor(p.state()), 0xFFFFFFFF);
			ty += 12;
		}
		if (v.places().isEmpty())
			ui.para(Txt.t("screen.no_places"), mx + 6, ty, lwb - 12, Ui.SUB);
	}

	/** The ground, from above: range circles and every place's real outline. */
	private void drawMap(int x, int y, int w, int h) {
		double reach = 24;
		// reach starts at 24 and grows to the largest single-axis distance from the site block to
		// any place edge. The far edges use x1 + 1 and z1 + 1 so the last block is covered.
		for (var p : v.places())
			reach = Math.max(Math.max(reach, Math.max(Math.abs(p.x0() - v.pos().getX()), Math.abs(p.x1() + 1 - v.pos().getX()))),
					Math.max(Math.abs(p.z0() - v.pos().getZ()), Math.abs(p.z1() + 1 - v.pos().getZ())));
		// the range, but no farther than a little beyond the outermost place
		double view = Math.min(Math.max(range, 16), reach * 1.2);
		// Pixels per block. Example: a 240×110 area and view 60 give 110 / 120 ≈ 0.92.
		double k = Math.min(w, h) / (2 * view);
		int cx = x + w / 2, cy = y + h / 2, ox = v.pos().getX(), oz = v.pos().getZ();
		ring(cx, cy, range * k, 0xFF3A6E8A, x, y, w, h);
		if (armistice)
			ring(cx, cy, radius * k, 0xFF3E8A4E, x, y, w, h);
		for (var p : v.places()) {
			int xa = cx + (int) Math.floor((p.x0() - ox) * k), za = cy + (int) Math.floor((p.z0() - oz) * k);
			int xb = cx + (int) Math.ceil((p.x1() + 1 - ox) * k), zb = cy + (int) Math.ceil((p.z1() + 1 - oz) * k);
			// Keeps each outline inside the map and at least 2 pixels wide and high, even for
			// places outside the view.
			xa = clamp(xa, x, x + w - 2); za = clamp(za, y, y + h - 2);
			xb = clamp(xb, xa + 2, x + w); zb = clamp(zb, za + 2, y + h);
			int col = Ui.stateColor(p.state());
			ui.rect(xa, za, xb - xa, zb - za, col);
			// The frame is the fill colour made opaque, with 0x20 ORed into each channel to
			// lighten it.
			ui.frame(xa, za, xb - xa, zb - za, 0xFF000000 | (col & 0xFFFFFF) | 0x202020);
			if (ui.hover(xa, za, xb - xa, zb - za))
				ui.tip.add(Component.literal(p.name() + "  " + p.size() + " " + p.dims()).append("  ").append(Txt.t(p.state())));
			// The name is drawn only when the outline exceeds 14 by 9 pixels.
			if (xb - xa > 14 && zb - za > 9)
				ui.center(Component.literal(p.name()), (xa + xb) / 2, (za + zb) / 2 - 4, xb - xa, 0xFFFFFFFF);
		}
		// the site's own block, then the north label
		ui.rect(cx - 2, cy - 2, 5, 5, 0xFFF0B24A);
		ui.frame(cx - 3, cy - 3, 7, 7, 0xFF120B07);
		ui.text(Txt.t("screen.map_north"), x + 2, y + 2, 20, Ui.SUB);
	}

	private void ring(int cx, int cy, double r, int col, int x, int y, int w, int h) {
		// About 0.8 dots per pixel of radius, never fewer than 24. Example: r = 100 gives 80 dots.
		int steps = Math.max(24, (int) (r * 0.8));
		for (int i = 0; i < steps; i++) {
			double a = 2 * Math.PI * i / steps;
			int px0 = cx + (int) Math.round(Math.cos(a) * r), py0 = cy + (int) Math.round(Math.sin(a) * r);
			// Dots that fall outside the map area are skipped, so large rings are clipped.
			if (px0 >= x && py0 >= y && px0 < x + w && py0 < y + h)
				ui.rect(px0, py0, 1, 1, col);
		}
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}
}

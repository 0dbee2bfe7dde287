/*
 * An immediate-mode kit. begin stores the frame's GuiGraphics and mouse position and empties the
 * zone and tooltip lists. Each later call paints rectangles and text, and an enabled button also
 * appends a click zone. click tests zones starting from the last one added, so controls drawn
 * later win where they overlap. Text that had to be cut queues its full form for tooltipAt. Every
 * drawing call must come after begin in the same frame, because g, mx and my belong to that frame.
 */
package fr.cynolia.skyport.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;

/**
 * The SkyPort control-surface kit: panels, casings, buttons and text painted on the
 * GuiGraphics, with click zones and tooltips collected per frame. All colors here are
 * opaque ARGB.
 */
final class Ui {

	// Wooden body panel
	static final int EDGE = 0xFF120B07;
	static final int WOOD = 0xFF6F4D37;        // stock
	static final int WOOD_HI = 0xFF94694D;     // bevel high
	static final int WOOD_LO = 0xFF4A3224;     // bevel low
	static final int PLANK = 0xFF5E4130;
	static final int BAY = 0xFF2C2D28;         // a well cut into the panel
	static final int ROW = 0xFF66675E;         // list row
	static final int ROW_ON = 0xFF86887B;      // list row bevel high
	static final int DEEP = 0xFF3A3B36;

	// Metal casings: the inset panels
	static final int CASING = 0xFF7D7F74;
	static final int CASING_HI = 0xFFA9AB9E;     // bevel high
	static final int CASING_LO = 0xFF4B4C46;     // bevel low
	static final int CASING_EDGE = 0xFF151310;   // hard outline

	// Type and plates
	static final int TEXT = 0xFFFBE9CB;        // standard text
	static final int SUB = 0xFFD8D3BD;         // labels
	static final int GOLD = 0xFFF0B24A;        // titles
	static final int HINT = 0xFFA98A6B;        // hints
	static final int PLATE = 0xFFEDD8BB;       // name plate
	static final int PLATE_HI = 0xFFFFFBEF;
	static final int PLATE_LO = 0xFFB59370;
	static final int PLATE_TEXT = 0xFF4A2D31;
	// Input fields
	static final int FIELD = 0xFF22231F;
	static final int FIELD_EDGE = 0xFFA5A798;

	// Status lights
	static final int OK = 0xFF7ED46A;
	static final int BAD = 0xFFFF6B5A;
	static final int WARN = 0xFFF0B24A;
	static final int SKY = 0xFF5CB6E2;

	/**
	 * Holds one button look: fill, fill under the mouse, bevel highlight, bevel shadow, outline
	 * and label colour.
	 */
	record Skin(int fill, int hover, int hi, int lo, int edge, int text) {
	}

	static final Skin BUTTON = new Skin(0xFF8C6346, 0xFFA0744F, 0xFFB98A62, 0xFF5B3D2A, 0xFF120B07, 0xFFFBE9CB);
	static final Skin PRESSED = new Skin(0xFFEDD8BB, 0xFFF7E8D0, 0xFFFFFBEF, 0xFFB59370, 0xFF120B07, 0xFF4A2D31);
	/**
	 * OFF uses one colour for fill, hover and both bevels, so a disabled key looks flat and never
	 * lights up.
	 */
	static final Skin OFF = new Skin(0xFF5F4231, 0xFF5F4231, 0xFF5F4231, 0xFF5F4231, 0xFF3C281C, 0xFF8B6A52);
	static final Skin GO = new Skin(0xFF2F7D3C, 0xFF3D9A4C, 0xFF58B868, 0xFF1C5527, 0xFF0C220F, 0xFFF2FFF0);
	static final Skin DANGER = new Skin(0xFF8F2D25, 0xFFB03B31, 0xFFC8574C, 0xFF5E1813, 0xFF220806, 0xFFFFE9E4);
	static final Skin AMBER = new Skin(0xFFB4531A, 0xFFC96A2E, 0xFFE08A4A, 0xFF7A3410, 0xFF2A1004, 0xFFFFFFFF);

	// Create's stock keeper sheet, used for the banner when Create is loaded
	private static final ResourceLocation KEEPER = ResourceLocation.fromNamespaceAndPath("create",
			"textures/gui/stock_keeper.png");

	/** The brush, valid for the current frame only. */
	GuiGraphics g;
	/**
	 * This is the mouse position given to begin; hover tests against it.
	 */
	int mx, my;

	/**
	 * A clickable rectangle recorded while drawing; button passes 0 as its scroll value.
	 */
	record Zone(int x, int y, int w, int h, Runnable action, double scroll) {
	}

	final List<Zone> zones = new ArrayList<>();
	final List<Component> tip = new ArrayList<>();

	Font font() {
		return Minecraft.getInstance().font;
	}

	void begin(GuiGraphics g, int mx, int my) {
		this.g = g;
		this.mx = mx;
		this.my = my;
		zones.clear();
		tip.clear();
	}

	boolean click(double x, double y) {
		// Scanning backwards makes the topmost zone win. Only the first hit plays the click sound
		// and runs, and bounds are half-open, so x + w is already outside.
		for (int i = zones.size() - 1; i >= 0; i--) {
			Zone z = zones.get(i);
			if (z.action != null && x >= z.x && y >= z.y && x < z.x + z.w && y < z.y + z.h) {
				Minecraft.getInstance().getSoundManager()
						.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
				z.action.run();
				return true;
			}
		}
		return false;
	}

	boolean hover(int x, int y, int w, int h) {
		return mx >= x && my >= y && mx < x + w && my < y + h;
	}

	void rect(int x, int y, int w, int h, int color) {
		// Zero or negative sizes draw nothing, so box and frame can be given tiny sizes without
		// painting out of place.
		if (w > 0 && h > 0)
			g.fill(x, y, x + w, y + h, color);
	}

	void frame(int x, int y, int w, int h, int color) {
		rect(x, y, w, 1, color);
		rect(x, y + h - 1, w, 1, color);
		// The side edges skip the corner pixels that the top and bottom rows already cover.
		rect(x, y + 1, 1, h - 2, color);
		rect(x + w - 1, y + 1, 1, h - 2, color);
	}

	void box(int x, int y, int w, int h, int fill, int edge, int hi, int lo) {
		// Order matters here. The edge colour fills everything, the fill covers all but a 1 px
		// outline, the highlight goes on the top and left, and the shadow goes on the bottom and
		// right last, so the shadow wins the two shared corners.
		rect(x, y, w, h, edge);
		rect(x + 1, y + 1, w - 2, h - 2, fill);
		rect(x + 1, y + 1, w - 2, 1, hi);
		rect(x + 1, y + 1, 1, h - 2, hi);
		rect(x + 1, y + h - 2, w - 2, 1, lo);
		rect(x + w - 2, y + 1, 1, h - 2, lo);
	}

	/** A wooden body panel with plank lines. */
	void panel(int x, int y, int w, int h) {
		box(x, y, w, h, WOOD, EDGE, WOOD_HI, WOOD_LO);
		// This draws five lines at sixths of the height: h = 226 puts them at rows 37, 75, 113,
		// 150 and 188.
		for (int k = 1; k < 6; k++)
			rect(x + 2, y + h * k / 6, w - 4, 1, PLANK);
	}

	/** A recessed metal casing: bevelled frame, inner well and four corner rivets. */
	void casing(int x, int y, int w, int h) {
		box(x, y, w, h, CASING, CASING_EDGE, CASING_HI, CASING_LO);
		rect(x + 3, y + 3, w - 6, h - 6, CASING_LO);                 // the recessed well
		rect(x + 4, y + 4, w - 8, h - 8, BAY);
		// Each corner gets a 3x3 rivet inset 1 px, with a dark centre pixel.
		for (int[] c : new int[][]{{x + 1, y + 1}, {x + w - 4, y + 1}, {x + 1, y + h - 4}, {x + w - 4, y + h - 4}}) {
			rect(c[0], c[1], 3, 3, CASING_HI);
			rect(c[0] + 1, c[1] + 1, 1, 1, CASING_LO);
		}
	}

	/** The title plate across the top of a panel: Create's stock keeper strip when Create is
	 * loaded, a drawn plate otherwise. */
	void banner(int x, int y, int w, Component title) {
		if (ModList.get().isLoaded("create")) {
			g.blit(KEEPER, x - 3, y, 64, 228, 8, 16);      // left cap
			// The centre is tiled one column at a time, w - 10 columns from x + 5. With the 8 px
			// caps at x - 3 and x + w - 5, the strip spans w + 6 px, the same as the fallback box.
			for (int k = 0; k < w + 6 - 16; k++)
				g.blit(KEEPER, x + 5 + k, y, 73, 228, 1, 16); // tileable centre
			g.blit(KEEPER, x + w - 5, y, 75, 228, 8, 16);  // right cap
		} else {
			box(x - 3, y, w + 6, 16, PLATE, EDGE, PLATE_HI, PLATE_LO);
		}
		// The title is centred on the plate with 10 px of room kept on each side.
		center(title, x + w / 2, y + 4, w - 20, PLATE_TEXT);
	}

	/** Text, ellipsised when short of room; returns its pixel width. */
	int text(Component s, int x, int y, int w, int color) {
		if (w <= 0)
			return 0;
		int width = font().width(s);
		if (width <= w) {
			g.drawString(font(), s, x, y, color, false);
			return width;
		}
		// The text is cut to fit the width left after the three dots. When the mouse is on the
		// line (from 2 px above, 12 px tall), the whole text is queued as a tooltip. The full
		// width w is returned.
		String cut = font().plainSubstrByWidth(s.getString(), Math.max(0, w - font().width("...")));
		g.drawString(font(), cut + "...", x, y, color, false);
		if (hover(x, y - 2, w, 12))
			tip.add(s);               // full text in a tooltip
		return w;
	}

	void center(Component s, int cx, int y, int maxWidth, int color) {
		// Centring uses the drawn width capped at maxWidth, so an overlong label starts at cx -
		// maxWidth / 2 and text ellipsises it.
		int width = Math.min(maxWidth, font().width(s));
		text(s, cx - width / 2, y, maxWidth, color);
	}

	/** Word-wrapped text over several rows, for labels and hints; returns the row under it. */
	int para(Component s, int x, int y, int w, int color) {
		// Wrapping never uses less than 10 px, so a zero or negative width still splits. Each row
		// moves down 10 px; with no rows, y comes back unchanged.
		for (FormattedCharSequence line : font().split(s, Math.max(10, w))) {
			g.drawString(font(), line, x, y, color, false);
			y += 10;
		}
		return y;
	}

	void button(int x, int y, int w, int h, Component label, Skin skin, boolean enabled, Runnable action) {
		Skin use = enabled ? skin : OFF;
		// A disabled button neither highlights nor records a zone, so a click on it falls through
		// to the widgets.
		boolean hot = enabled && hover(x, y, w, h);
		box(x, y, w, h, hot ? use.hover() : use.fill(), use.edge(), use.hi(), use.lo());
		// The label is centred for 8 px high glyphs: h = 16 puts it at y + 4.
		center(label, x + w / 2, y + (h - 8) / 2, w - 6, use.text());
		if (enabled)
			zones.add(new Zone(x, y, w, h, action, 0));
	}

	/** A key that stays down while it is on. */
	void toggle(int x, int y, int w, int h, Component label, boolean on, boolean enabled, Runnable action) {
		button(x, y, w, h, label, on ? PRESSED : BUTTON, enabled, action);
	}

	/** A [-][value][+] spinner. */
	void stepper(int x, int y, int w, Component label, String value, boolean enabled, Runnable minus, Runnable plus) {
		text(label, x, y, w, SUB);
		int row = y + 10;
		button(x, row, 14, 14, Component.literal("-"), BUTTON, enabled, minus);
		rect(x + 15, row, w - 30, 14, FIELD);
		frame(x + 15, row, w - 30, 14, FIELD_EDGE);
		center(Component.literal(value), x + w / 2, row + 3, w - 34, TEXT);
		button(x + w - 14, row, 14, 14, Component.literal("+"), BUTTON, enabled, plus);
	}

	/** An input well: dark fill with a light frame. */
	void field(int x, int y, int w, int h) {
		rect(x, y, w, h, FIELD);
		frame(x, y, w, h, FIELD_EDGE);
	}

	/** A small coloured label; returns its width. */
	int chip(int x, int y, Component s, int color, int textColor) {
		// The chip is 3 px wider than the text on each side and 11 px tall.
		int w = font().width(s) + 6;
		rect(x, y, w, 11, color);
		g.drawString(font(), s, x + 3, y + 2, textColor, false);
		return w;
	}

	/** A status line with a check, cross or warning mark and an optional second line. */
	void check(int x, int y, int w, int level, Component title, Component sub) {
		// The sign of level picks the look: positive gives the OK check, negative the BAD cross,
		// zero the WARN mark.
		int color = level > 0 ? OK : level < 0 ? BAD : WARN;
		String mark = level > 0 ? "\u2714" : level < 0 ? "\u2716" : "!";
		rect(x, y, 12, 12, DEEP);
		center(Component.literal(mark), x + 6, y + 2, 12, color);
		text(title, x + 16, y + 2, w - 16, TEXT);
		if (sub != null)
			text(sub, x + 16, y + 12, w - 16, SUB);
	}

	/** Draw the tool-tips queued during this frame, on top of everything. */
	void tooltipAt(int mx, int my) {
		// Drawn at the given mouse position after the widgets; nothing is drawn when no text was
		// cut this frame.
		if (!tip.isEmpty())
			g.renderComponentTooltip(font(), tip, mx, my);
	}

	/**
	 * Maps state keys to chip colours. Free, assigned or approach, and occupied share the fill of
	 * GO, AMBER and DANGER. Any other key, including an empty one, gets grey.
	 */
	static int stateColor(String key) {
		return switch (key) {
			case "state.free" -> 0xFF2F7D3C;
			case "state.assigned", "state.approach" -> 0xFFB4531A;
			case "state.parked" -> 0xFF1F5FA8;
			case "state.ready" -> 0xFF6B3FA0;
			case "state.departing" -> 0xFFC98A14;
			case "state.occupied" -> 0xFF8F2D25;
			default -> 0xFF54554D;
		};
	}

	/**
	 * Matching is exact and case-sensitive; any other class gets the same grey as an unknown
	 * state.
	 */
	static int classColor(String cls) {
		return switch (cls) {
			case "S" -> 0xFF3F9A3B;
			case "M" -> 0xFF1F5FA8;
			case "L" -> 0xFFC98A14;
			case "XL" -> 0xFF8F2D25;
			default -> 0xFF54554D;
		};
	}
}

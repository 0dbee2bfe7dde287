/*
 * Keeps one shared set of warning lines and a wall-clock deadline in volatile statics. show
 * replaces both and clear empties them. render runs each HUD frame and draws a red box at the top
 * centre until the deadline passes. render reads the list once into a local, so a show during
 * drawing cannot change it mid-frame.
 */
package fr.cynolia.skyport.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Warning lines overlaid on the HUD for a given number of seconds, with a flashing frame.
 */
public final class WarnLayer {

	private WarnLayer() {
	}

	static volatile List<Component> lines = List.of();
	static volatile long until;

	/** Shows the lines for the given seconds; a sound plays when no warning was showing. */
	public static void show(List<Component> newLines, int seconds) {
		// An expired warning counts as quiet, so the sound plays again. A set that replaces a live
		// one only moves the deadline. The long multiply keeps large second counts from
		// overflowing int.
		boolean wasQuiet = lines.isEmpty() || System.currentTimeMillis() > until;
		lines = newLines;
		until = System.currentTimeMillis() + seconds * 1000L;
		if (wasQuiet && !newLines.isEmpty())
			Minecraft.getInstance().getSoundManager()
					.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 1.0F));
	}

	static void clear() {
		lines = List.of();
		until = 0;
	}

	static void render(GuiGraphics g, DeltaTracker delta) {
		List<Component> ls = lines;
		Minecraft mc = Minecraft.getInstance();
		long now = System.currentTimeMillis();
		// Nothing is drawn while the GUI is hidden or the debug screen is open.
		if (ls.isEmpty() || now > until || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen())
			return;

		Font font = mc.font;
		int width = 0;
		for (Component c : ls) width = Math.max(width, font.width(c));
		// The first row takes 13 px and each other row 11, plus padding. Three lines give 17 + 22
		// + 3 = 42 px of height. The width is the widest line plus 24, capped at the GUI width
		// minus 20.
		int boxW = Math.min(g.guiWidth() - 20, width + 24);
		int boxH = 17 + (ls.size() - 1) * 11 + 3;
		int x = (g.guiWidth() - boxW) / 2;
		int y = 22;

		// The border switches between bright and dark red every 500 ms.
		boolean flash = (now / 500) % 2 == 0;
		int deep = 0xFF120505;
		int red = flash ? 0xFFFF4A3A : 0xFF8F1D14;

		g.fill(x - 1, y - 1, x + boxW + 1, y + boxH + 1, deep);
		g.fill(x, y, x + boxW, y + boxH, red);
		g.fill(x + 2, y + 2, x + boxW - 2, y + boxH - 2, 0xF04A0D08);
		// The brighter band sits behind the first line as its title.
		g.fill(x + 2, y + 2, x + boxW - 2, y + 13, 0xFFB3261E);

		int ty = y + 4;
		for (int i = 0; i < ls.size(); i++) {
			Component c = ls.get(i);
			// The cap only moves where a long line starts; the string itself is drawn whole.
			int w = Math.min(font.width(c), boxW - 12);
			g.drawString(font, c, x + (boxW - w) / 2, ty, i == 0 ? 0xFFFFFFFF : 0xFFFFD9D4, false);
			ty += (i == 0 ? 13 : 11);
		}
	}
}

/*
 * Builds a centred panel sized to the window but no larger than the subclass's maximum, then has
 * the subclass create its widgets. Each frame, the vanilla background is painted first; the shared
 * Ui is then reset and the subclass's draw both paints and records click zones. The widgets render
 * above that, and tooltips queued during draw come last. Left clicks are offered to the Ui zones
 * first and reach the widgets only when no zone takes them.
 */
package fr.cynolia.skyport.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shared frame of every SkyPort panel: drawn with {@link Ui} and driven by the mouse.
 * The game does not pause. */
abstract class SkyScreen extends Screen {
	final Ui ui = new Ui();
	int px, py, pw, ph;
	private final int maxW, maxH;

	SkyScreen(Component title, int maxW, int maxH) {
		super(title);
		this.maxW = maxW;
		this.maxH = maxH;
	}

	@Override
	protected void init() {
		// There is a 6 px side margin and the panel is nudged 3 px down: a 300x200 window with a
		// 400x226 maximum gives a 288x186 panel at (6, 10).
		pw = Math.min(width - 12, maxW);
		ph = Math.min(height - 14, maxH);
		px = (width - pw) / 2;
		py = (height - ph) / 2 + 3;
		layout();
	}

	/** Create the widgets of the screen; {@link #init()} calls it on open and on resize. */
	void layout() {}

	abstract void draw();

	/** A borderless text input, placed inside a field drawn by {@link Ui}. */
	EditBox nameBox(int x, int y, int w, String value, boolean editable) {
		// The box is inset 4 px across and 3 px down so its text sits inside a 16 px high field
		// that Ui draws at (x, y, w).
		var box = new EditBox(font, x + 4, y + 3, w - 8, 10, Component.empty());
		box.setBordered(false);
		box.setMaxLength(32);
		box.setValue(value);
		box.setEditable(editable);
		box.setTextColor(Ui.TEXT);
		addRenderableWidget(box);
		return box;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
		super.renderBackground(g, mx, my, pt);    // vanilla background first
		ui.begin(g, mx, my);
		draw();
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		super.render(g, mx, my, pt);              // the widgets (input fields)
		ui.tooltipAt(mx, my);                     // topmost layer, after the widgets
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// A zone hit consumes the click, so the widgets never see it.
		if (button == 0 && ui.click(mx, my)) return true;
		return super.mouseClicked(mx, my, button);
	}

	@Override public boolean isPauseScreen() { return false; }
}

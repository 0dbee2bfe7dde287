/* Stand-in for Minecraft's AbstractWidget (net.minecraft.client.gui.components): a rectangle on a screen that
   draws itself and takes input. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Holds a widget's rectangle and flags; hidden widgets skip rendering, and input other than a left
 * click defaults to untaken.
 */
public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    public boolean visible = true, active = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean f) { focused = f; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (visible) renderWidget(g, mx, my, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics g, int mx, int my, float partialTick);

    /** A left click inside an active widget runs onClick and is taken. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active || !visible || button != 0 || !isMouseOver(mx, my)) return false;
        // Unlike Minecraft, no down sound plays before onClick.
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}
    public boolean mouseReleased(double mx, double my, int button) { return false; }
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return false; }
    public boolean mouseScrolled(double mx, double my, double sx, double sy) { return false; }
    public boolean keyPressed(int key, int scan, int mods) { return false; }
    public boolean charTyped(char c, int mods) { return false; }
}

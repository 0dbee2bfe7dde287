/* Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens): a full-window GUI with widgets, focus,
   mouse and key handling as the game does it, Esc closing it. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    /** Host-settable: whether Shift is held. */
    public static boolean shiftDown;

    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    /**
     * The title is dropped in this stub, while Minecraft's Screen keeps it for getTitle.
     */
    protected Screen(Component title) {}

    public static boolean hasShiftDown() { return shiftDown; }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public List<AbstractWidget> children() { return renderables; }

    public void setFocused(AbstractWidget w) {
        if (focused != null) focused.setFocused(false);
        focused = w;
        if (w != null) w.setFocused(true);
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        renderables.clear();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T w) {
        renderables.add(w);
        return w;
    }

    public void onClose() { minecraft.setScreen(null); }
    public void removed() {}
    public void tick() {}

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        renderBackground(g, mx, my, partialTick);
        for (AbstractWidget w : List.copyOf(renderables)) w.render(g, mx, my, partialTick);
    }

    /** The dimmed backdrop over the world. */
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        // One flat translucent fill, where Minecraft's Screen draws a gradient or blur over the
        // world.
        g.fill(0, 0, width, height, 0xC0101010);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(renderables)) {
            if (w.mouseClicked(mx, my, button)) {
                setFocused(w);
                if (button == 0) dragging = true;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        for (AbstractWidget w : List.copyOf(renderables))
            if (w.isMouseOver(mx, my) && w.mouseReleased(mx, my, button)) return true;
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mx, my, button, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        for (AbstractWidget w : List.copyOf(renderables))
            if (w.isMouseOver(mx, my) && w.mouseScrolled(mx, my, sx, sy)) return true;
        return false;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrow keys reach only the focused widget here, while Minecraft's Screen uses
        // them to move focus between widgets when the widget does not take them.
        return focused != null && focused.keyPressed(key, scan, mods);
    }

    public boolean charTyped(char c, int mods) { return focused != null && focused.charTyped(c, mods); }
}

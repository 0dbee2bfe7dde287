/* Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components): a one-line text field with a cursor,
   length limit, editable flag and focus; typing, Backspace/Delete, arrows, Home/End. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, textColor = 0xFFE0E0E0;
    private boolean bordered = true, editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setEditable(boolean e) { editable = e; }
    public void setBordered(boolean b) { bordered = b; }
    public void setTextColor(int c) { textColor = c; }

    public void setMaxLength(int n) {
        maxLength = n;
        if (value.length() > n) setValue(value);
    }

    public void setValue(String v) {
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        cursor = value.length();
    }

    /** Inserts at the cursor, within the length limit. */
    public void insertText(String s) {
        String in = s.substring(0, Math.min(s.length(), maxLength - value.length()));
        value = value.substring(0, cursor) + in + value.substring(cursor);
        cursor += in.length();
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Only control characters and DEL are refused here, while Minecraft's EditBox also rejects
        // the section sign as not allowed in chat.
        if (!isFocused() || !editable || c < ' ' || c == 127) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!isFocused()) return false;
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (editable && cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; } }
            case GLFW.GLFW_KEY_DELETE -> { if (editable && cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1); }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click inside focuses the box and puts the cursor under the mouse. */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible || !isMouseOver(mx, my)) return false;
        int left = bordered ? x + 4 : x;
        // The cursor comes from a fixed glyph width with no horizontal scrolling, where Minecraft
        // measures the shown text with the font.
        cursor = Math.max(0, Math.min(value.length(), (int) (mx - left + Font.GLYPH / 2) / Font.GLYPH));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        int room = bordered ? width - 8 : width;
        g.drawString(font, font.plainSubstrByWidth(value, room), tx, ty, editable ? textColor : 0xFF707070, true);
        if (isFocused() && editable) g.fill(tx + font.width(value.substring(0, cursor)), ty - 1, tx + font.width(value.substring(0, cursor)) + 1, ty + 9, 0xFFD0D0D0);
    }
}

/* Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui): records the texts, rectangles and images drawn,
   in order, so a run can read what the GUI shows; no pixels. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One drawing call: kind is "fill", "text", "blit" or "tooltip"; text is set for texts. */
    public record Draw(String kind, int x0, int y0, int x1, int y1, int color, String text) {}

    public final List<Draw> draws = new ArrayList<>();
    public final Deque<int[]> scissors = new ArrayDeque<>();
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource buffers;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return buffers; }
    public void flush() { buffers.endBatch(); }

    public void enableScissor(int x0, int y0, int x1, int y1) { scissors.push(new int[]{x0, y0, x1, y1}); }
    public void disableScissor() { scissors.pop(); }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        draws.add(new Draw("fill", Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color, null));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        draws.add(new Draw("text", x, y, x + font.width(text), y + font.lineHeight - 1, color, text));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {
        draws.add(new Draw("blit", x, y, x + w, y + h, 0, texture + "@" + u + "," + v));
    }

    /** Tooltip lines at the mouse, offset as the game does (12 px right, 12 up). */
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        int ty = y - 12;
        for (Component c : lines) {
            draws.add(new Draw("tooltip", x + 12, ty, x + 12 + font.width(c), ty + font.lineHeight - 1, 0xFFFFFFFF, c.getString()));
            ty += 10;
        }
    }

    // Host readers.

    /** Every text drawn (texts and tooltips), in order. */
    public List<String> texts() {
        return draws.stream().filter(d -> d.text != null && !d.kind.equals("blit")).map(Draw::text).toList();
    }

    /** The first text draw containing the string, or null. */
    public Draw find(String part) {
        for (Draw d : draws) if (d.text != null && !d.kind.equals("blit") && d.text.contains(part)) return d;
        return null;
    }
}

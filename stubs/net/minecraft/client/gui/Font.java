/* Stand-in for Minecraft's Font (net.minecraft.client.gui): fixed 6 px glyphs, 9 px lines, width and word wrap. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int GLYPH = 6;
    public final int lineHeight = 9;

    public int width(String s) { return s.codePointCount(0, s.length()) * GLYPH; }
    public int width(Component c) { return width(c.getString()); }
    public int width(FormattedCharSequence s) { return width(s.getString()); }

    /** The longest prefix of s that fits in the width. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, Math.min(s.codePointCount(0, s.length()), maxWidth / GLYPH));
        return s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Word wrap: words are kept whole unless a single word is wider than a line; newlines break. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        Style style = text.getStyle();
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= maxWidth) { line.setLength(0); line.append(next); continue; }
                if (!line.isEmpty()) out.add(FormattedCharSequence.forward(line.toString(), style));
                line.setLength(0);
                while (width(word) > maxWidth && maxWidth >= GLYPH) {
                    String part = plainSubstrByWidth(word, maxWidth);
                    out.add(FormattedCharSequence.forward(part, style));
                    word = word.substring(part.length());
                }
                line.append(word);
            }
            out.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return out;
    }
}

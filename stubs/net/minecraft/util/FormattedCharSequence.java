/* Stand-in for Minecraft's FormattedCharSequence (net.minecraft.util): a run of styled text ready to draw. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {

    String getString();
    Style getStyle();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            public String getString() { return text; }
            public Style getStyle() { return style; }
            @Override public String toString() { return text; }
        };
    }
}

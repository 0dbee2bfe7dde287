/* Stand-in for Minecraft's PlainTextContents (net.minecraft.network.chat.contents): literal text. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    LiteralContents EMPTY = new LiteralContents("");

    static PlainTextContents create(String s) { return s.isEmpty() ? EMPTY : new LiteralContents(s); }

    record LiteralContents(String text) implements PlainTextContents {}
}

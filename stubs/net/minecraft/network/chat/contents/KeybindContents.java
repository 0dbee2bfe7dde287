/* Stand-in for Minecraft's KeybindContents (net.minecraft.network.chat.contents): the key bound to a
   key mapping, shown as the mapping's translated name. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override public String text() { return TranslatableContents.translate(name); }
}

/* Stand-in for Minecraft's KeybindContents (net.minecraft.network.chat.contents): the key bound to a
   key mapping; the client sets the resolver, else the mapping's name is translated. */
package net.minecraft.network.chat.contents;

import java.util.function.Function;
import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    /** Host member: key mapping name -> shown key (set by the client stand-in). */
    public static Function<String, String> resolver = TranslatableContents::translate;

    public String getName() { return name; }
    @Override public String text() { return resolver.apply(name); }
}

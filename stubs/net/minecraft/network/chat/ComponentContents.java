/* Stand-in for Minecraft's ComponentContents (net.minecraft.network.chat): what a component says. */
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The resolved text of this part alone (no siblings). */
    String text();
}

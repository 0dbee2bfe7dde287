/* Stand-in for Minecraft's DebugScreenOverlay (net.minecraft.client.gui.components): the F3 screen, on or off. */
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    /** Host-settable: whether F3 is shown. */
    public boolean shown;

    public boolean showDebugScreen() { return shown; }
}

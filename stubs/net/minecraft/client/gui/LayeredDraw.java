/* Stand-in for Minecraft's LayeredDraw (net.minecraft.client.gui): a GUI layer drawn every frame. */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}

/* Stand-in for Mojang's Window (com.mojang.blaze3d.platform): window size and GUI scale, no real window. */
package com.mojang.blaze3d.platform;

public class Window {
    public int width, height;
    public double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}

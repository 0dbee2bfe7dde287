/* Stand-in for Minecraft's Fluids (net.minecraft.world.level.material). */
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", 0);
    public static final Fluid WATER = new Fluid("water", 5);
}

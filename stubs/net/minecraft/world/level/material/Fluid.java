/* Stand-in for Minecraft's Fluid (net.minecraft.world.level.material): a fluid kind with its source states
   (still and falling); no flow simulation. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    final String name;
    private final int tickDelay;
    private final FluidState source = new FluidState(this, false), falling = new FluidState(this, true);

    public Fluid(String name, int tickDelay) {
        this.name = name;
        this.tickDelay = tickDelay;
    }

    public FluidState defaultFluidState() { return source; }
    public FluidState getSource(boolean falling) { return falling ? this.falling : source; }
    public int getTickDelay(LevelReader level) { return tickDelay; }
    @Override public String toString() { return "Fluid{" + name + "}"; }
}

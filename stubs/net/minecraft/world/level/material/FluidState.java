/* Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): a fluid kind, still or falling.
   Tags are matched by the fluid's name (minecraft:water holds water). */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final boolean falling;

    FluidState(Fluid type, boolean falling) { this.type = type; this.falling = falling; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getNamespace().equals("minecraft") && tag.location().getPath().equals(type.name);
    }
    @Override public String toString() { return type + (falling ? "(falling)" : ""); }
}

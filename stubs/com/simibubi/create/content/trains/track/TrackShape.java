/* Stand-in for Create's TrackShape (com.simibubi.create.content.trains.track): the straight track shapes (along Z, along X). */
package com.simibubi.create.content.trains.track;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum TrackShape implements StringRepresentable {
    ZO(new Vec3(0, 0, 1)), XO(new Vec3(1, 0, 0));

    private final Vec3 axis;

    TrackShape(Vec3 axis) { this.axis = axis; }

    /** The unit direction the rails run along. */
    public Vec3 axis() { return axis; }

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}

/* Stand-in for Create's TrackEdge (com.simibubi.create.content.trains.graph): a straight edge between two rail points. */
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackEdge {
    public final Vec3 from, to;

    public TrackEdge(Vec3 from, Vec3 to) { this.from = from; this.to = to; }

    public double getLength() { return from.distanceTo(to); }

    /** Unit vector from the first point to the second. */
    public Vec3 direction() { return to.subtract(from).normalize(); }

    /** The rail point at this distance from the first point. */
    public Vec3 getPosition(double distance) { return from.add(direction().scale(distance)); }
}

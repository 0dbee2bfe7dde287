/* Stand-in for Loconautics' RailFollower (com.lycoris.loconautics.trainphysics.rail): turns graph locations into travelling points. */
package com.lycoris.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;

public final class RailFollower {
    private RailFollower() { }

    /** The point at the location, or null when it is not on its graph's edge. */
    public static TravellingPoint pointAt(TrackGraphLocation loc) {
        if (loc == null || loc.graph == null || loc.position < 0 || loc.position > loc.graph.edge.getLength()) return null;
        return new TravellingPoint(loc.graph.edge, loc.position);
    }
}

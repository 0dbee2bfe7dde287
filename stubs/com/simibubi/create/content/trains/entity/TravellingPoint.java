/* Stand-in for Create's TravellingPoint (com.simibubi.create.content.trains.entity): a point travelling along an edge. */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackEdge edge;
    public double position;

    public TravellingPoint(TrackEdge edge, double position) {
        this.edge = edge;
        this.position = position;
    }

    /**
     * The graph argument is ignored here, unlike in Create.
     */
    public Vec3 getPosition(TrackGraph graph) {
        return edge.getPosition(position);
    }
}

/* Stand-in for Create's TrackGraphLocation (com.simibubi.create.content.trains.graph): a point on a graph's edge, as its
   distance from the edge's first point. */
package com.simibubi.create.content.trains.graph;

public class TrackGraphLocation {
    public TrackGraph graph;
    public double position;

    public TrackGraphLocation(TrackGraph graph, double position) {
        this.graph = graph;
        this.position = position;
    }
}

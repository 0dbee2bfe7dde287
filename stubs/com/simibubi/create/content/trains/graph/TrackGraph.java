/* Stand-in for Create's TrackGraph (com.simibubi.create.content.trains.graph): here one straight run of track blocks of a
   level, as a single edge whose rail points lie on top of the track blocks' centre line. */
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.level.Level;

public class TrackGraph {
    public final Level level;
    public final TrackEdge edge;

    public TrackGraph(Level level, TrackEdge edge) {
        this.level = level;
        this.edge = edge;
    }
}

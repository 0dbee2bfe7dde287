/* Stand-in for Loconautics' RailCarriage (com.lycoris.loconautics.trainphysics.rail): where a car (or bogey) sits on the track,
   its spacing, speed and forward axis (in the car's plot frame). */
package com.lycoris.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class RailCarriage {
    public TrackGraph graph;
    public double position;
    public final double spacing;
    public double speed;
    public final Vector3d forward;

    public RailCarriage(TrackGraph graph, double position, double spacing, double speed, Vector3d forward) {
        this.graph = graph;
        this.position = position;
        this.spacing = spacing;
        this.speed = speed;
        this.forward = forward;
    }

    /** A carriage at the location, facing along the track; null off track. */
    public static RailCarriage at(TrackGraphLocation loc, Vec3 up, double spacing, double speed) {
        if (RailFollower.pointAt(loc) == null) return null;
        Vec3 d = loc.graph.edge.direction();
        return new RailCarriage(loc.graph, loc.position, spacing, speed, new Vector3d(d.x, d.y, d.z));
    }

    public void moveTo(TrackGraphLocation loc) {
        graph = loc.graph;
        position = loc.position;
    }

    public CompoundTag writeNbt(DimensionPalette palette) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Dim", palette.encode(graph.level.dimension()));
        tag.putDouble("Position", position);
        tag.putDouble("Spacing", spacing);
        tag.putDouble("Speed", speed);
        tag.putDouble("FwdX", forward.x);
        tag.putDouble("FwdY", forward.y);
        tag.putDouble("FwdZ", forward.z);
        return tag;
    }

    /** The carriage written in tag, on this graph; null if the graph is of another dimension or the position is off it. */
    public static RailCarriage restore(TrackGraph graph, CompoundTag tag, DimensionPalette palette) {
        if (graph == null || !graph.level.dimension().equals(palette.decode(tag.getInt("Dim")))) return null;
        double position = tag.getDouble("Position");
        if (position < 0 || position > graph.edge.getLength()) return null;
        return new RailCarriage(graph, position, tag.getDouble("Spacing"), tag.getDouble("Speed"),
                new Vector3d(tag.getDouble("FwdX"), tag.getDouble("FwdY"), tag.getDouble("FwdZ")));
    }
}

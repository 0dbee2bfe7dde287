/* Stand-in for Loconautics' SableTrainSpawner (com.lycoris.loconautics.trainphysics.spawn): walks along track and seats cars
   on it. No portals here, so refusePortals changes nothing. */
package com.lycoris.loconautics.trainphysics.spawn;

import com.lycoris.loconautics.common.sable.SubLevelBlocks;
import com.lycoris.loconautics.trainphysics.SableTrain;
import com.lycoris.loconautics.trainphysics.TrainLength;
import com.lycoris.loconautics.trainphysics.rail.RailFollower;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SableTrainSpawner {
    private SableTrainSpawner() { }

    /** Where each car's centre goes, and the direction each car's head points. */
    public record ChainSpots(List<TrackGraphLocation> spots, List<Vec3> heads) { }

    /** The location dist behind loc (against look) along the track; null off the track's ends or when look crosses it. */
    public static TrackGraphLocation locationBack(TrackGraphLocation loc, Vec3 up, Vec3 look, double dist, boolean refusePortals) {
        if (loc == null || loc.graph == null) return null;
        double along = look.normalize().dot(loc.graph.edge.direction());
        if (Math.abs(along) < 0.5) return null;
        TrackGraphLocation back = new TrackGraphLocation(loc.graph, loc.position - dist * Math.signum(along));
        return RailFollower.pointAt(back) == null ? null : back;
    }

    /** The cars laid one behind the other from front, each spot at a car's middle; null if the track is too short. */
    public static ChainSpots planChain(List<SableTrain> trains, TrackGraphLocation front, Vec3 up, Vec3 look) {
        List<TrackGraphLocation> spots = new ArrayList<>();
        List<Vec3> heads = new ArrayList<>();
        double offset = 0;
        for (SableTrain train : trains) {
            double length = TrainLength.carLength(train.level(), train);
            TrackGraphLocation spot = locationBack(front, up, look, offset + length / 2, true);
            if (spot == null) return null;
            spots.add(spot);
            heads.add(look);
            offset += length;
        }
        return new ChainSpots(spots, heads);
    }

    /** Puts the car's sub-level with the bottom middle of its plot box on the rail point, its forward axis along look. */
    public static boolean seatCarAt(ServerLevel level, SableTrain train, TrackGraphLocation loc, Vec3 up, Vec3 look,
                                    boolean perBogey, boolean teleport) {
        ServerSubLevel sub = SubLevelBlocks.live(level, train.car().subLevelId());
        TravellingPoint point = RailFollower.pointAt(loc);
        BoundingBox3ic b = sub == null ? null : sub.getPlot().getBoundingBox();
        if (point == null || b == null) return false;
        Vec3 rail = point.getPosition(loc.graph);
        Vector3d fwd = train.car().carriage().forward;
        Quaterniond turn = new Quaterniond().rotateY(Math.atan2(look.x, look.z) - Math.atan2(fwd.x, fwd.z));
        Vector3d bottom = new Vector3d((b.minX() + b.maxX() + 1) / 2.0, b.minY(), (b.minZ() + b.maxZ() + 1) / 2.0);
        Vector3d offset = turn.transform(bottom.sub(sub.logicalPose().rotationPoint()).mul(sub.logicalPose().scale()));
        Vector3d position = new Vector3d(rail.x, rail.y, rail.z).sub(offset);
        if (teleport) {
            RigidBodyHandle.of(sub).teleport(position, turn);
        } else {
            sub.logicalPose().position().set(position);
            sub.logicalPose().orientation().set(turn);
        }
        sub.latestLinearVelocity.zero();
        sub.latestAngularVelocity.zero();
        train.car().carriage().moveTo(loc);
        for (SableTrain.Bogey bogey : train.car().bogeys()) bogey.carriage().moveTo(loc);
        return true;
    }
}

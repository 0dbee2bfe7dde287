/* Stand-in for Loconautics' ConsistFacing (com.lycoris.loconautics.trainphysics.spawn): which way a consist points, and which
   cars face the other way. */
package com.lycoris.loconautics.trainphysics.spawn;

import com.lycoris.loconautics.common.sable.SubLevelBlocks;
import com.lycoris.loconautics.trainphysics.SableTrain;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public final class ConsistFacing {
    private ConsistFacing() { }

    /** The car's forward axis carried into the world by its sub-level's orientation; null when not loaded. */
    public static Vec3 worldForward(ServerLevel level, SableTrain train) {
        ServerSubLevel s = SubLevelBlocks.live(level, train.car().subLevelId());
        if (s == null) return null;
        Vector3d f = s.logicalPose().orientation().transform(new Vector3d(train.car().carriage().forward));
        return new Vec3(f.x, f.y, f.z).normalize();
    }

    /** The nose: the first car's world forward. The list is reversed when that car is at the back of the chain. */
    public static Vec3 noseFirst(ServerLevel level, List<SableTrain> cars) {
        if (cars.isEmpty()) return null;
        Vec3 nose = worldForward(level, cars.get(0));
        if (nose == null || cars.size() < 2) return nose;
        Vec3 head = centre(level, cars.get(0)), tail = centre(level, cars.get(cars.size() - 1));
        if (head != null && tail != null && head.subtract(tail).dot(nose) < 0) Collections.reverse(cars);
        return nose;
    }

    /** For each car, whether its forward axis points against the nose. */
    public static boolean[] reversed(ServerLevel level, List<SableTrain> cars, Vec3 nose) {
        boolean[] out = new boolean[cars.size()];
        for (int i = 0; i < out.length && nose != null; i++) {
            Vec3 f = worldForward(level, cars.get(i));
            out[i] = f != null && f.dot(nose) < 0;
        }
        return out;
    }

    private static Vec3 centre(ServerLevel level, SableTrain train) {
        ServerSubLevel s = SubLevelBlocks.live(level, train.car().subLevelId());
        return s == null ? null : s.boundingBox().toMojang().getCenter();
    }
}

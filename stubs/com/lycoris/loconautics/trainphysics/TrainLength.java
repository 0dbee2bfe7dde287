/* Stand-in for Loconautics' TrainLength (com.lycoris.loconautics.trainphysics): a consist's size from its cars' world boxes. */
package com.lycoris.loconautics.trainphysics;

import com.lycoris.loconautics.common.sable.SubLevelBlocks;
import com.lycoris.loconautics.trainphysics.spawn.ConsistFacing;
import com.lycoris.loconautics.trainphysics.state.SableTrainRegistry;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainLength {
    private TrainLength() { }

    public static double consistWidth(ServerLevel level, UUID car) { return size(level, car)[0]; }

    public static double consistHeight(ServerLevel level, UUID car) { return size(level, car)[1]; }

    public static double consistLength(ServerLevel level, UUID car) { return size(level, car)[2]; }

    /** Width, height, length of the union of the live cars' world boxes; length runs along the car's forward axis. */
    private static double[] size(ServerLevel level, UUID car) {
        AABB box = null;
        for (UUID id : TrainConsist.orderedChain(level, car)) {
            ServerSubLevel s = SubLevelBlocks.live(level, id);
            if (s != null) box = box == null ? s.boundingBox().toMojang() : box.minmax(s.boundingBox().toMojang());
        }
        if (box == null) return new double[3];
        SableTrain train = SableTrainRegistry.bySubLevel(car);
        Vec3 fwd = train == null ? null : ConsistFacing.worldForward(level, train);
        boolean alongX = fwd != null ? Math.abs(fwd.x) >= Math.abs(fwd.z) : box.getXsize() >= box.getZsize();
        return alongX ? new double[]{box.getZsize(), box.getYsize(), box.getXsize()}
                : new double[]{box.getXsize(), box.getYsize(), box.getZsize()};
    }

    /** One car's length along its forward axis, in blocks of its plot box (0 when not loaded or empty). */
    public static double carLength(ServerLevel level, SableTrain train) {
        ServerSubLevel s = SubLevelBlocks.live(level, train.car().subLevelId());
        BoundingBox3ic b = s == null ? null : s.getPlot().getBoundingBox();
        if (b == null) return 0;
        boolean alongX = Math.abs(train.car().carriage().forward.x) >= Math.abs(train.car().carriage().forward.z);
        return alongX ? b.maxX() - b.minX() + 1 : b.maxZ() - b.minZ() + 1;
    }
}

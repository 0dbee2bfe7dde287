/* Stand-in for Create's TrackGraphHelper (com.simibubi.create.content.trains.graph): finds the graph at a track block. Here
   the graph is the straight run of track blocks with the same axis through the block. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.TrackBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TrackGraphHelper {
    private static final int MAX_RUN = 1024;

    /** The location at the block's centre on the run through it, the edge pointing along axis (signed by direction); null off track. */
    public static TrackGraphLocation getGraphLocationAt(Level level, BlockPos pos, Direction.AxisDirection direction, Vec3 axis) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof TrackBlock)) return null;
        Vec3 along = state.getValue(TrackBlock.SHAPE).axis();
        if (Math.abs(along.dot(axis)) < 0.5) return null;
        int sign = direction.getStep() * (along.dot(axis) < 0 ? -1 : 1);
        int dx = (int) along.x * sign, dz = (int) along.z * sign;
        int back = 0, ahead = 0;
        while (back < MAX_RUN && sameRun(level, pos.offset(-dx * (back + 1), 0, -dz * (back + 1)), along)) back++;
        while (ahead < MAX_RUN && sameRun(level, pos.offset(dx * (ahead + 1), 0, dz * (ahead + 1)), along)) ahead++;
        Vec3 step = new Vec3(dx, 0, dz);
        Vec3 rail = Vec3.atBottomCenterOf(pos).add(0, 1, 0);
        TrackEdge edge = new TrackEdge(rail.subtract(step.scale(back + 0.5)), rail.add(step.scale(ahead + 0.5)));
        return new TrackGraphLocation(new TrackGraph(level, edge), back + 0.5);
    }

    private static boolean sameRun(Level level, BlockPos p, Vec3 along) {
        if (!level.isLoaded(p)) return false;
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof TrackBlock && s.getValue(TrackBlock.SHAPE).axis().equals(along);
    }
}

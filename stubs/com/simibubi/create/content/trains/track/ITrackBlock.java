/* Stand-in for Create's ITrackBlock (com.simibubi.create.content.trains.track): blocks trains run on. */
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface ITrackBlock {
    /** The track's axis through this block, and whether it runs with (POSITIVE) or against the look vector. */
    Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter level, BlockPos pos, BlockState state, Vec3 look);

    Vec3 getUpNormal(BlockGetter level, BlockPos pos, BlockState state);
}

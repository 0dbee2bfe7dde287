/* Stand-in for Create's TrackBlock (com.simibubi.create.content.trains.track): a straight track piece, shape ZO or XO. */
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

public class TrackBlock extends Block implements ITrackBlock, IWrenchable {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);

    public TrackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SHAPE, TrackShape.ZO));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE);
    }

    @Override
    public Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter level, BlockPos pos, BlockState state, Vec3 look) {
        Vec3 axis = state.getValue(SHAPE).axis();
        return Pair.of(axis, axis.dot(look) >= 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }

    @Override
    public Vec3 getUpNormal(BlockGetter level, BlockPos pos, BlockState state) {
        // Always points straight up here, whereas Create's track takes the normal from its shape,
        // so sloped pieces tilt it.
        return new Vec3(0, 1, 0);
    }
}

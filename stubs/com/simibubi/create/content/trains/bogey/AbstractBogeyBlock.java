/* Stand-in for Create's AbstractBogeyBlock (com.simibubi.create.content.trains.bogey): a bogey along a horizontal AXIS.
   Concrete here (it also serves as the small bogey) and holds a bogey block entity. */
package com.simibubi.create.content.trains.bogey;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class AbstractBogeyBlock extends Block implements EntityBlock, IWrenchable {
    /**
     * This property allows all three axes, Y included; Create's bogey uses the horizontal axis
     * property, which holds only X and Z.
     */
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public AbstractBogeyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AbstractBogeyBlockEntity(pos, state);
    }
}

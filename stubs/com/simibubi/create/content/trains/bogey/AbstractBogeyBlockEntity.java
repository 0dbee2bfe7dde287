/* Stand-in for Create's AbstractBogeyBlockEntity (com.simibubi.create.content.trains.bogey): the block entity of a bogey. */
package com.simibubi.create.content.trains.bogey;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class AbstractBogeyBlockEntity extends SmartBlockEntity {
    /**
     * The type is fixed here, whereas Create's constructor takes the type from its subclass.
     */
    public AbstractBogeyBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlocks.BOGEY_BLOCK_ENTITY, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) { }
}

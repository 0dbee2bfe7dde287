/* Stand-in for Loconautics' AnalogControllerBlockEntity (com.lycoris.loconautics.content.analogcontroller): a train's driving
   controller and the player using it. */
package com.lycoris.loconautics.content.analogcontroller;

import com.lycoris.loconautics.LoconauticsBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AnalogControllerBlockEntity extends BlockEntity {
    private UUID currentUser;

    public AnalogControllerBlockEntity(BlockPos pos, BlockState state) {
        super(LoconauticsBlocks.ANALOG_CONTROLLER_BE, pos, state);
    }

    public UUID getCurrentUser() { return currentUser; }

    /** Host: a player takes (or, with null, leaves) the controller. */
    public void setCurrentUser(UUID user) { currentUser = user; }
}

/*
 * Opens the ASOP panel for the server-side player who right-clicks the block, and keeps the world
 * data's terminal set in step with where the block stands. onPlace adds the position unless
 * SableBridge.inPlot reports it inside a plot, and onRemove drops it. The data is marked dirty
 * only when the set actually changed.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * ASOP terminal: right-click opens the ASOP panel. When placed outside a plot,
 * its position is recorded in the world data.
 */
public class AsopTerminalBlock extends Block implements IWrenchable {
    public AsopTerminalBlock(Properties props) { super(props); }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // The same-block check skips placements that only replace this block with another state of
        // itself, so only a new terminal is recorded. Client levels never touch the data.
        if (level instanceof ServerLevel lvl && !state.is(oldState.getBlock()) && !SableBridge.inPlot(lvl, pos)) {
            SkyportData d = SkyportData.get(lvl);
            if (d.terminals.add(pos.immutable())) d.setDirty();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Removal has no plot check, so a recorded terminal is forgotten whenever it is replaced
        // by another block. Removing an absent position changes nothing and leaves the data clean.
        if (level instanceof ServerLevel lvl && !state.is(next.getBlock())) {
            SkyportData d = SkyportData.get(lvl);
            if (d.terminals.remove(pos)) d.setDirty();
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel lvl && player instanceof ServerPlayer sp) {
            Net.openAsop(sp, lvl, pos);
        }
        // Reports success on the client so the hand swings, and consumption on the server. The
        // panel is opened only from the server side.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

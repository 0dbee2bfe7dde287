/*
 * Redstone output block whose POWERED property mirrors SkyportData.signalOpen for its position.
 * The link is a place's PlaceInfo.doorSignal field. ZoneDetector.linkSignal sets it when the block
 * is placed, or when it is used while unlinked, and onRemove clears every place pointing here.
 * update is the single path that rewrites POWERED from the data and pushes the change to redstone,
 * so it runs after every link attempt.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.ZoneDetector;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Door signal of a place. Emits a redstone signal of 15 (powered) while the
 * world data reports the place's door signal as open, 0 otherwise.
 * Placing it links it to a place through the zone detector; right-click
 * links it if needed and shows its state.
 */
public class DoorSignalBlock extends Block implements IWrenchable {
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public DoorSignalBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(POWERED);
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // The level is the same on every side and depends only on the stored property, not on the
        // world.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // Returning the same value as a direct signal makes the block strongly power the blocks it
        // touches, so redstone beyond those blocks is driven too.
        return getSignal(state, level, pos, dir);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl) {
            PlaceInfo nearest = ZoneDetector.linkSignal(sl, pos);
            if (placer instanceof ServerPlayer sp) {
                // linkSignal returns the linked place or null. Only a player placer gets a chat
                // message.
                if (nearest != null) sp.sendSystemMessage(Txt.atc("signal.linked", nearest.display()));
                else sp.sendSystemMessage(Txt.err("signal.none"));
            }
            // Syncs POWERED right away, since the newly linked place may already have an open
            // signal.
            update(sl, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (level instanceof ServerLevel sl && !state.is(next.getBlock())) {
            SkyportData d = SkyportData.get(sl);
            for (PlaceInfo p : d.places.values())
                if (pos.equals(p.doorSignal)) { p.doorSignal = null; d.setDirty(); }
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Reuse the place already linked to this signal, otherwise try to link one.
            PlaceInfo mine = null;
            for (PlaceInfo p : SkyportData.get(sl).places.values())
                if (pos.equals(p.doorSignal)) { mine = p; break; }
            if (mine == null) mine = ZoneDetector.linkSignal(sl, pos);
            // Passing true shows the message on the action bar instead of in chat.
            if (mine == null) sp.displayClientMessage(Txt.err("signal.none"), true);
            else sp.displayClientMessage(Txt.atc(SkyportData.get(sl).signalOpen(pos)
                    ? "signal.state_open" : "signal.state_closed", mine.display()), true);
            update(sl, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Applies the state derived from the world data and notifies neighbours. */
    public static void update(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Returns without change if the block was broken or replaced in the meantime.
        if (!(state.getBlock() instanceof DoorSignalBlock)) return;
        boolean on = SkyportData.get(level).signalOpen(pos);
        if (state.getValue(POWERED) != on) {
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(POWERED, on), Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
            // Because the signal is also direct, blocks two steps away can depend on it, so the
            // neighbours of each adjacent block are updated too. Nothing happens when POWERED
            // already matches the data.
            for (Direction d : Direction.values())
                level.updateNeighborsAt(pos.relative(d), state.getBlock());
        }
    }
}

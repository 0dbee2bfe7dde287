/*
 * Defines a wrenchable lift block that, on the server, ties itself to a place stored in
 * SkyportData and reports the result to the player. Placing it always calls Lift.link;
 * right-clicking first looks for a place whose lift is already this position and links only if
 * none is found. Both paths report one of three outcomes: no place, a place without a hatch, or a
 * linked place with the height from the lift up to the place's zone minimum. Removing the block
 * clears every place reference to it, together with the hatch, and marks the data for saving.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.Lift;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A hangar lift: linked to a place when placed or right-clicked. */
public class HangarLiftBlock extends Block implements IWrenchable {

    public HangarLiftBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel sl)) return;
        // The link is attempted for any placer, but only a server player gets a chat message about
        // the outcome.
        PlaceInfo hangar = Lift.link(sl, pos);
        if (!(placer instanceof ServerPlayer sp)) return;
        if (hangar == null) sp.sendSystemMessage(Txt.err("lift.none"));
        else if (hangar.hatch == null) sp.sendSystemMessage(Txt.err("lift.no_hatch", hangar.display()));
        else sp.sendSystemMessage(Txt.atc("lift.linked", hangar.display(), hangar.min.getY() - pos.getY()));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only real removal counts; a state change that keeps this block leaves the link data
        // alone.
        if (level instanceof ServerLevel sl && !state.is(newState.getBlock())) {
            SkyportData data = SkyportData.get(sl);
            data.lifts.remove(pos);
            for (PlaceInfo place : data.places.values()) {
                if (pos.equals(place.lift)) { place.lift = null; place.hatch = null; }   // the hatch is cleared with the lift
            }
            // Without marking the data dirty, the cleared links would not be saved with the world.
            data.setDirty();
        }
        // The parent removal runs last, after the link data has been cleaned up.
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Right-click : find or link the lift's place and report the state. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            PlaceInfo hangar = null;
            for (PlaceInfo place : SkyportData.get(sl).places.values()) {
                // Every place is scanned and the last one pointing at this lift wins if several
                // do.
                if (pos.equals(place.lift)) hangar = place;
            }
            if (hangar == null) hangar = Lift.link(sl, pos);
            // Messages go to the action bar (the true flag) rather than chat, unlike the placement
            // messages.
            if (hangar == null) sp.displayClientMessage(Txt.err("lift.none"), true);
            else if (hangar.hatch == null) sp.displayClientMessage(Txt.err("lift.no_hatch", hangar.display()), true);
            else sp.displayClientMessage(Txt.atc("lift.linked", hangar.display(), hangar.min.getY() - pos.getY()), true);
        }
        // Both sides report success, so the client treats the click as handled and no further use
        // action runs.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

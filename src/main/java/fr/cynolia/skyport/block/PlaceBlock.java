/*
 * Defines the block that anchors a place in SkyportData and exposes its state to redstone. When
 * the block first appears on the server outside a plot, onPlace registers an empty PlaceInfo under
 * its position; setPlacedBy, which runs afterwards, fills in owner, name and zone, using the zone
 * kept in the PlaceBlockEntity when there is one and ZoneDetector otherwise. Right-clicking opens
 * the place through Net.openPlace, removal hands over to Atc.placeRemoved, and the OPEN property
 * and Atc.comparator drive the redstone and comparator outputs.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.atc.ZoneDetector;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The place block: placing it registers a place, and right-clicking opens its
 * manager. Its {@link net.minecraft.world.level.block.state.properties.BlockStateProperties#OPEN}
 * state is emitted as a redstone signal.
 */
public class PlaceBlock extends Block implements EntityBlock, IWrenchable {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PlaceBlockEntity(pos, state); }

    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public PlaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(OPEN); }

    /** Registers a fresh place as soon as the block exists in the world. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Skips the client and state-only changes such as toggling OPEN, so a place is only
        // registered when the block itself is new.
        if (!(level instanceof ServerLevel sl) || state.is(old.getBlock())) return;
        if (SableBridge.inPlot(sl, pos)) return;        // blocks inside a plot don't register a place
        SkyportData data = SkyportData.get(sl);
        // An existing entry at this position is kept as it is, so registering never replaces a
        // place's data.
        if (!data.places.containsKey(pos)) {
            PlaceInfo place = new PlaceInfo();
            // The position is made immutable because it becomes a map key that must never change.
            place.pos = pos.immutable();
            data.places.put(place.pos, place);
            data.setDirty();
        }
    }

    /** Owner, name (item rename) and zone of a newly placed place. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel sl)) return;
        SkyportData data = SkyportData.get(sl);
        PlaceInfo place = data.places.get(pos);
        // A block inside a plot never got an entry in onPlace, so it gets no owner, name or zone
        // here either.
        if (place == null) return;
        if (placer instanceof Player player) place.owner = player.getUUID();
        // A renamed item names the place after its custom name; an unnamed item falls through to
        // the generated name on the next line.
        if (stack.has(DataComponents.CUSTOM_NAME)) place.name = stack.getHoverName().getString();
        if (place.name.isBlank()) place.name = nextName(data);
        // a zone stored in the block entity is used; otherwise the zone is detected
        if (!(sl.getBlockEntity(pos) instanceof PlaceBlockEntity pbe && pbe.applyTo(sl, place, placer instanceof ServerPlayer spa ? spa : null))) {
            ZoneDetector.apply(sl, place, placer instanceof ServerPlayer sp ? sp : null);
        }
        // Marks the data for saving after the owner, name and zone changes above.
        data.setDirty();
    }

    /**
     * Returns the first unused name of the form H followed by a number: with H1 and H2 taken it
     * gives H3, and with H1 and H3 taken it fills the gap with H2.
     */
    public static String nextName(SkyportData data) {
        int n = 1;
        while (data.placeByName("H" + n) != null) n++;
        return "H" + n;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only removal that replaces this block with another one notifies Atc; changes to the
        // block's own state do not.
        if (level instanceof ServerLevel sl && !state.is(newState.getBlock())) Atc.placeRemoved(sl, pos);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // The interaction always reports success on both sides; only the server side actually
            // opens the manager for the player.
            Net.openPlace(sp, sl, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The place block emits a full signal while open. */
    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // The signal is the same on every side: 15 while OPEN is set and 0 otherwise.
        return state.getValue(OPEN) ? 15 : 0;
    }

    /** Comparator output comes from the ATC state of the place. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The client has no ATC data, so it always reads 0; the server asks Atc for the value.
        return level instanceof ServerLevel sl ? Atc.comparator(sl, pos) : 0;
    }
}

/*
 * Registers the Sable sublevel this block is placed on as a vehicle. The owner and crew are stored
 * in its TransponderBlockEntity, and the vehicle class is kept in the KIND block-state property.
 * On placement, on the server only, the block looks up any existing registration for that sublevel
 * through Registration. It then does one of three things: it refuses and removes itself, copies
 * the existing registration, or makes the placer owner and stamps the kind found by
 * Atc.detectKind. A right-click opens the panel through Net on the server.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.atc.Registration;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * "Transpondeur" — installed by a player makes that vehicle flyable: only its registered owner,
 * listed crew, or an operator can drive a sublevel bearing this block. Type detection stamps the
 * detected class on the block. Right-click opens the transponder panel.
 */
public class TransponderBlock extends Block implements EntityBlock, IWrenchable {

    /**
     * KIND lives in the block state, not the block entity, so setValue in setPlacedBy changes the
     * block itself; it defaults to AIR.
     */
    public static final EnumProperty<VehicleKind> KIND = EnumProperty.create("kind", VehicleKind.class);
    /**
     * The box runs from 2 to 14 on x and z and from 0 to 6 on y, in sixteenths: a low 12×6×12
     * plate.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 6, 14);

    public TransponderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(KIND, VehicleKind.AIR));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this line KIND is not part of the state and every setValue on it would fail.
        builder.add(KIND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransponderBlockEntity(pos, state);
    }

    /** Placement registers the vehicle and binds the placer as owner. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel sl) || !(placer instanceof ServerPlayer player)) return;
        if (!(sl.getBlockEntity(pos) instanceof TransponderBlockEntity be)) return;
        ServerSubLevel serverSub = SableBridge.shipAt(sl, pos);
        // The block stays placed in this case but registers nothing, so its block entity keeps a
        // null owner.
        if (serverSub == null) { // not on a sublevel
            player.displayClientMessage(Txt.err("transponder.not_on_vehicle"), true);
            return;
        }
        Registration.forget(serverSub.getUniqueId());
        var existing = Registration.of(sl, serverSub);
        // Placement is refused only when another transponder already registers the ship and the
        // placer is neither its owner nor at permission level 2. existing == be means the
        // registration found is this very block.
        if (existing != null && existing != be && !existing.isOwner(player) && !player.hasPermissions(2)) {
            // refused: remove the block and hand it back
            sl.removeBlock(pos, false);
            // Creative players do not get the item back.
            if (!player.getAbilities().instabuild) {
                player.getInventory().placeItemBackInInventory(new ItemStack(this));
            }
            player.sendSystemMessage(Txt.err("transponder.taken", existing.ownerName, SableBridge.name(serverSub)));
            return;
        }
        // The owner or an operator is adding a second transponder, so the new one inherits the
        // owner, owner name and crew instead of re-registering.
        if (existing != null && existing != be) {
            // another transponder already registers this ship: copy its registration
            be.owner = existing.owner;
            be.ownerName = existing.ownerName;
            // The block entity is freshly created, so putAll fills an empty crew map.
            be.crew.putAll(existing.crew);
        } else {
            be.owner = player.getUUID();
            be.ownerName = player.getGameProfile().getName();
            player.sendSystemMessage(Txt.atc("transponder.registered", SableBridge.name(serverSub)));
            VehicleKind detected = Atc.detectKind(sl, serverSub);
            if (detected != null) {
                // This reads the current state rather than the state parameter and uses UPDATE_ALL
                // so neighbours and clients see the new KIND.
                sl.setBlock(pos, sl.getBlockState(pos).setValue(KIND, detected), Block.UPDATE_ALL);
                // The translation key comes from the enum name in lowercase, for example AIR
                // becomes "type.air".
                player.sendSystemMessage(Txt.atc("transponder.kind_detected", Txt.t("type." + detected.name().toLowerCase())));
            } else {
                // When detection returns null, the message reports whatever KIND the block already
                // has.
                player.sendSystemMessage(Txt.atc("transponder.kind_default", Txt.t("type." + sl.getBlockState(pos).getValue(KIND).name().toLowerCase())));
            }
        }
        // Marks the block entity dirty so the owner and crew written above are saved.
        be.setChanged();
        // The lookup above cached a miss while this card had no owner yet: drop it so the card is found.
        Registration.forget(serverSub.getUniqueId());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            Net.openTransponder(sp, sl, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

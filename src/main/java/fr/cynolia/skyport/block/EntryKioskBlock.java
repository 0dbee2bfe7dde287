/*
 * Oriented kiosk, a thin post the full block height. When placed outside a plot it registers its
 * position in the world data's kiosk set, and it removes that position when broken. A right-click
 * shows kiosk information to a server-side player. pulse turns the redstone output on and
 * schedules a block tick, and tick turns it off again, so the output is a timed pulse.
 * detectionBox derives the area in front of a kiosk from its position and facing.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Borne d'enregistrement orientée. Placée hors parcelle, sa position est
 * enregistrée dans les données du monde ; un clic droit affiche ses
 * informations. Elle émet le pouvoir rouge (15) pendant une impulsion.
 */
public class EntryKioskBlock extends Block implements IWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * Eight pixels square, centred on the block and full height: x and z span 4 to 12, and y spans
     * 0 to 16.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 16, 12);

    public EntryKioskBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, POWERED); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing is the opposite of the player's horizontal look direction, so the front faces the
        // player who placed the kiosk.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the equivalent rotation for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return SHAPE; }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // The same-block check ignores changes of POWERED or FACING, which call onPlace again for
        // the same kiosk.
        if (level instanceof ServerLevel lvl && !state.is(oldState.getBlock()) && !SableBridge.inPlot(lvl, pos)) {
            SkyportData d = SkyportData.get(lvl);
            if (d.kiosks.add(pos.immutable())) d.setDirty();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Every pulse changes POWERED through setBlock, which passes through onRemove. The
        // same-block check keeps the kiosk registered through those changes.
        if (level instanceof ServerLevel lvl && !state.is(next.getBlock())) {
            SkyportData d = SkyportData.get(lvl);
            if (d.kiosks.remove(pos)) d.setDirty();
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel lvl && player instanceof ServerPlayer sp) {
            Atc.kioskInfo(lvl, pos, sp);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Active la sortie (15) si elle est au repos et planifie son extinction
     *  par un block-tick après `delayTicks` ticks. */
    public static void pulse(ServerLevel level, BlockPos pos, int delayTicks) {
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof EntryKioskBlock)) return;
        // An already powered kiosk is not rewritten, but a new tick is still scheduled.
        if (!s.getValue(POWERED)) level.setBlock(pos, s.setValue(POWERED, true), Block.UPDATE_ALL);
        // delayTicks is the time until tick below switches the output off.
        level.scheduleTick(pos, s.getBlock(), delayTicks);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The guard means a tick arriving on an unpowered kiosk writes nothing. UPDATE_ALL notifies
        // neighbours, so redstone lines drop when the pulse ends.
        if (state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // The level is the same on every side. Only getSignal is overridden, so the kiosk weakly
        // powers just the blocks that touch it.
        return state.getValue(POWERED) ? 15 : 0;
    }

    /** Boîte de détection : centrée à 3 blocs de la borne dans la direction donnée, relevée d'un bloc. */
    public static AABB detectionBox(BlockPos kiosk, Direction facing) {
        BlockPos front = kiosk.relative(facing, 3);
        // AABB(front) is the one-block cube at front. Inflating it by 2.5, 1.5 and 2.5 gives a box
        // 6 wide, 4 tall and 6 deep, which is then raised one block. Example: a kiosk at (0, 64,
        // 0) facing north gives front (0, 64, -3) and a box from (-2.5, 63.5, -5.5) to (3.5, 67.5,
        // 0.5).
        return new AABB(front).inflate(2.5, 1.5, 2.5).move(0, 1, 0);
    }
}

/*
 * Defines a waterloggable door block whose instances join into face-connected groups that open and
 * close together. Placing a door, or a change next to one that does not come from another door,
 * runs update. update collects the group with group, decides one open flag for every member and
 * hands the list and flag to DoorAnimator. The flag is true when any member receives redstone;
 * otherwise it comes from SkyportData's linked-door state for that set of positions. Each state
 * also records whether it ends a vertical column (TOP, BOTTOM) and, while closed, which SHAPES
 * entry it uses (STAGE); an open door has no shape at all.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.data.SkyportData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hangar door block. Connected doors form a group; any door in it receiving a
 * redstone signal opens the whole group.
 *
 * <p>{@link #STAGE} (0 to 3) selects the collision/outline shape while closed.
 */
public class HangarDoorBlock extends Block implements IWrenchable, SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * The range 0 to 3 matches the four SHAPES entries, so SHAPES[STAGE] can never go out of
     * bounds.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 3);
    public static final BooleanProperty TOP = BooleanProperty.create("top");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");

    /**
     * Upper bound on how many positions one group search returns; a larger connected mass of doors
     * is cut off at 8192 entries.
     */
    private static final int MAX_DOOR = 8192;

    /**
     * Stage shapes: 0 = full block, 1 = top 12 pixels, 2 = top 8, 3 = top 4.
     */
    private static final VoxelShape[] SHAPES = {
            Shapes.block(),
            Block.box(0, 4, 0, 16, 16, 16),
            Block.box(0, 8, 0, 16, 16, 16),
            Block.box(0, 12, 0, 16, 16, 16)
    };

    public HangarDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lone door is both the top and the bottom of its column, so both flags start true; it
        // also starts closed, at the full-block stage and dry.
        registerDefaultState(stateDefinition.any()
                .setValue(OPEN, false).setValue(STAGE, 0)
                .setValue(TOP, true).setValue(BOTTOM, true)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(OPEN, STAGE, TOP, BOTTOM, WATERLOGGED);
    }

    /** {@code top}/{@code bottom} become true on the extremes of a column. */
    private BlockState edges(BlockState state, LevelAccessor level, BlockPos pos) {
        // For a three-high column this gives the lowest door BOTTOM=true TOP=false, the middle one
        // both false and the highest TOP=true.
        return state
                .setValue(TOP, !(level.getBlockState(pos.above()).getBlock() instanceof HangarDoorBlock))
                .setValue(BOTTOM, !(level.getBlockState(pos.below()).getBlock() instanceof HangarDoorBlock));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Only source water matches Fluids.WATER, so placing into flowing water does not waterlog
        // the door.
        boolean water = ctx.getLevel().getFluidState(ctx.getClickedPos()).getType() == Fluids.WATER;
        return edges(defaultBlockState(), ctx.getLevel(), ctx.getClickedPos()).setValue(WATERLOGGED, water);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged door reports a still water source (not falling), which keeps the water in
        // place around it.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState other, LevelAccessor level,
                                     BlockPos pos, BlockPos otherPos) {
        // Water inside the block is given a tick so it can keep spreading into neighbours while
        // the door is waterlogged.
        if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        // Only the vertical neighbours affect the state: they refresh the column-end flags the
        // same way edges does, while horizontal changes return the state unchanged.
        if (dir == Direction.UP)
            return state.setValue(TOP, !(other.getBlock() instanceof HangarDoorBlock));
        if (dir == Direction.DOWN)
            return state.setValue(BOTTOM, !(other.getBlock() instanceof HangarDoorBlock));
        return state;
    }

    private static VoxelShape shape(BlockState state) {
        // Collision and outline both come from here, so an open door can be walked through and not
        // targeted, and a closed door at STAGE 2, for example, keeps only the upper half, y 8 to
        // 16.
        return state.getValue(OPEN) ? Shapes.empty() : SHAPES[state.getValue(STAGE)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape(state);
    }

    // Only an open door lets skylight through.
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OPEN);
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A closed door casts strong ambient-occlusion shading (0.2) on its neighbours, while an
        // open one casts none (1).
        return state.getValue(OPEN) ? 1f : 0.2f;
    }

    /** Placing a new door updates its group. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Runs only when a door replaces a different block; state changes of an existing door,
        // such as OPEN or STAGE, do not start another group update.
        if (!old.is(this) && level instanceof ServerLevel sl) update(sl, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean moved) {
        // Changes coming from another hangar door are ignored, so doors changing state inside a
        // group do not each start a new full group search; any other neighbour change, such as a
        // redstone update, does.
        if (level instanceof ServerLevel sl && !level.getBlockState(fromPos).is(this)) update(sl, pos);
    }

    /** A door and all the doors connected to it. */
    public static List<BlockPos> group(ServerLevel level, BlockPos origin) {
        List<BlockPos> out = new ArrayList<>();
        // A non-door origin yields an empty list, which update treats as nothing to do.
        if (!(level.getBlockState(origin).getBlock() instanceof HangarDoorBlock)) return out;
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        // Positions are marked seen when queued, not when visited, so each position is read at
        // most once, and non-door or unloaded neighbours are never checked again.
        seen.add(origin);
        // poll takes from the head while add appends at the tail, so the search runs breadth-first
        // outward from the origin; once 8192 doors are collected the positions still queued are
        // dropped.
        while (!queue.isEmpty() && out.size() < MAX_DOOR) {
            BlockPos p = queue.poll();
            out.add(p);
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // Unloaded neighbours are skipped rather than loaded, so a group that crosses into
                // an unloaded chunk returns only its loaded part.
                if (seen.add(n) && level.isLoaded(n) && level.getBlockState(n).getBlock() instanceof HangarDoorBlock) {
                    queue.add(n);
                }
            }
        }
        return out;
    }

    /** Recomputes a group (from its neighbours) and animates it. */
    public static void update(ServerLevel level, BlockPos pos) {
        List<BlockPos> group = group(level, pos);
        if (group.isEmpty()) return;
        boolean powered = false;
        for (BlockPos p : group) {
            // One member touching a redstone signal is enough to power the whole group, so the
            // scan stops at the first hit.
            if (level.hasNeighborSignal(p)) { powered = true; break; }
        }
        // without a redstone signal, the linked-door state decides
        if (!powered) powered = SkyportData.get(level).linkedDoorOpen(new HashSet<>(group));
        // The same flag is passed for every member, which keeps a group from being half open.
        DoorAnimator.animate(level, group, powered);
    }
}

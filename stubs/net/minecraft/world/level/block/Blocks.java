/* Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and tests name,
   registered in BuiltInRegistries.BLOCK under minecraft: ids. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = reg("air", new Empty(Properties.of().air().replaceable().noCollission()));
    public static final Block WATER = reg("water", new Liquid(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().liquid()));
    public static final Block STONE = reg("stone", new Block(stone()));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(stone()));
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(2f, 3f).sound(SoundType.WOOD)));
    public static final Block IRON_BLOCK = reg("iron_block", new Block(metal(MapColor.METAL)));
    public static final Block GOLD_BLOCK = reg("gold_block", new Block(metal(MapColor.GOLD)));
    public static final Block COPPER_BLOCK = reg("copper_block", new Block(metal(MapColor.COLOR_ORANGE).sound(SoundType.COPPER)));
    public static final Block BLACK_CONCRETE = reg("black_concrete", new Block(stone()));
    public static final Block CYAN_CONCRETE = reg("cyan_concrete", new Block(stone()));
    public static final Block GRAY_CONCRETE = reg("gray_concrete", new Block(stone()));
    public static final Block LIGHT_BLUE_CONCRETE = reg("light_blue_concrete", new Block(stone()));
    public static final Block LIGHT_GRAY_CONCRETE = reg("light_gray_concrete", new Block(stone()));
    public static final Block YELLOW_CONCRETE = reg("yellow_concrete", new Block(stone()));
    public static final Block MAGMA_BLOCK = reg("magma_block", new Block(stone().mapColor(MapColor.NETHER)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = reg("light_blue_stained_glass", new Block(glass()));
    /**
     * Collision here is the full-height outline from getShape, whereas the game's cactus collides
     * only up to 15/16 of a block and has an age property.
     */
    public static final Block CACTUS = reg("cactus", new Shaped(Properties.of().mapColor(MapColor.PLANT).noOcclusion().strength(0.4f),
            Block.box(1, 0, 1, 15, 16, 15)));
    public static final Block OAK_STAIRS = reg("oak_stairs", new Stairs(Properties.of().mapColor(MapColor.WOOD).strength(2f, 3f).sound(SoundType.WOOD)));
    public static final Block OBSERVER = reg("observer", new Facing(stone()));
    public static final Block BARREL = reg("barrel", new Facing(Properties.of().mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD)));
    public static final Block REDSTONE_BLOCK = reg("redstone_block", new Power(metal(MapColor.NETHER).isRedstoneConductor((s, g, p) -> false)));

    private static Properties stone() { return Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f).requiresCorrectToolForDrops(); }
    private static Properties metal(MapColor c) { return Properties.of().mapColor(c).strength(5f, 6f).sound(SoundType.METAL).requiresCorrectToolForDrops(); }
    private static Properties glass() {
        return Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()
                .isRedstoneConductor((s, g, p) -> false).isSuffocating((s, g, p) -> false).isViewBlocking((s, g, p) -> false);
    }

    private static Block reg(String id, Block b) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), b);
    }

    /** Air: no shape, not drawn. */
    static class Empty extends Block {
        Empty(Properties p) { super(p); }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return Shapes.empty(); }
        @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.INVISIBLE; }
    }

    /** A still water source. */
    static class Liquid extends Empty {
        Liquid(Properties p) { super(p); }
        /**
         * There is no level property, so every water state reads as a still source, whereas the
         * game's water block carries a level and flows above level 0.
         */
        @Override protected FluidState getFluidState(BlockState s) { return Fluids.WATER.getSource(false); }
    }

    static class Shaped extends Block {
        private final VoxelShape shape;
        Shaped(Properties p, VoxelShape shape) { super(p); this.shape = shape; }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return shape; }
    }

    /** Stairs kept as a bottom half with a horizontal facing; waterloggable. */
    static class Stairs extends Block implements SimpleWaterloggedBlock {
        Stairs(Properties p) {
            super(p);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
        }
        /**
         * Every stairs state has this lower-half slab shape, and mirror is not overridden, whereas
         * the game's stairs add the step, have half and shape properties and mirror their facing.
         */
        @Override protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return Block.box(0, 0, 0, 16, 8, 16); }
        @Override protected FluidState getFluidState(BlockState s) {
            return s.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(s);
        }
        @Override protected BlockState rotate(BlockState s, Rotation r) {
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING, r.rotate(s.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        }
    }

    /** Observer or barrel: a block facing any way. */
    static class Facing extends Block {
        Facing(Properties p) {
            super(p);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
        }
        /**
         * Only the facing property exists in this stub, with no mirror override, so the observer's
         * powered state and pulse and the barrel's open state and inventory are absent.
         */
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(BlockStateProperties.FACING);
        }
        @Override protected BlockState rotate(BlockState s, Rotation r) {
            return s.setValue(BlockStateProperties.FACING, r.rotate(s.getValue(BlockStateProperties.FACING)));
        }
    }

    /** Redstone block: 15 on every side. */
    static class Power extends Block {
        Power(Properties p) { super(p); }
        @Override protected boolean isSignalSource(BlockState s) { return true; }
        @Override protected int getSignal(BlockState s, BlockGetter g, BlockPos p, Direction d) { return 15; }
    }
}

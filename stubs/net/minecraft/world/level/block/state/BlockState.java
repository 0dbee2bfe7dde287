/* Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): a canonical block + property
   values; behaviour calls go to the block. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    /** {Name, Properties{...}} in any DynamicOps form; unknown names read as air. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(m -> {
                if (!m.containsKey("Name")) return DataResult.error(() -> "No Name in " + input);
                return ops.getStringValue(m.get("Name")).flatMap(name -> {
                    ResourceLocation id = ResourceLocation.tryParse(name);
                    if (id == null) return DataResult.error(() -> "Bad block id " + name);
                    Block b = BuiltInRegistries.BLOCK.get(id);
                    BlockState s = b.defaultBlockState();
                    if (m.containsKey("Properties")) {
                        DataResult<Map<String, T>> props = ops.getMap(m.get("Properties"));
                        if (props.isError()) return DataResult.error(() -> props.errorMessage().orElse(""));
                        for (var e : props.getOrThrow().entrySet()) {
                            Property<?> p = b.getStateDefinition().getProperty(e.getKey());
                            var v = ops.getStringValue(e.getValue()).result();
                            if (p != null && v.isPresent()) s = with(s, p, v.get());
                        }
                    }
                    return DataResult.success(s);
                });
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState s) {
            Map<T, T> m = new LinkedHashMap<>();
            m.put(ops.createString("Name"), ops.createString(BuiltInRegistries.BLOCK.getKey(s.block).toString()));
            if (!s.values.isEmpty()) {
                Map<T, T> props = new LinkedHashMap<>();
                s.getValues().forEach((p, v) -> props.put(ops.createString(p.getName()), ops.createString(name(p, v))));
                m.put(ops.createString("Properties"), ops.createMap(props));
            }
            return DataResult.success(ops.createMap(m));
        }
    };

    private final Block block;
    private final StateDefinition<Block, BlockState> definition;
    private final List<Comparable<?>> values;

    BlockState(Block block, StateDefinition<Block, BlockState> definition, List<Comparable<?>> values) {
        this.block = block;
        this.definition = definition;
        this.values = values;
        // Each state gets a registry id as soon as it is built, even for a block never registered;
        // Minecraft assigns these ids while bootstrapping its registered blocks.
        Block.BLOCK_STATE_REGISTRY.add(this);
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }

    public boolean hasProperty(Property<?> p) { return definition.propertyList().contains(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        int i = definition.propertyList().indexOf(p);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.getValueClass().cast(values.get(i));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        int i = definition.propertyList().indexOf(p);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Bad value " + v + " for " + p);
        List<Comparable<?>> l = new ArrayList<>(values);
        l.set(i, v);
        return definition.states.get(l);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<Property<?>, Comparable<?>> getValues() {
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>();
        List<Property<?>> ps = definition.propertyList();
        for (int i = 0; i < ps.size(); i++) m.put(ps.get(i), values.get(i));
        return m;
    }

    // Behaviour, dispatched to the block.
    public boolean isAir() { return block.properties().isAir; }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean canOcclude() { return block.properties().canOcclude; }
    public boolean blocksMotion() { return block.properties().hasCollision; }
    public boolean hasBlockEntity() { return block instanceof net.minecraft.world.level.block.EntityBlock; }
    public RenderShape getRenderShape() { return block.getRenderShape(this); }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public BlockState rotate(Rotation r) { return block.rotate(this, r); }

    public VoxelShape getShape(BlockGetter g, BlockPos p) { return block.getShape(this, g, p, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter g, BlockPos p, CollisionContext c) { return block.getShape(this, g, p, c); }
    public VoxelShape getCollisionShape(BlockGetter g, BlockPos p) { return block.getCollisionShape(this, g, p, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter g, BlockPos p, CollisionContext c) { return block.getCollisionShape(this, g, p, c); }
    public boolean isCollisionShapeFullBlock(BlockGetter g, BlockPos p) { return Block.isShapeFullBlock(getCollisionShape(g, p)); }
    public boolean isSolidRender(BlockGetter g, BlockPos p) { return canOcclude() && Block.isShapeFullBlock(getShape(g, p)); }
    public boolean isRedstoneConductor(BlockGetter g, BlockPos p) { return block.properties().isRedstoneConductor.test(this, g, p); }

    public int getSignal(BlockGetter g, BlockPos p, Direction d) { return block.getSignal(this, g, p, d); }
    public int getDirectSignal(BlockGetter g, BlockPos p, Direction d) { return block.getDirectSignal(this, g, p, d); }
    public boolean hasAnalogOutputSignal() { return block.hasAnalogOutputSignal(this); }
    public int getAnalogOutputSignal(Level l, BlockPos p) { return block.getAnalogOutputSignal(this, l, p); }

    public void onPlace(Level l, BlockPos p, BlockState old, boolean moved) { block.onPlace(this, l, p, old, moved); }
    public void onRemove(Level l, BlockPos p, BlockState next, boolean moved) { block.onRemove(this, l, p, next, moved); }
    public void tick(ServerLevel l, BlockPos p, RandomSource r) { block.tick(this, l, p, r); }
    public void handleNeighborChanged(Level l, BlockPos p, Block from, BlockPos fromPos, boolean moved) {
        block.neighborChanged(this, l, p, from, fromPos, moved);
    }
    public BlockState updateShape(Direction d, BlockState other, LevelAccessor l, BlockPos p, BlockPos otherPos) {
        return block.updateShape(this, d, other, l, p, otherPos);
    }
    public InteractionResult useWithoutItem(Level l, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, l, hit.getBlockPos(), player, hit);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String v) {
        return p.getValue(v).map(x -> s.setValue(p, x)).orElse(s);
    }

    @Override public String toString() {
        // Values print through the map's toString, in braces with ", " separators and each value's
        // own toString; Minecraft prints them in square brackets as name=value joined by commas,
        // using the property's value names.
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : getValues());
    }
}

/* Stand-in for the jointed blocks of Sable and the mods on it (a bearing, a docking connector): a block entity that is a
   BlockEntitySubLevelActor and keeps the sub-level it links, set by the host when the joint is made and saved with the
   block. Registered as sable:bearing and sable:docking_connector with their block entity types when this class loads. */
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class JointBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public static final Block BEARING = block("bearing"), DOCKING_CONNECTOR = block("docking_connector");
    public static final BlockEntityType<JointBlockEntity> BEARING_TYPE = type("bearing", BEARING),
            DOCKING_CONNECTOR_TYPE = type("docking_connector", DOCKING_CONNECTOR);
    private UUID linked;

    public JointBlockEntity(BlockPos pos, BlockState state) {
        super(state.is(DOCKING_CONNECTOR) ? DOCKING_CONNECTOR_TYPE : BEARING_TYPE, pos, state);
    }

    /** Host: the joint is made to the other sub-level. */
    public void link(SubLevel other) {
        linked = other.getUniqueId();
        setChanged();
    }

    /** The linked sub-level while it is in the level. */
    @Override
    public Iterable<SubLevel> sable$getConnectionDependencies() {
        List<SubLevel> out = new ArrayList<>();
        SubLevel sub = linked != null && level instanceof ServerLevel server ? SubLevelContainer.getContainer(server).getSubLevel(linked) : null;
        if (sub != null) out.add(sub);
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (linked != null) tag.putUUID("Linked", linked);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        linked = tag.hasUUID("Linked") ? tag.getUUID("Linked") : null;
    }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("sable", path); }

    private static Block block(String path) {
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new JointBlock());
    }

    private static BlockEntityType<JointBlockEntity> type(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(path), BlockEntityType.Builder.of(JointBlockEntity::new, block).build(null));
    }

    /** A plain block holding a joint. */
    private static final class JointBlock extends Block implements EntityBlock {
        JointBlock() { super(BlockBehaviour.Properties.of()); }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new JointBlockEntity(pos, state); }
    }
}

/* Stand-in for Create's AllBlocks (com.simibubi.create): the Create blocks the mod uses (track, small bogey), registered
   in BuiltInRegistries as create:track and create:small_bogey when this class loads, with the bogey's block entity type. */
package com.simibubi.create;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class AllBlocks {
    public static final Entry<TrackBlock> TRACK = new Entry<>("track", new TrackBlock(BlockBehaviour.Properties.of()));
    public static final Entry<AbstractBogeyBlock> SMALL_BOGEY = new Entry<>("small_bogey", new AbstractBogeyBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntityType<AbstractBogeyBlockEntity> BOGEY_BLOCK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "bogey"),
            BlockEntityType.Builder.of(AbstractBogeyBlockEntity::new, SMALL_BOGEY.get()).build(null));

    /** A registered block (Registrate's BlockEntry in Create). */
    public static final class Entry<T extends Block> {
        private final T block;

        Entry(String id, T block) { this.block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("create", id), block); }

        public T get() { return block; }
        public BlockState getDefaultState() { return block.defaultBlockState(); }
    }
}

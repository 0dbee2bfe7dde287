/* Stand-in for Loconautics' block registrations (com.lycoris.loconautics): the knuckle coupler and the analog controller,
   registered as loconautics:knuckle and loconautics:analog_controller with their block entity types when this class loads. */
package com.lycoris.loconautics;

import com.lycoris.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.lycoris.loconautics.content.knuckle.KnuckleBlockEntity;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class LoconauticsBlocks {
    private LoconauticsBlocks() { }

    public static final Block KNUCKLE = block("knuckle", KnuckleBlockEntity::new);
    public static final Block ANALOG_CONTROLLER = block("analog_controller", AnalogControllerBlockEntity::new);
    public static final BlockEntityType<KnuckleBlockEntity> KNUCKLE_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("knuckle"), BlockEntityType.Builder.of(KnuckleBlockEntity::new, KNUCKLE).build(null));
    public static final BlockEntityType<AnalogControllerBlockEntity> ANALOG_CONTROLLER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("analog_controller"), BlockEntityType.Builder.of(AnalogControllerBlockEntity::new, ANALOG_CONTROLLER).build(null));

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("loconautics", path); }

    private static Block block(String path, BiFunction<BlockPos, BlockState, BlockEntity> factory) {
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new EntityHolder(factory));
    }

    /** A plain block holding one block entity. */
    private static final class EntityHolder extends Block implements EntityBlock {
        private final BiFunction<BlockPos, BlockState, BlockEntity> factory;

        EntityHolder(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            super(BlockBehaviour.Properties.of());
            this.factory = factory;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory.apply(pos, state); }
    }
}

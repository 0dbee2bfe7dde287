/*
 * Declares the mod's deferred registers for blocks, items, block entity types and the creative
 * tab, and fills them with static holders when the class is first loaded. Nothing is built then:
 * each supplier runs only after register(bus) has attached the registers to the mod bus and the
 * registry events fire. Holders that depend on other holders, such as the block entity types and
 * the tab contents, call get() inside their suppliers or lambdas, so the lookup happens only once
 * the referenced entries exist.
 */
package fr.cynolia.skyport;

import fr.cynolia.skyport.block.AsopTerminalBlock;
import fr.cynolia.skyport.block.DoorSignalBlock;
import fr.cynolia.skyport.block.EntryKioskBlock;
import fr.cynolia.skyport.block.HangarDoorBlock;
import fr.cynolia.skyport.block.HangarLiftBlock;
import fr.cynolia.skyport.block.PlaceBlock;
import fr.cynolia.skyport.block.PlaceBlockEntity;
import fr.cynolia.skyport.block.SiteControlBlock;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.item.ZoneToolItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/* Central registrations. */
public final class Reg {
    /**
     * Only static holders live here, so the class is never instantiated.
     */
    private Reg() {}

    /**
     * Every block holder below is created through this register, under the mod id namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(Skyport.MODID);
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(Skyport.MODID);
    /**
     * Block entity types have no dedicated register helper, so this one is keyed by the vanilla
     * registry key.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Skyport.MODID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, Skyport.MODID);

    // ----- blocks -----
    private static BlockBehaviour.Properties metal() {
        // Builds a fresh Properties object on each call, so chained tweaks such as noOcclusion()
        // on one block do not leak into the others.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.0F, 6.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    /**
     * The block's item is registered later, in the items section, under the same id.
     */
    public static final DeferredBlock<SiteControlBlock> SITE_CONTROL =
            BLOCKS.register("site_control", () -> new SiteControlBlock(metal()));

    public static final DeferredBlock<PlaceBlock> PLACE =
            BLOCKS.register("place", () -> new PlaceBlock(metal()));

    /**
     * noOcclusion lets neighbouring faces render through this block, which is needed for blocks
     * that do not fill their whole cube.
     */
    public static final DeferredBlock<TransponderBlock> TRANSPONDER =
            BLOCKS.register("transponder", () -> new TransponderBlock(metal().noOcclusion()));

    public static final DeferredBlock<EntryKioskBlock> ENTRY_KIOSK =
            BLOCKS.register("entry_kiosk", () -> new EntryKioskBlock(metal().noOcclusion()));

    public static final DeferredBlock<AsopTerminalBlock> ASOP_TERMINAL =
            BLOCKS.register("asop_terminal", () -> new AsopTerminalBlock(metal()));

    /**
     * The door never conducts redstone, and whether it suffocates and blocks view follows its OPEN
     * property: a closed door does both, an open one does neither. These predicates read OPEN from
     * every state they are given, so every door state must carry that property.
     */
    public static final DeferredBlock<HangarDoorBlock> HANGAR_DOOR =
            BLOCKS.register("hangar_door", () -> new HangarDoorBlock(metal().noOcclusion()
                    .isRedstoneConductor((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> !s.getValue(HangarDoorBlock.OPEN))
                    .isViewBlocking((s, g, p) -> !s.getValue(HangarDoorBlock.OPEN))));

    public static final DeferredBlock<HangarLiftBlock> HANGAR_LIFT =
            BLOCKS.register("hangar_lift", () -> new HangarLiftBlock(metal()));
    /**
     * This item is registered next to its block rather than in the items section;
     * registerSimpleBlockItem reuses the block holder's id, so the item is "hangar_lift" either
     * way.
     */
    public static final DeferredItem<BlockItem> HANGAR_LIFT_ITEM =
            ITEMS.registerSimpleBlockItem(HANGAR_LIFT);

    public static final DeferredBlock<DoorSignalBlock> DOOR_SIGNAL =
            BLOCKS.register("door_signal", () -> new DoorSignalBlock(metal()));
    public static final DeferredItem<BlockItem> DOOR_SIGNAL_ITEM =
            ITEMS.registerSimpleBlockItem(DOOR_SIGNAL);

    // ----- block entities -----
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlaceBlockEntity>> PLACE_BE =
            BLOCK_ENTITIES.register("place", () ->
                    BlockEntityType.Builder.of(PlaceBlockEntity::new, PLACE.get()).build(null));

    /**
     * Each block entity type is bound to the block whose get() is called inside the supplier, so
     * it resolves only after blocks are registered. The null passed to build means no data-fixer
     * type is attached.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TransponderBlockEntity>> TRANSPONDER_BE =
            BLOCK_ENTITIES.register("transponder", () ->
                    BlockEntityType.Builder.of(TransponderBlockEntity::new, TRANSPONDER.get()).build(null));

    // ----- items -----
    public static final DeferredItem<BlockItem> SITE_CONTROL_ITEM =
            ITEMS.registerSimpleBlockItem(SITE_CONTROL);
    public static final DeferredItem<BlockItem> PLACE_ITEM =
            ITEMS.registerSimpleBlockItem(PLACE);
    public static final DeferredItem<BlockItem> TRANSPONDER_ITEM =
            ITEMS.registerSimpleBlockItem(TRANSPONDER);
    public static final DeferredItem<BlockItem> ENTRY_KIOSK_ITEM =
            ITEMS.registerSimpleBlockItem(ENTRY_KIOSK);
    public static final DeferredItem<BlockItem> ASOP_TERMINAL_ITEM =
            ITEMS.registerSimpleBlockItem(ASOP_TERMINAL);
    public static final DeferredItem<BlockItem> HANGAR_DOOR_ITEM =
            ITEMS.registerSimpleBlockItem(HANGAR_DOOR);

    /**
     * stacksTo(1) keeps every zone tool in its own stack, so each one can carry its own state.
     */
    public static final DeferredItem<ZoneToolItem> ZONE_TOOL =
            ITEMS.register("zone_tool", () -> new ZoneToolItem(new Item.Properties().stacksTo(1)));

    // ----- creative tab -----
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.create_garage"))
                    .icon(() -> new ItemStack(SITE_CONTROL_ITEM.get()))
                    .displayItems((params, out) -> {
                        // The tab shows items in exactly this order, and an item missing from this
                        // list does not appear in the tab even though it is registered.
                        out.accept(SITE_CONTROL_ITEM.get());
                        out.accept(PLACE_ITEM.get());
                        out.accept(ZONE_TOOL.get());
                        out.accept(HANGAR_DOOR_ITEM.get());
                        out.accept(DOOR_SIGNAL_ITEM.get());
                        out.accept(HANGAR_LIFT_ITEM.get());
                        out.accept(TRANSPONDER_ITEM.get());
                        out.accept(ENTRY_KIOSK_ITEM.get());
                        out.accept(ASOP_TERMINAL_ITEM.get());
                    })
                    .build());

    /**
     * Must run once, from the mod constructor, before the registry events fire. Otherwise none of
     * the holders above are ever filled, and their get() calls fail.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        TABS.register(bus);
    }
}

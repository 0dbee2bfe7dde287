/*
 * Keeps a place's zone as corners relative to the block position, plus the type name, inside the
 * place block's entity. store copies both from a PlaceInfo into the entity and pushes the update
 * to clients; applyTo turns them back into absolute corners and hands them to
 * ZoneDetector.applyManual. When a saved entity is read on the server, the zone is applied in a
 * later server task to a registered place that still has none. The same two corners and the type
 * also travel through a Create Clipboard, so one zone layout can be copied onto another place
 * block.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.clipboard.ClipboardCloneable;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import fr.cynolia.skyport.Reg;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.ZoneDetector;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.sable.Loco;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the place block: keeps the place's zone (corners relative to
 * the block, see {@link fr.cynolia.skyport.atc.ZoneDetector}) and type,
 * saved with the block and copyable through a Create Clipboard.
 */
public class PlaceBlockEntity extends SmartBlockEntity implements ClipboardCloneable {
    /**
     * Relative offsets rather than world positions: a place at (100, 64, 200) with zone minimum
     * (95, 64, 190) stores relMin (-5, 0, -10), and applyTo shifts that back by the block's own
     * position.
     */
    BlockPos relMin, relMax;
    /**
     * Name of a PlaceType; an empty string means no type was stored and applyTo leaves the place's
     * type unchanged.
     */
    String type = "";

    public PlaceBlockEntity(BlockPos pos, BlockState state) {
        super(Reg.PLACE_BE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) { }

    /**
     * A zone only counts when both corners are present.
     */
    public boolean hasZone() { return relMin != null && relMax != null; }

    /** Server-side: copy the place's zone and type into its block entity. */
    public static void store(ServerLevel level, PlaceInfo info) {
        // An unloaded chunk is skipped rather than loaded, so the entity keeps its old zone until
        // store runs again while loaded.
        if (!level.isLoaded(info.pos)) return;
        if (level.getBlockEntity(info.pos) instanceof PlaceBlockEntity pbe) {
            // A place without a zone clears both corners, so hasZone becomes false and applyTo
            // will refuse to apply.
            pbe.relMin = info.hasZone() ? info.min.subtract(info.pos) : null;
            pbe.relMax = info.hasZone() ? info.max.subtract(info.pos) : null;
            pbe.type = info.type.name();
            pbe.setChanged();
            // sendData pushes the new values to clients right away rather than waiting for the
            // next sync.
            pbe.sendData();
        }
    }

    /** Server-side: apply the stored zone and type to the place. */
    public boolean applyTo(ServerLevel level, PlaceInfo info, ServerPlayer messagePlayer) {
        // Returning false without touching the place lets PlaceBlock.setPlacedBy fall back to
        // automatic zone detection.
        if (!hasZone()) return false;
        // The stored type is set on the place before the zone is applied, after passing through
        // Loco.usable.
        if (!type.isEmpty()) info.type = Loco.usable(PlaceType.of(type));
        return ZoneDetector.applyManual(level, info,
                info.pos.offset(relMin), info.pos.offset(relMax), messagePlayer);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Zone keys are written only when both corners exist, while placeType is always written,
        // possibly empty.
        if (hasZone()) {
            tag.put("zoneMin", NbtUtils.writeBlockPos(relMin));
            tag.put("zoneMax", NbtUtils.writeBlockPos(relMax));
        }
        tag.putString("placeType", type);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Missing keys read as null, so a tag without a zone leaves hasZone false.
        relMin = NbtUtils.readBlockPos(tag, "zoneMin").orElse(null);
        relMax = NbtUtils.readBlockPos(tag, "zoneMax").orElse(null);
        type = tag.getString("placeType");
        // a stored zone is applied to a registered place that has no zone yet
        if (!clientPacket && hasZone() && level instanceof ServerLevel sl && sl.getServer() != null) {
            BlockPos anchor = getBlockPos();
            sl.getServer().execute(() -> {
                PlaceInfo info = SkyportData.get(sl).places.get(anchor);
                // The task does nothing if the place is unregistered, already has a zone, or the
                // block entity is gone by then.
                if (info != null && !info.hasZone() && sl.getBlockEntity(anchor) instanceof PlaceBlockEntity pbe) {
                    // A blank name is filled before applying, the same way PlaceBlock.setPlacedBy
                    // does.
                    if (info.name.isBlank()) info.name = PlaceBlock.nextName(SkyportData.get(sl));
                    pbe.applyTo(sl, info, null);
                }
            });
        }
    }

    // ---- Clipboard ----

    @Override
    public String getClipboardKey() { return "create_garage:place"; }

    @Override
    public boolean writeToClipboard(HolderLookup.Provider registries, CompoundTag tag, Direction side) {
        // A block entity without a zone writes nothing to the clipboard and reports failure.
        if (!hasZone()) return false;
        tag.put("zoneMin", NbtUtils.writeBlockPos(relMin));
        tag.put("zoneMax", NbtUtils.writeBlockPos(relMax));
        tag.putString("placeType", type);
        return true;
    }

    @Override
    public boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player,
                                     Direction side, boolean simulate) {
        // A tag missing either corner is rejected, even in simulation.
        if (!tag.contains("zoneMin") || !tag.contains("zoneMax")) return false;
        // A simulation, or a call off the server, reports success without changing anything.
        if (simulate || !(level instanceof ServerLevel sl)) return true;
        PlaceInfo info = SkyportData.get(sl).places.get(getBlockPos());
        if (info == null) return false;
        // Permission level 2 bypasses the check; otherwise only the owner may paste, and a place
        // with no owner accepts anyone.
        if (player != null && !player.hasPermissions(2)) {
            if (info.owner != null && !info.owner.equals(player.getUUID())) {
                player.displayClientMessage(Txt.err("not_owner", ""), true);
                return false;
            }
        }
        relMin = NbtUtils.readBlockPos(tag, "zoneMin").orElse(null);
        relMax = NbtUtils.readBlockPos(tag, "zoneMax").orElse(null);
        // A tag without placeType reads as an empty string, so the pasted zone keeps the place's
        // current type.
        type = tag.getString("placeType");
        // The pasted values replace the entity's zone before being applied; the paste succeeds
        // only if applyTo does.
        return applyTo(sl, info, player instanceof ServerPlayer sp ? sp : null);
    }
}

/*
 * Describes one parked, impounded or recently seen vehicle: owner, size, bounds, block count,
 * site, fee, pending transfer, crew, recorded orientation and part list. turnFor combines the
 * recorded nose, heading and exit with a place's exit side to pick a quarter turn that fits the
 * place. save and load convert the record to NBT, and load rejects tags that carry no parts.
 */
package fr.cynolia.skyport.data;

import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

public final class StoredShip {
    public UUID id = UUID.randomUUID();
    public UUID owner;
    public String ownerName = "";
    public String shipName = "";
    public VehicleKind kind = VehicleKind.AIR;
    public int sx, sy, sz;
    public int[] bounds = new int[6];
    public int blocks;
    public long storedAtMillis;
    /** The site the vehicle is parked at, if any. */
    public BlockPos site;
    public String siteName = "";
    /** The vehicle's parts. */
    public List<ShipVault.Part> parts = new ArrayList<>();
    /** True when impounded. */
    public boolean impounded;
    /** The outstanding fine. */
    public int fee;
    public String reason = "";
    public long deliveredAt;
    /** Pending transfer target, if any. */
    public BlockPos transferTo;
    public String transferToName = "";
    public long transferAtMillis;
    /** Forward side, heading and exit side recorded for the vehicle (-1 = unknown). */
    public int nose = -1;
    public int heading = -1;
    public int exit = -1;
    public boolean external;
    /** The crew, by UUID, with their names. */
    public Map<UUID, String> crew = new LinkedHashMap<>();

    public UUID shipId() {
        // The first part's id stands for the whole vehicle; this is null when there are no parts.
        return parts.isEmpty() ? null : parts.get(0).id();
    }

    /** The quarter turn to park with at this place: the wanted one, else the nearest one that fits. */
    public int turnFor(PlaceInfo place) {
        int border = place.exit();
        int wanted;
        // A known nose is aligned with the place's exit side. With no heading, no turn is wanted.
        // Otherwise the heading is shifted by the place and vehicle exit sides plus a half turn
        // when both are known. For example, nose 1 at a place with exit 3 wants 2; heading 1, exit
        // 0 and border 2 give 5, which wraps to 1.
        if (nose >= 0 && border >= 0) wanted = border - nose;
        else if (heading < 0) wanted = 0;
        else wanted = (border >= 0 && exit >= 0) ? heading - exit + border + 2 : heading;
        // Tries the wanted turn, then its opposite, then the two quarter turns: with wanted 2 the
        // order is 2, 0, 3, 1. floorMod keeps negative sums, such as border 0 minus nose 3, within
        // 0..3.
        for (int d : new int[]{0, 2, 1, 3}) {
            int turn = Math.floorMod(wanted + d, 4);
            if (place.fitsTurned(sx, sy, sz, turn)) return turn;
        }
        // When no turn fits, the wanted turn is returned anyway, so callers still get a value in
        // 0..3.
        return Math.floorMod(wanted, 4);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("ownerName", ownerName);
        tag.putString("shipName", shipName);
        tag.putString("kind", kind.name());
        tag.putIntArray("size", new int[]{sx, sy, sz});
        tag.putIntArray("bounds", bounds);
        tag.putInt("blocks", blocks);
        tag.putLong("storedAt", storedAtMillis);
        if (site != null) tag.put("site", NbtUtils.writeBlockPos(site));
        tag.putString("siteName", siteName);
        ListTag parts = new ListTag();
        for (ShipVault.Part part : this.parts) parts.add(part.save());
        tag.put("parts", parts);
        tag.putBoolean("impounded", impounded);
        tag.putInt("fee", fee);
        tag.putString("reason", reason);
        tag.putLong("deliveredAt", deliveredAt);
        tag.putBoolean("external", external);
        // Nose, heading and exit are packed into one three-element array.
        tag.putIntArray("turn", new int[]{nose, heading, exit});
        if (transferTo != null) {
            tag.put("transferTo", NbtUtils.writeBlockPos(transferTo));
            tag.putString("transferToName", transferToName);
            tag.putLong("transferAt", transferAtMillis);
        }
        tag.put("crew", TransponderBlockEntity.crewTag(crew));
        return tag;
    }

    public static StoredShip load(CompoundTag tag) {
        if (!tag.contains("parts")) return null; // entries without parts are skipped
        StoredShip s = new StoredShip();
        s.id = tag.getUUID("id");
        if (tag.hasUUID("owner")) s.owner = tag.getUUID("owner");
        s.ownerName = tag.getString("ownerName");
        s.shipName = tag.getString("shipName");
        s.kind = VehicleKind.of(tag.getString("kind"));
        int[] size = tag.getIntArray("size");
        // Arrays of the wrong length are ignored. That leaves zeros for size, the zero-filled
        // six-element bounds, and -1 for the turn values.
        if (size.length == 3) {
            s.sx = size[0];
            s.sy = size[1];
            s.sz = size[2];
        }
        int[] bounds = tag.getIntArray("bounds");
        if (bounds.length == 6) s.bounds = bounds;
        s.blocks = tag.getInt("blocks");
        s.storedAtMillis = tag.getLong("storedAt");
        s.site = NbtUtils.readBlockPos(tag, "site").orElse(null);
        s.siteName = tag.getString("siteName");
        for (Tag part : tag.getList("parts", 10)) {
            s.parts.add(ShipVault.Part.load((CompoundTag) part));
        }
        s.impounded = tag.getBoolean("impounded");
        s.fee = tag.getInt("fee");
        s.reason = tag.getString("reason");
        s.deliveredAt = tag.getLong("deliveredAt");
        s.external = tag.getBoolean("external");
        int[] turn = tag.getIntArray("turn");
        if (turn.length == 3) {
            s.nose = turn[0];
            s.heading = turn[1];
            s.exit = turn[2];
        }
        // Transfer fields are read whether or not a transfer was saved; without one, transferTo
        // becomes null and the name and time take their empty and zero values.
        s.transferTo = NbtUtils.readBlockPos(tag, "transferTo").orElse(null);
        s.transferToName = tag.getString("transferToName");
        s.transferAtMillis = tag.getLong("transferAt");
        s.crew = TransponderBlockEntity.readCrew(tag.getList("crew", 10));
        return s;
    }
}

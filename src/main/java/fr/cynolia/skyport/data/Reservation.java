/*
 * Records one ship's claim on a place. It holds the ship and owner, the vehicle kind, the place
 * and site positions, and the lifecycle state with its timing values. It also keeps the linked
 * kiosk and transponder, pending store or impound requests, the stored-ship link, the delivery
 * time and the crew. save and load round-trip the persistent fields through NBT; the transient
 * fields are not written, so after a load they start at their defaults.
 */
package fr.cynolia.skyport.data;

import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.sable.Loco;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.phys.Vec3;

/** Uma reserva de vaga para um navio. */
public final class Reservation {
    /**
     * Each new instance gets a random id, which load then overwrites with the saved one.
     */
    public UUID id = UUID.randomUUID();
    /** O navio. */
    public UUID ship;
    public String shipName = "";
    public UUID owner;
    public String ownerName = "";
    public VehicleKind kind = VehicleKind.AIR;
    /** O tipo foi chutado, não lido. */
    public boolean kindGuessed;
    /** A vaga reservada. */
    public BlockPos place;
    /** O porto da vaga. */
    public BlockPos site;
    public ResState state = ResState.ASSIGNED;
    public long since, deadline;
    /** Quando foi estacionado. */
    public long parkedAtMillis;
    public int still;
    public int empty;
    public transient int doorway;
    public transient long goneAt;
    public transient Vec3 anchor;
    public transient int entry = -1;
    public int driven;
    /** O quiosque de comando e o transponder. */
    public BlockPos kiosk, transponder;
    /** Guardar este navio quando estiver vazio. */
    public boolean storeWhenEmpty;
    /** Apreender este navio quando estiver vazio. */
    public boolean impoundWhenEmpty;
    public String impoundReason = "";
    /** O navio sumiu. */
    public boolean shipGone;
    public int sx, sy, sz;
    public UUID stored;
    /** Quando o navio vai ser entregue. */
    public long deliverAt;
    /** A tripulação: UUID e nome. */
    public Map<UUID, String> crew = new LinkedHashMap<>();

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        if (ship != null) {
            t.putUUID("ship", ship);
        }
        t.putString("shipName", shipName);
        if (owner != null) {
            t.putUUID("owner", owner);
        }
        t.putString("ownerName", ownerName);
        t.putString("kind", kind.name());
        // place is written without a null check, so it must be set before saving; load falls back
        // to the origin when it is missing.
        t.put("place", NbtUtils.writeBlockPos(place));
        if (site != null) {
            t.put("site", NbtUtils.writeBlockPos(site));
        }
        t.putString("state", state.name());
        t.putLong("since", since);
        t.putLong("deadline", deadline);
        t.putLong("parkedAt", parkedAtMillis);
        if (kiosk != null) {
            t.put("kiosk", NbtUtils.writeBlockPos(kiosk));
        }
        if (transponder != null) {
            t.put("transponder", NbtUtils.writeBlockPos(transponder));
        }
        t.putBoolean("store", storeWhenEmpty);
        t.putBoolean("impound", impoundWhenEmpty);
        t.putString("impoundReason", impoundReason);
        t.putBoolean("shipGone", shipGone);
        // Dimensions are packed as one three-int array in x, y, z order.
        t.putIntArray("size", new int[]{sx, sy, sz});
        if (stored != null) {
            t.putUUID("stored", stored);
        }
        t.putLong("deliverAt", deliverAt);
        if (caller != null) {
            t.putUUID("caller", caller);
        }
        t.putBoolean("kindGuessed", kindGuessed);
        t.put("crew", TransponderBlockEntity.crewTag(crew));
        return t;
    }

    /**
     * caller is saved and loaded like the other optional UUIDs even though it is declared after
     * save.
     */
    public UUID caller;

    public static Reservation load(CompoundTag t) {
        Reservation r = new Reservation();
        // Unlike the other UUIDs, id is read without a hasUUID check, so a saved tag is expected
        // to carry it.
        r.id = t.getUUID("id");
        if (t.hasUUID("ship")) {
            r.ship = t.getUUID("ship");
        }
        r.shipName = t.getString("shipName");
        if (t.hasUUID("owner")) {
            r.owner = t.getUUID("owner");
        }
        r.ownerName = t.getString("ownerName");
        // Unknown kind and state names fall back to AIR and PARKED through the enums' of methods.
        r.kind = VehicleKind.of(t.getString("kind"));
        r.place = NbtUtils.readBlockPos(t, "place").orElse(BlockPos.ZERO);
        r.site = NbtUtils.readBlockPos(t, "site").orElse(null);
        r.state = ResState.of(t.getString("state"));
        r.since = t.getLong("since");
        r.deadline = t.getLong("deadline");
        r.parkedAtMillis = t.getLong("parkedAt");
        r.kiosk = NbtUtils.readBlockPos(t, "kiosk").orElse(null);
        r.transponder = NbtUtils.readBlockPos(t, "transponder").orElse(null);
        r.storeWhenEmpty = t.getBoolean("store");
        r.impoundWhenEmpty = t.getBoolean("impound");
        r.impoundReason = t.getString("impoundReason");
        r.shipGone = t.getBoolean("shipGone");
        // Any other array length leaves the size at zero.
        int[] size = t.getIntArray("size");
        if (size.length == 3) {
            r.sx = size[0];
            r.sy = size[1];
            r.sz = size[2];
        }
        if (t.hasUUID("stored")) {
            r.stored = t.getUUID("stored");
        }
        // Sem Loco, uma reserva de trilho não guardada passa a terrestre.
        if (r.kind == VehicleKind.RAIL && r.stored == null && !Loco.LOADED) {
            r.kind = VehicleKind.GROUND;
        }
        r.deliverAt = t.getLong("deliverAt");
        if (t.hasUUID("caller")) {
            r.caller = t.getUUID("caller");
        }
        r.kindGuessed = t.getBoolean("kindGuessed");
        // 10 is the NBT compound tag type, so crew is read as a list of compounds.
        r.crew = TransponderBlockEntity.readCrew(t.getList("crew", 10));
        return r;
    }
}

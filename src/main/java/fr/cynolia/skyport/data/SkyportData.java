/*
 * Holds the mod's world-wide saved state: sites, places, reservations, parked and recently seen
 * vehicles, several block position sets, each pilot's usual place per site, and capped per-ship
 * pilot and nose memories. It is fetched per level through get, which loads the "create_garage"
 * entry or creates an empty one; the methods here that edit collections call setDirty so the game
 * writes the state back. Lookups are linear scans over insertion-ordered maps, so ties and name
 * clashes resolve to the earliest entry.
 */
package fr.cynolia.skyport.data;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.atc.Lift;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SkyportData extends SavedData {

    public final Map<BlockPos, SiteInfo> sites = new LinkedHashMap<>();
    public final Map<BlockPos, PlaceInfo> places = new LinkedHashMap<>();
    /**
     * Reservations are keyed by the place they occupy, so a place holds at most one; finding one
     * by ship needs a full scan.
     */
    public final Map<BlockPos, Reservation> byPlace = new LinkedHashMap<>();
    /** Parked vehicles, by ship id. */
    public final Map<UUID, StoredShip> stored = new LinkedHashMap<>();
    /** Recently seen vehicles. */
    public final Map<UUID, StoredShip> recent = new LinkedHashMap<>();
    /** Smart-transit kiosks. */
    public final Set<BlockPos> kiosks = new LinkedHashSet<>();
    /** Terminals, for the site-membership test. */
    public final Set<BlockPos> terminals = new LinkedHashSet<>();
    /** ATC Lifts. */
    public final Set<BlockPos> lifts = new LinkedHashSet<>();
    /** The usual storage place per pilot and per site ({@code uuid|sitePos} → place pos). */
    public final Map<String, BlockPos> usual = new LinkedHashMap<>();

    /** The last pilot seen driving a ship. */
    public record Pilot(UUID id, String name) {}

    /** Last pilot per ship id, oldest entries dropped past 4000. */
    public final Map<UUID, Pilot> pilots = new LinkedHashMap<>();

    public void driven(UUID ship, UUID pilot, String name) {
        Pilot known = pilots.get(ship);
        // An unchanged pilot returns early, so the entry keeps its age and the data is not marked
        // dirty; a same-id pilot under a new name is also skipped, so the stored name stays the
        // old one.
        if (known != null && known.id().equals(pilot)) return;
        // re-insert so the entry moves to the newest end
        pilots.remove(ship);
        pilots.put(ship, new Pilot(pilot, name));
        // LinkedHashMap iterates in insertion order, so the first key is the least recently
        // changed one; only one entry goes per call, so a map loaded with more than 4000 entries
        // does not shrink.
        if (pilots.size() > 4000) pilots.remove(pilots.keySet().iterator().next());
        setDirty();
    }

    /** Learned forward side per ship id, oldest entries dropped past 4000. */
    public final Map<UUID, Integer> noses = new LinkedHashMap<>();

    public void learnedNose(UUID ship, int side) {
        Integer known = noses.get(ship);
        // Comparing an Integer with an int unboxes it, so this is a value comparison, not an
        // identity one.
        if (known != null && known == side) return;
        noses.remove(ship);
        noses.put(ship, side);
        if (noses.size() > 4000) noses.remove(noses.keySet().iterator().next());
        setDirty();
    }

    public static String usualKey(UUID pilot, BlockPos site) {
        // The key is the pilot uuid, a "|" and the site's packed BlockPos long; save uses this
        // string directly as an NBT key.
        return pilot + "|" + site.asLong();
    }

    /** The pilot's usual, still-valid place at this site, if any. */
    public PlaceInfo usualPlace(UUID pilot, SiteInfo site) {
        if (pilot == null || site == null) return null;
        BlockPos pos = usual.get(usualKey(pilot, site.pos));
        // A remembered position whose place has since been removed yields null, because the lookup
        // goes through places.
        return pos == null ? null : places.get(pos);
    }

    public static SkyportData get(ServerLevel level) {
        // The factory's third argument is the data-fixer type, here null, so the stored tag is
        // read without version conversion.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SkyportData::new, SkyportData::load, null), "create_garage");
    }

    /** The nearest site covering the place (antenna), if any. */
    public SiteInfo siteOf(PlaceInfo place) {
        SiteInfo best = null;
        double bestD = Double.MAX_VALUE;
        for (SiteInfo s : sites.values()) {
            // Uses the corner-to-corner distSqr between block positions, unlike nearestSite, which
            // measures to the block centre; the strict < keeps the earlier site when two are
            // equally close.
            double d = s.pos.distSqr(place.pos);
            if (d <= (double) s.range * s.range && d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    /** The places covered by this site. */
    public List<PlaceInfo> placesOf(SiteInfo site) {
        List<PlaceInfo> out = new ArrayList<>();
        // Uses an identity comparison with what siteOf returns, so the argument must be the
        // instance held in sites; each place costs a pass over all sites.
        for (PlaceInfo p : places.values()) if (siteOf(p) == site) out.add(p);
        out.sort(Comparator.comparing(PlaceInfo::display));
        return out;
    }

    /** The nearest site whose range covers the position, if any. */
    public SiteInfo nearestSite(double x, double y, double z) {
        SiteInfo best = null;
        double bestD = Double.MAX_VALUE;
        for (SiteInfo site : sites.values()) {
            double d = site.pos.distToCenterSqr(x, y, z);
            // The winner is the closest site among those whose own range reaches the point, not
            // simply the closest site.
            if (site.inRange(x, y, z) && d < bestD) {
                bestD = d;
                best = site;
            }
        }
        return best;
    }

    public Reservation byShip(UUID ship) {
        if (ship == null) return null;
        for (Reservation r : byPlace.values()) if (ship.equals(r.ship)) return r;
        return null;
    }

    public PlaceInfo placeByName(String name) {
        for (PlaceInfo place : places.values()) {
            // Matches display() ignoring case; the first match in insertion order wins.
            if (place.display().equalsIgnoreCase(name)) return place;
        }
        return null;
    }

    /** The stored vehicle holding the ship id, if any. */
    public StoredShip storedHolding(UUID ship) {
        if (ship == null) return null;
        for (StoredShip st : stored.values()) {
            // Every part is checked, not only the first, so the id of any part finds the vehicle.
            for (ShipVault.Part part : st.parts) if (part.id().equals(ship)) return st;
        }
        return null;
    }

    /** A linked place's door or hatch currently open. */
    public boolean linkedDoorOpen(Set<BlockPos> doors) {
        for (PlaceInfo place : places.values()) {
            // A hatch counts as open only while Lift.busyAt reports the place busy; a door counts
            // only when the place's reservation has doorsOpen set.
            if (place.hatch != null && doors.contains(place.hatch) && Lift.busyAt(place.pos)) return true;
            if (place.door != null && doors.contains(place.door)) {
                Reservation res = byPlace.get(place.pos);
                if (res != null && res.state.doorsOpen) return true;
            }
        }
        return false;
    }

    /** The personal hangars this pilot currently holds. */
    public int personalHangars(UUID owner) {
        int count = 0;
        for (PlaceInfo place : places.values()) {
            // owner must be non-null, since equals is called on it.
            if (place.personal && owner.equals(place.reservedFor)) count++;
        }
        return count;
    }

    /** A place whose remote door signal button currently has its doors open. */
    public boolean signalOpen(BlockPos button) {
        for (PlaceInfo place : places.values()) {
            if (!button.equals(place.doorSignal)) continue;
            Reservation res = byPlace.get(place.pos);
            if (res != null && res.state.doorsOpen) return true;
        }
        return false;
    }

    /** Virtual sites (no antenna), built from the hangar zones not yet covered by a site. */
    public void ensureSites(String nameSuffix) {
        for (PlaceInfo place : places.values()) {
            // Places without a zone or already covered are skipped. Each new site is added to
            // sites before the next place is checked, so later zoned places within its range count
            // as covered and get no site of their own.
            if (!place.hasZone() || siteOf(place) != null) continue;
            SiteInfo site = new SiteInfo();
            site.pos = place.pos;
            site.virtual = true;
            site.range = SkyConfig.DEFAULT_RANGE.get();
            // The armistice radius is capped at 128: a range of 200 gives 128, and a range of 64
            // gives 64.
            site.armisticeRadius = Math.min(128, site.range);
            site.owner = place.owner;
            site.name = nameSuffix == null || nameSuffix.isBlank() ? "" : "Spatioport " + nameSuffix;
            // Keyed by the place position, which is also the site centre; setDirty below runs even
            // when nothing was added.
            sites.put(site.pos, site);
        }
        setDirty();
    }

    /** Drop every virtual site this one now covers. */
    public void absorbVirtualSites(SiteInfo real) {
        // A virtual site goes when its block centre falls inside the real site's range; real
        // itself is never removed.
        sites.values().removeIf(s -> s.virtual && s != real
                && real.inRange(s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5));
        setDirty();
    }

    /** A terminal close to the site (within its range). */
    public boolean terminalNear(SiteInfo site) {
        for (BlockPos term : terminals) {
            if (site.inRange(term.getX() + 0.5, term.getY() + 0.5, term.getZ() + 0.5)) return true;
        }
        return false;
    }

    public int activeReservations(UUID owner) {
        int n = 0;
        for (Reservation r : byPlace.values()) {
            if (owner != null && owner.equals(r.owner)) {
                PlaceInfo p = places.get(r.place);
                // Reservations on a place that keeps its owner are skipped, so only rentals count;
                // a null owner always yields 0.
                if (p != null && p.keeps(r.owner)) continue; // the owner's own hangar, not a rental
                n++;
            }
        }
        return n;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        sites.values().forEach(s -> list.add(s.save()));
        tag.put("sites", list);

        ListTag pl = new ListTag();
        places.values().forEach(p -> pl.add(p.save()));
        tag.put("places", pl);

        ListTag rl = new ListTag();
        byPlace.values().forEach(r -> rl.add(r.save()));
        tag.put("reservations", rl);

        ListTag sl = new ListTag();
        stored.values().forEach(s -> sl.add(s.save()));
        tag.put("stored", sl);

        ListTag rec = new ListTag();
        recent.values().forEach(s -> rec.add(s.save()));
        tag.put("recent", rec);

        // Position sets are stored as packed long arrays and rebuilt with BlockPos.of on load.
        tag.putLongArray("kiosks", kiosks.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("terminals", terminals.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("lifts", lifts.stream().mapToLong(BlockPos::asLong).toArray());

        CompoundTag usualTag = new CompoundTag();
        usual.forEach((k, v) -> usualTag.putLong(k, v.asLong()));
        tag.put("usual", usualTag);

        ListTag pilotList = new ListTag();
        pilots.forEach((ship, p) -> {
            CompoundTag e = new CompoundTag();
            e.putUUID("ship", ship);
            e.putUUID("id", p.id());
            e.putString("name", p.name());
            pilotList.add(e);
        });
        tag.put("pilots", pilotList);

        ListTag noseList = new ListTag();
        noses.forEach((ship, nose) -> {
            CompoundTag e = new CompoundTag();
            e.putUUID("ship", ship);
            e.putInt("side", nose);
            noseList.add(e);
        });
        tag.put("noses", noseList);
        return tag;
    }

    public static SkyportData load(CompoundTag tag, HolderLookup.Provider lookup) {
        SkyportData data = new SkyportData();
        // Entries are keyed by position, so a later entry with the same position replaces an
        // earlier one.
        for (Tag t : tag.getList("sites", 10)) {
            SiteInfo s = SiteInfo.load((CompoundTag) t);
            data.sites.put(s.pos, s);
        }
        for (Tag t : tag.getList("places", 10)) {
            PlaceInfo p = PlaceInfo.load((CompoundTag) t);
            data.places.put(p.pos, p);
        }
        for (Tag t : tag.getList("reservations", 10)) {
            Reservation r = Reservation.load((CompoundTag) t);
            data.byPlace.put(r.place, r);
        }
        for (Tag t : tag.getList("stored", 10)) {
            StoredShip s = StoredShip.load((CompoundTag) t);
            // StoredShip.load returns null for entries without parts; they are dropped here and so
            // vanish at the next save.
            if (s != null) data.stored.put(s.id, s);
        }
        for (Tag t : tag.getList("recent", 10)) {
            StoredShip s = StoredShip.load((CompoundTag) t);
            if (s != null) data.recent.put(s.id, s);
        }
        for (long p : tag.getLongArray("kiosks")) data.kiosks.add(BlockPos.of(p));
        for (long p : tag.getLongArray("terminals")) data.terminals.add(BlockPos.of(p));
        for (long p : tag.getLongArray("lifts")) data.lifts.add(BlockPos.of(p));
        CompoundTag usualTag = tag.getCompound("usual");
        // Pilot and nose lists are read without the 4000 cap, which only later driven and
        // learnedNose calls apply.
        for (Tag t : tag.getList("pilots", 10)) {
            CompoundTag e = (CompoundTag) t;
            data.pilots.put(e.getUUID("ship"), new Pilot(e.getUUID("id"), e.getString("name")));
        }
        for (Tag t : tag.getList("noses", 10)) {
            CompoundTag e = (CompoundTag) t;
            data.noses.put(e.getUUID("ship"), e.getInt("side"));
        }
        for (String key : usualTag.getAllKeys()) data.usual.put(key, BlockPos.of(usualTag.getLong(key)));
        return data;
    }
}

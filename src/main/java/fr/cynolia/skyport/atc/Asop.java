/*
 * Takes parked vehicles out of the world into saved records and puts them back on request. store
 * checks the reservation, the ship, anything attached to it and its size, may first ride a lift
 * down, then captures the blocks, writes them to a file, records a StoredShip in SkyportData and
 * removes the world copy. retrieve checks the caller, the fee and the place, then opens a
 * PREPARING reservation; deliver finishes it later by restoring the blocks once the place is clear
 * and moving the record into recent. Transfers change a stored record's site after a delay based
 * on distance, and tickTransfers applies them. INTRUDERS and REFUSED are static and kept only in
 * memory, so they are lost on restart.
 */
package fr.cynolia.skyport.atc;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.api.GarageEvent;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.ShipFiles;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.Assembly;
import fr.cynolia.skyport.sable.Loco;
import fr.cynolia.skyport.sable.SableBridge;
import fr.cynolia.skyport.sable.SableCheck;
import fr.cynolia.skyport.sable.ShipVault;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Stores and retrieves vehicles by taking them out of the world. */
public final class Asop {

    private Asop() {
    }

    /**
     * Ids of ships that appeared outside a ShipVault restore. Insertion order is kept, so
     * purgeIntruders handles them in the order they arrived.
     */
    private static final Set<UUID> INTRUDERS = new LinkedHashSet<>();

    /**
     * Ids that ShipVault is restoring right now are skipped, so a normal delivery is never
     * mistaken for a duplicate.
     */
    public static void onShipAdded(UUID shipId) {
        if (!ShipVault.RESTORING.contains(shipId)) INTRUDERS.add(shipId);
    }

    static void purgeIntruders(ServerLevel level, SkyportData data) {
        // While the Sable check fails the set is left untouched, so the same ids are handled on a
        // later call.
        if (INTRUDERS.isEmpty() || !SableCheck.ok()) return;
        // The ids are copied and the set is cleared before the loop. An id with no held record or
        // no world copy is dropped for good, not retried.
        List<UUID> ghosts = new ArrayList<>(INTRUDERS);
        INTRUDERS.clear();
        for (UUID id : ghosts) {
            StoredShip st = data.storedHolding(id);
            if (st == null) continue;
            ServerSubLevel ghost = SableBridge.find(level, id);
            if (ghost == null) continue;
            ShipVault.discard(level, ghost);
            // Once the world copy is gone, the stored parts are reserved again with ShipVault,
            // just as recoverDelivery does when a record goes back to storage.
            ShipVault.reserve(level, st.parts);
            Skyport.LOG.warn("Recovery: '{}' of {} is stored and also appeared in the world: world copy removed",
                    st.shipName, st.ownerName);
        }
    }

    /**
     * Always allows a lift ride. The lift callback calls back in with rideLift false, so one store
     * attempt rides down at most once.
     */
    public static StoredShip store(ServerLevel level, SkyportData data, Reservation res, boolean impound,
                                   String reason) {
        return store(level, data, res, impound, reason, true);
    }

    /**
     * Returns the new record, or null when nothing was stored on this call. Null covers: ship
     * missing (reservation released), crew aboard, stale reservation, assembly busy, a refusal
     * with message, a lift ride started, a failed capture, or a failed file write.
     */
    static StoredShip store(ServerLevel level, SkyportData data, Reservation res, boolean impound,
                            String reason, boolean rideLift) {
        ServerSubLevel ship = SableBridge.find(level, res.ship);
        PlaceInfo place = data.places.get(res.place);
        String placeName = place == null ? "?" : place.display();
        if (ship == null) {
            Atc.release(level, data, res, null);
            return null;
        }
        // A ship with people aboard is skipped without a message; requestStore uses storeWhenEmpty
        // to come back to it later.
        if (!SableBridge.occupants(level, ship).isEmpty()) return null;
        // This compares objects. If a different Reservation now holds the place, this one is stale
        // and stores nothing.
        if (data.byPlace.get(res.place) != res) return null;
        if (!SableCheck.ok()) {
            refuse(level, res, Txt.err("asop.sable"));
            return null;
        }
        List<ServerSubLevel> chain = ShipVault.chain(ship);
        if (Assembly.busy(chain)) return null;
        Atc.refresh(level, res, ship);

        String locoBusy = Loco.refusal(ship);
        if (locoBusy != null) {
            refuse(level, res, Txt.err(locoBusy, res.shipName));
            return null;
        }

        Component attached = attached(level, data, res, ship, chain);
        if (attached != null) {
            refuse(level, res, attached);
            return null;
        }
        // On a size refusal impoundWhenEmpty is cleared, so an impound does not fail again each
        // time. Example: limit 5000, ship 6200 blocks, the player is told "6200 / 5000" and the
        // flag drops.
        int blocks = ShipVault.blocks(ship);
        if (blocks > SkyConfig.ASOP_MAX_BLOCKS.get()) {
            refuse(level, res, Txt.err("asop.too_big", blocks, SkyConfig.ASOP_MAX_BLOCKS.get()));
            res.impoundWhenEmpty = false;
            data.setDirty();
            return null;
        }
        // The lift is used only for a known non-rail place, with the ship not already on a lift,
        // and the lift fitting the ship's world box. It rides down to the shaft floor, then the
        // callback stores without the lift. If that still fails and both ship and place still
        // exist, the ship rides back up to the place's floor. Meanwhile null is returned.
        if (rideLift && place != null && res.kind != VehicleKind.RAIL && !Lift.busy(res.ship)
                && Lift.usable(level, place, SableBridge.worldBox(ship))) {
            Lift.ride(level, place, ship, Lift.shaftFloor(place), () -> {
                if (Asop.store(level, data, res, impound, reason, false) != null) return;
                ServerSubLevel shipNow = SableBridge.find(level, res.ship);
                PlaceInfo placeNow = data.places.get(place.pos);
                if (shipNow != null && placeNow != null)
                    Lift.ride(level, placeNow, shipNow, placeNow.min.getY(),
                            null);
            });
            return null;
        }

        long started = System.nanoTime();
        // Menus are closed before capture so no open menu is left on blocks that are about to be
        // removed.
        ShipVault.closeMenus(level, ship);
        ShipVault.Capture cap = ShipVault.capture(level, ship);
        if (cap == null) return null;
        if (ShipVault.tied(cap)) {
            refuse(level, res, Txt.err("asop.tied", res.shipName));
            return null;
        }
        // A successful capture clears the refusal throttle, so the next refusal for this id is
        // reported at once.
        REFUSED.remove(res.ship);

        SiteInfo site = res.site == null ? null : data.sites.get(res.site);
        StoredShip stored = new StoredShip();
        stored.owner = res.owner;
        stored.ownerName = res.ownerName;
        stored.shipName = res.shipName;
        stored.kind = res.kind;
        stored.crew.putAll(res.crew);
        // dims returns x, y and z sizes in that order.
        int[] dim = SableBridge.dims(ship);
        stored.sx = dim[0];
        stored.sy = dim[1];
        stored.sz = dim[2];
        stored.bounds = cap.bounds();
        stored.nose = Atc.nose(data, res.ship);
        stored.heading = ShipVault.heading(ship);
        // With no place the exit is -1; deliver treats a negative exit as "no exit" when it seeds
        // the nose.
        stored.exit = place == null ? -1 : place.exit();
        stored.blocks = cap.blocks();
        stored.parts = cap.parts();
        stored.storedAtMillis = System.currentTimeMillis();
        stored.site = res.site;
        stored.siteName = site == null ? "" : site.display();
        stored.impounded = impound;
        stored.fee = impound ? SkyConfig.IMPOUND_FEE_COUNT.get() : 0;
        stored.reason = reason == null ? "" : reason;

        // The file is written before SkyportData changes. On failure the data is untouched and the
        // ship stays in the world.
        try {
            ShipFiles.write(level, stored.id, cap.parts());
        } catch (IOException ex) {
            Skyport.LOG.error("Cannot write stored vehicle '{}'", stored.shipName, ex);
            Atc.notify(level, res, null, Txt.err("asop.failed"));
            return null;
        }
        // The record keeps only a light copy of the parts. external tells deliver to read the full
        // parts back from the file.
        stored.parts = ShipFiles.light(cap.parts());
        stored.external = true;
        data.stored.put(stored.id, stored);
        // Only voluntary stores at a site remember the place as usual; retrieve later compares its
        // chosen place with usualPlace.
        if (res.site != null && !impound) data.usual.put(SkyportData.usualKey(stored.shipId(), res.site), res.place);
        data.byPlace.remove(res.place);
        res.ship = null;
        data.setDirty();
        // The world copy is removed only after the record is saved and the place is freed.
        ShipVault.remove(level, cap);
        Atc.updatePlaceBlock(level, res.place, false);

        if (impound) {
            Atc.notify(level, res, null, Txt.err("impound.done", stored.shipName, placeName, stored.siteName,
                    feeText(stored.fee)));
            GarageEvent.post(GarageEvent.Kind.IMPOUNDED, stored.owner, stored.shipName, stored.siteName);
            Skyport.LOG.info("Impounded vehicle '{}' of {} from {} ({} blocks, reason {})",
                    stored.shipName, stored.ownerName, placeName, stored.blocks, stored.reason);
        } else {
            Atc.notify(level, res, null, Txt.atc("asop.stored", stored.shipName, stored.siteName));
            GarageEvent.post(GarageEvent.Kind.STORED, stored.owner, stored.shipName, stored.siteName);
            Skyport.LOG.info("Stored vehicle '{}' of {} from {} ({} blocks, {} ms)",
                    stored.shipName, stored.ownerName, placeName, stored.blocks,
                    (System.nanoTime() - started) / 1_000_000L);
        }
        return stored;
    }

    /**
     * Delivered records stay in recent for 30 minutes (1,800,000 ms) so recoverDelivery can still
     * return them. A record delivered 31 minutes ago (1,860,000 ms) is dropped; one at exactly 30
     * minutes is kept. The file is deleted only if the same id has not gone back into stored.
     */
    public static void purgeRecent(ServerLevel level, SkyportData data) {
        if (data.recent.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (StoredShip s : new ArrayList<>(data.recent.values())) {
            if (now - s.deliveredAt <= 30 * 60 * 1000L) continue;
            data.recent.remove(s.id);
            if (s.external && !data.stored.containsKey(s.id)) ShipFiles.delete(level, s.id);
            data.setDirty();
        }
    }

    /**
     * Game tick of the last refusal message sent for each ship id.
     */
    private static final Map<UUID, Long> REFUSED = new HashMap<>();

    /**
     * A message is sent if none was sent before, more than 6000 ticks (300 s × 20) have passed,
     * game time went backwards, or the player asked through storeWhenEmpty. Example: last 1000,
     * now 6500, gap 5500, so it stays silent. storeWhenEmpty is always cleared, so a refused
     * scheduled store is not retried.
     */
    private static void refuse(ServerLevel level, Reservation res, Component reason) {
        long t = level.getGameTime();
        Long last = REFUSED.get(res.ship);
        if (last == null || t - last > 300 * 20 || t < last || res.storeWhenEmpty) {
            REFUSED.put(res.ship, t);
            Atc.notify(level, res, null, reason);
        }
        res.storeWhenEmpty = false;
    }

    /**
     * Returns the refusal message or null. A docked chain is checked first. Every other sub-level
     * fails if its transponder has a different owner or if it belongs to another reservation.
     */
    private static Component attached(ServerLevel level, SkyportData data, Reservation res,
                                      ServerSubLevel self, List<ServerSubLevel> chain) {
        if (ShipVault.docked(chain)) return Txt.err("asop.docked", res.shipName);
        for (ServerSubLevel l : chain) {
            if (l == self) continue;
            TransponderBlockEntity tp = Registration.on(level, l);
            if (tp != null && !tp.owner.equals(res.owner))
                return Txt.err("asop.attached", res.shipName, SableBridge.name(l), tp.ownerName);
            Reservation other = data.byShip(l.getUniqueId());
            if (other != null && other != res) return Txt.err("asop.attached", res.shipName, other.shipName, other.ownerName);
        }
        return null;
    }

    /**
     * The site is the one nearest the anchor block's centre, hence the +0.5 on each axis.
     */
    public static void transfer(ServerLevel level, ServerPlayer player, BlockPos anchor, UUID id) {
        SiteInfo site = SkyportData.get(level)
                .nearestSite(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        if (site == null) {
            player.sendSystemMessage(Txt.err("no_site"));
            return;
        }
        transfer(level, player, site, id);
    }

    /**
     * Returns true when a transfer starts or finishes at once. An unowned record can be moved only
     * by a gamemaster-level player. A pending delivery of this record returns false with no
     * message.
     */
    public static boolean transfer(ServerLevel level, ServerPlayer player, SiteInfo to, UUID id) {
        if (!SkyConfig.transfers()) {
            player.sendSystemMessage(Txt.err("transfer.disabled"));
            return false;
        }
        SkyportData data = SkyportData.get(level);
        StoredShip ship = data.stored.get(id);
        if (ship == null) {
            player.sendSystemMessage(Txt.err("asop.unknown"));
            return false;
        }
        boolean admin = player.hasPermissions(Commands.LEVEL_GAMEMASTERS);
        if (ship.owner == null ? !admin : !Registration.canFly(player, ship.owner, ship.crew)) {
            player.sendSystemMessage(Txt.err("not_owner", ship.ownerName));
            return false;
        }
        if (ship.impounded) {
            player.sendSystemMessage(Txt.err("transfer.impounded", ship.siteName));
            return false;
        }
        if (ship.transferTo != null) {
            player.sendSystemMessage(Txt.err("transfer.running", ship.shipName, ship.transferToName,
                    transferLeft(ship)));
            return false;
        }
        if (isAt(data, ship, to)) {
            player.sendSystemMessage(Txt.atc("transfer.already", ship.shipName, to.display()));
            return false;
        }
        if (preparing(data, ship.id) != null) return false;
        long seconds = transferTime(ship.site, to.pos);
        ship.transferTo = to.pos;
        ship.transferToName = to.display();
        // The deadline uses wall-clock milliseconds, so time also passes while the server is
        // stopped.
        ship.transferAtMillis = System.currentTimeMillis() + seconds * 1000L;
        data.setDirty();
        // A zero delay finishes at once through tickTransfers, and no "started" message is sent.
        if (seconds <= 0) {
            tickTransfers(level, data);
            return true;
        }
        player.sendSystemMessage(Txt.atc("transfer.started", ship.shipName, ship.siteName, to.display(),
                seconds));
        return true;
    }

    /**
     * TRANSFER_SECONDS per 500 blocks of straight-line distance, rounded. Example: setting 60 and
     * a distance of 1250 give 60 × 1250 / 500 = 150 s. A record with no site transfers at once.
     */
    public static long transferTime(BlockPos from, BlockPos to) {
        if (from == null) return 0;
        return Math.round(SkyConfig.TRANSFER_SECONDS.get() * Math.sqrt(from.distSqr(to)) / 500.0);
    }

    /**
     * Whole seconds left, never below 0, or -1 when no transfer is running; 4500 ms left gives 4.
     */
    public static int transferLeft(StoredShip ship) {
        if (ship.transferTo == null) return -1;
        return (int) Math.max(0, (ship.transferAtMillis - System.currentTimeMillis()) / 1000);
    }

    /**
     * Finishes every transfer that is due. It loops over a copy of the values. The owner gets a
     * message only if online, but the event is always posted.
     */
    static void tickTransfers(ServerLevel level, SkyportData data) {
        long now = System.currentTimeMillis();
        for (StoredShip s : new ArrayList<>(data.stored.values())) {
            if (s.transferTo == null || now < s.transferAtMillis) continue;
            s.site = s.transferTo;
            s.siteName = s.transferToName;
            s.transferTo = null;
            s.transferToName = "";
            data.setDirty();
            ServerPlayer owner = s.owner == null ? null
                    : level.getServer().getPlayerList().getPlayer(s.owner);
            if (owner != null)
                owner.sendSystemMessage(Txt.atc("transfer.done", s.shipName, s.siteName));
            GarageEvent.post(GarageEvent.Kind.TRANSFERRED, s.owner, s.shipName, s.siteName);
            Skyport.LOG.info("Transfer: '{}' of {} arrived at {}", s.shipName, s.ownerName, s.siteName);
        }
    }

    /**
     * Never callable during a transfer. Otherwise it is callable anywhere if the config allows it,
     * when no site is given, or at its own site.
     */
    public static boolean callableAt(SkyportData data, StoredShip ship, SiteInfo site) {
        if (ship.transferTo != null) return false;
        return SkyConfig.ASOP_ANY_SITE.get() || site == null || isAt(data, ship, site);
    }

    /**
     * A record with no site counts as being everywhere. If its recorded site no longer exists, it
     * belongs to the site nearest that old position, or to any site when none is found.
     */
    static boolean isAt(SkyportData data, StoredShip ship, SiteInfo site) {
        if (ship.site == null || ship.site.equals(site.pos)) return true;
        if (data.sites.containsKey(ship.site)) return false;
        SiteInfo home = data.nearestSite(ship.site.getX() + 0.5, ship.site.getY() + 0.5,
                ship.site.getZ() + 0.5);
        return home == null || home == site;
    }

    /**
     * occupied is passed null, as in retrieve, and the place must not already be held in byPlace.
     */
    public static boolean placeFree(ServerLevel level, SkyportData data, PlaceInfo place, StoredShip ship, UUID caller) {
        return place.hasZone() && place.type.accepts(ship.kind) && place.allows(caller)
                && Atc.fits(level, place, ship.kind, ship.sx, ship.sy, ship.sz)
                && !data.byPlace.containsKey(place.pos) && !Atc.occupied(level, place, null);
    }

    /**
     * Matches on a prefix of the id's string form and takes the first match in iteration order. It
     * returns null while the ship is still in the world, so storage never holds a live copy.
     * deliveredAt is reset to 0.
     */
    public static StoredShip recoverDelivery(ServerLevel level, SkyportData data, String id) {
        for (StoredShip s : new ArrayList<>(data.recent.values())) {
            if (!s.id.toString().startsWith(id)) continue;
            if (ShipVault.inWorld(level, s.shipId())) return null;
            data.recent.remove(s.id);
            s.deliveredAt = 0;
            data.stored.put(s.id, s);
            ShipVault.reserve(level, s.parts);
            data.setDirty();
            Skyport.LOG.warn("Admin recovery: '{}' of {} back to storage", s.shipName, s.ownerName);
            return s;
        }
        return null;
    }

    /**
     * Lets the site choose the place.
     */
    public static void retrieve(ServerLevel level, ServerPlayer player, BlockPos anchor, UUID id) {
        retrieve(level, player, anchor, id, null);
    }

    /**
     * Every check runs before anything changes. The fee is taken only after the place, clearance
     * and plot slots all pass, so a rejected call costs nothing.
     */
    public static void retrieve(ServerLevel level, ServerPlayer player, BlockPos anchor,
                                UUID id, BlockPos preferredPlace) {
        if (!SkyConfig.ASOP_ENABLED.get()) {
            player.sendSystemMessage(Txt.err("asop.disabled"));
            return;
        }
        if (!SableCheck.ok()) {
            player.sendSystemMessage(Txt.err("asop.sable"));
            return;
        }
        SkyportData data = SkyportData.get(level);
        StoredShip stored = data.stored.get(id);
        if (stored == null) {
            player.sendSystemMessage(Txt.err("asop.unknown"));
            return;
        }
        boolean admin = player.hasPermissions(Commands.LEVEL_GAMEMASTERS);
        if (stored.owner == null ? !admin : !Registration.canFly(player, stored.owner, stored.crew)) {
            player.sendSystemMessage(Txt.err("not_owner", stored.ownerName));
            return;
        }
        // Game ticks; the "preparing" wait is shown in seconds by dividing by 20.
        long now = level.getGameTime();
        Reservation busy = preparing(data, stored.id);
        if (busy != null) {
            player.sendSystemMessage(Txt.atc("asop.preparing", stored.shipName,
                    Math.max(0, (busy.deliverAt - now) / 20)));
            return;
        }
        SiteInfo site = data.nearestSite(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        if (site == null) {
            player.sendSystemMessage(Txt.err("no_site"));
            return;
        }
        if (stored.transferTo != null) {
            player.sendSystemMessage(Txt.err("transfer.running", stored.shipName, stored.transferToName,
                    transferLeft(stored)));
            return;
        }
        // Gamemasters may call a ship from any site.
        if (!callableAt(data, stored, site) && !admin) {
            player.sendSystemMessage(Txt.err("asop.wrong_site", stored.siteName));
            return;
        }
        // An unowned record counts against the calling player. This id is used for the reservation
        // limit and for place permission.
        UUID callerId = stored.owner != null ? stored.owner : player.getUUID();
        if (!admin && data.activeReservations(callerId) >= SkyConfig.MAX_PER_PLAYER.get()) {
            player.sendSystemMessage(Txt.err("too_many", SkyConfig.MAX_PER_PLAYER.get()));
            return;
        }

        Item feeItem = feeItem();
        // Only impounded records charge a fee. Admins do not pay, yet the impound is still cleared
        // below.
        int fee = stored.impounded ? stored.fee : 0;
        if (fee > 0 && !admin && count(player, feeItem) < fee) {
            player.sendSystemMessage(Txt.err("impound.fee_missing", fee,
                    new ItemStack(feeItem).getHoverName()));
            return;
        }

        PlaceInfo place;
        if (preferredPlace != null) {
            place = data.places.get(preferredPlace);
            // A chosen place must belong to this site and pass placeFree, otherwise the call
            // stops.
            if (place == null || !data.placesOf(site).contains(place) || !placeFree(level, data, place, stored, callerId)) {
                player.sendSystemMessage(Txt.err("asop.place_unavailable", place == null ? "?" : place.display()));
                return;
            }
        } else {
            place = Atc.pickPlace(level, data, site, stored.kind, stored.sx, stored.sy, stored.sz,
                    callerId, stored.shipId(), null, 0.0);
        }
        if (place == null) {
            player.sendSystemMessage(Txt.err("asop.no_place", stored.sx + "x" + stored.sy + "x" + stored.sz));
            return;
        }
        Component blocked = blockedPlace(level, stored, place);
        // Clearance is checked first, so its more detailed message wins over the plain occupied
        // message.
        if (blocked == null && Atc.occupied(level, place, null)) blocked = Txt.err("asop.blocked", place.display());
        if (blocked != null) {
            player.sendSystemMessage(blocked);
            return;
        }
        if (!ShipVault.slotsFree(level, stored.parts)) {
            Skyport.LOG.error("ASOP: plot slot of '{}' is taken, cannot deliver", stored.shipName);
            player.sendSystemMessage(Txt.err("asop.failed"));
            return;
        }

        if (fee > 0 && !admin) take(player, feeItem, fee);
        if (stored.impounded) {
            stored.impounded = false;
            stored.fee = 0;
        }

        Reservation res = new Reservation();
        res.owner = stored.owner;
        res.ownerName = stored.ownerName;
        res.shipName = stored.shipName;
        res.kind = stored.kind;
        res.crew.putAll(stored.crew);
        res.place = place.pos;
        res.site = site.pos;
        res.sx = stored.sx;
        res.sy = stored.sy;
        res.sz = stored.sz;
        res.stored = stored.id;
        res.caller = player.getUUID();
        int delay = SkyConfig.DELIVERY_SECONDS.get();
        // Delivery time in ticks, for example 15 s gives now + 300. The deadline starts equal to
        // it.
        res.deliverAt = now + delay * 20L;
        res.deadline = res.deliverAt;
        // The place is claimed right away, so other placement picks see it as taken.
        data.byPlace.put(res.place, res);
        Atc.setState(level, data, res, ResState.PREPARING, now);
        boolean favourite = place == data.usualPlace(stored.shipId(), site);

        // With no delay, delivery runs now and no preparing messages or guidance are sent.
        if (delay <= 0) {
            deliver(level, data, res);
            return;
        }

        player.sendSystemMessage(Txt.atc("asop.preparing_started", stored.shipName, delay, place.display()));
        if (favourite) player.sendSystemMessage(Txt.atc("usual", place.display()));
        Net.guidance(player, data, res, place);
    }

    /**
     * Uses the centre of the place box in X and Z. On water places Y is one below the water level
     * but never below the floor: floor 60 and water 64 give 63.
     */
    private static Clearance.Result room(ServerLevel level, StoredShip s, PlaceInfo place) {
        double px = (place.aabb().minX + place.aabb().maxX) / 2;
        double pz = (place.aabb().minZ + place.aabb().maxZ) / 2;
        double y = place.water() ? Math.max(place.min.getY(), place.waterY - 1) : place.min.getY();
        return Clearance.check(level, s, px, y, pz, s.turnFor(place));
    }

    private static Component blockedPlace(ServerLevel level, StoredShip s, PlaceInfo place) {
        // Rail vehicles only need free track. Other kinds get a clearance check that names the
        // blocking block and its position.
        if (s.kind == VehicleKind.RAIL)
            return Loco.trackFree(level, place, s.sy, s.sz) ? null
                    : Txt.err("asop.blocked", place.display());
        Clearance.Result room = room(level, s, place);
        return room.clear() ? null : Txt.err("asop.blocked_by", place.display(),
                room.state().getBlock().getName(), room.blocked().toShortString());
    }

    /**
     * Returns early until deliverAt, so it is called again on later ticks while the reservation
     * waits.
     */
    static void deliver(ServerLevel level, SkyportData data, Reservation res) {
        long now = level.getGameTime();
        StoredShip stored = res.stored == null ? null : data.stored.get(res.stored);
        PlaceInfo place = data.places.get(res.place);
        if (stored == null || place == null) {
            Atc.release(level, data, res, null);
            return;
        }
        if (!SableCheck.ok()) {
            Atc.notify(level, res, null, Txt.err("asop.sable"));
            Atc.release(level, data, res, null);
            return;
        }
        // Clearing.tick runs on every call, even before deliverAt; true means clearing is still in
        // progress.
        boolean clearing = Clearing.tick(level, data, res, place, stored, now);
        if (now < res.deliverAt) return;
        Component blocked = blockedPlace(level, stored, place);
        if (blocked != null || clearing || !ShipVault.slotsFree(level, stored.parts)) {
            // The blocked hint is shown on the action bar for 10 of every 40 ticks.
            if (blocked != null && now % 40 < 10)
                for (ServerPlayer p : Clearing.callers(level, res))
                    p.displayClientMessage(blocked, true);
            // Cancels after 60 + BLOCK_SECONDS seconds past deliverAt, for example 60 + 30 = 90 s
            // = 1800 ticks.
            if (now - res.deliverAt > (60 + SkyConfig.BLOCK_SECONDS.get()) * 20L) {
                if (blocked != null) Atc.notify(level, res, null, blocked);
                Atc.notify(level, res, null, Txt.err("asop.cancelled_blocked", place.display(), stored.shipName));
                Atc.release(level, data, res, null);
            }
            return;
        }
        Clearing.forget(res.id);

        int turn = stored.turnFor(place);
        // turn counts quarter turns. An odd turn swaps the X and Z sizes of the footprint.
        boolean swap = (turn & 1) == 1;
        double px = (place.aabb().minX + place.aabb().maxX) / 2;
        double pz = (place.aabb().minZ + place.aabb().maxZ) / 2;
        List<ShipVault.Part> parts = stored.external ? ShipFiles.read(level, stored.id) : stored.parts;
        // A missing file cancels only the reservation; the stored record is kept so it can be
        // called again.
        if (parts == null) {
            Skyport.LOG.error("Stored vehicle file of '{}' ({}) is missing: delivery cancelled, record kept",
                    stored.shipName, stored.id);
            Atc.notify(level, res, null, Txt.err("asop.failed"));
            Atc.release(level, data, res, null);
            return;
        }

        long t = System.nanoTime();
        // Non-rail ships restore on the lift when it fits the footprint at the lift floor.
        // Otherwise they restore on the place floor, raised by whatever clearance reports.
        boolean ride = stored.kind != VehicleKind.RAIL
                && Lift.usable(level, place, ShipVault.footprint(
                stored.bounds, px, Lift.liftFloorOr(place), pz, swap));
        double y = ride ? Lift.shaftFloor(place)
                : place.water() ? Math.max(place.min.getY(), place.waterY - 1) : place.min.getY();
        if (!ride && stored.kind != VehicleKind.RAIL) y += room(level, stored, place).raise();
        ServerSubLevel made = ShipVault.restore(level, parts, stored.bounds, px, y, pz, turn, place);
        Skyport.LOG.info("Restored '{}' ({} blocks) in {} ms", stored.shipName, stored.blocks,
                (System.nanoTime() - t) / 1_000_000L);
        if (made == null) {
            Atc.notify(level, res, null, Txt.err("asop.failed"));
            Atc.release(level, data, res, null);
            return;
        }

        // The record moves to recent only after a successful restore; a failed restore leaves it
        // in stored.
        data.stored.remove(stored.id);
        stored.deliveredAt = System.currentTimeMillis();
        data.recent.put(stored.id, stored);
        res.ship = made.getUniqueId();
        // A saved nose of 0 or more is used as is. Otherwise it is exit minus turn, mod 4: exit 1,
        // turn 3 gives floorMod(-2, 4) = 2. Rail ships, or places with no exit, get -1.
        Atc.seedNose(res.ship, stored.nose >= 0 ? stored.nose
                : place.exit() >= 0 && stored.kind != VehicleKind.RAIL
                    ? Math.floorMod(place.exit() - turn, 4) : -1);
        res.stored = null;
        res.parkedAtMillis = System.currentTimeMillis();
        // Pickup deadline in ticks: PICKUP_MINUTES × 60 × 20, so 5 minutes is 6000.
        res.deadline = now + SkyConfig.PICKUP_MINUTES.get() * 60L * 20L;
        data.setDirty();
        Atc.setState(level, data, res, ResState.READY, now);
        if (ride) {
            Lift.ride(level, place, made, place.min.getY(), null);
            Atc.notify(level, res, null, Txt.atc("lift.rising", stored.shipName, place.display()));
        }
        Atc.notify(level, res, null, Txt.atc(Atc.doorKey("asop.delivered", place), stored.shipName,
                place.display(), SkyConfig.PICKUP_MINUTES.get()));
        GarageEvent.post(GarageEvent.Kind.DELIVERED, res.owner, stored.shipName, place.display());
        if (res.caller != null && !res.caller.equals(res.owner))
            GarageEvent.post(GarageEvent.Kind.DELIVERED, res.caller, stored.shipName, place.display());
        ServerPlayer caller = res.caller == null ? null : level.getServer().getPlayerList().getPlayer(res.caller);
        // A caller who is not the owner gets the delivery message here as well, along with
        // guidance.
        if (caller != null) {
            if (res.owner == null || !res.owner.equals(caller.getUUID()))
                caller.sendSystemMessage(Txt.atc(Atc.doorKey("asop.delivered", place), stored.shipName,
                        place.display(), SkyConfig.PICKUP_MINUTES.get()));
            Net.guidance(caller, data, res, place);
        }
        Skyport.LOG.info("Delivered vehicle '{}' of {} to {} ({} blocks)", stored.shipName, stored.ownerName,
                place.display(), stored.blocks);
    }

    /**
     * Scans byPlace in order and returns the first reservation waiting on this stored id.
     */
    public static Reservation preparing(SkyportData data, UUID store) {
        for (Reservation r : data.byPlace.values()) if (store.equals(r.stored)) return r;
        return null;
    }

    /**
     * Returns the first standing reservation at the nearest site that the player may fly. Unowned
     * reservations are never returned.
     */
    public static Reservation storable(ServerLevel level, SkyportData data, ServerPlayer player, BlockPos anchor) {
        SiteInfo site = data.nearestSite(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        if (site == null) return null;
        for (Reservation r : data.byPlace.values()) {
            if (r.owner == null || !Registration.canFly(player, r.owner, r.crew)) continue;
            if (!site.pos.equals(r.site) || !r.state.standing()) continue;
            return r;
        }
        return null;
    }

    public static void requestStore(ServerLevel level, ServerPlayer player, BlockPos anchor) {
        if (!SkyConfig.ASOP_ENABLED.get()) {
            player.sendSystemMessage(Txt.err("asop.disabled"));
            return;
        }
        SkyportData data = SkyportData.get(level);
        Reservation res = storable(level, data, player, anchor);
        if (res == null) {
            player.sendSystemMessage(Txt.err("asop.nothing_to_store"));
            return;
        }
        ServerSubLevel ship = SableBridge.find(level, res.ship);
        // With people aboard, the store is scheduled through storeWhenEmpty and the player is
        // told.
        if (ship != null && !SableBridge.occupants(level, ship).isEmpty()) {
            res.storeWhenEmpty = true;
            data.setDirty();
            player.sendSystemMessage(Txt.atc("asop.store_scheduled", res.shipName));
            return;
        }
        // A busy assembly is scheduled the same way, but without a message.
        if (ship != null && Assembly.busy(ShipVault.chain(ship))) {
            res.storeWhenEmpty = true;
            data.setDirty();
            return;
        }
        // store may still refuse; refuse then reports it and clears storeWhenEmpty.
        store(level, data, res, false, "");
    }

    /**
     * An id missing from the registry comes back as air, and an id that fails to parse throws;
     * both fall back to emerald.
     */
    public static Item feeItem() {
        try {
            Item i = BuiltInRegistries.ITEM.get(ResourceLocation.parse(SkyConfig.IMPOUND_FEE_ITEM.get()));
            return i == Items.AIR ? Items.EMERALD : i;
        } catch (Exception ex) {
            return Items.EMERALD;
        }
    }

    /**
     * Zero or less reads as free; 3 reads as "3 x " followed by the item name.
     */
    public static Component feeText(int count) {
        if (count <= 0) return Txt.t("impound.free");
        return Component.literal(count + " x ").append(new ItemStack(feeItem()).getHoverName());
    }

    /**
     * Counts the main inventory list only, not armour or offhand slots.
     */
    private static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    /**
     * Shrinks matching stacks in inventory order until count is taken. retrieve checks count
     * first, so the full amount is there.
     */
    private static void take(ServerPlayer player, Item item, int count) {
        int left = count;
        for (ItemStack s : player.getInventory().items) {
            if (left <= 0) break;
            if (!s.is(item)) continue;
            int take = Math.min(left, s.getCount());
            s.shrink(take);
            left -= take;
        }
        player.getInventory().setChanged();
    }
}

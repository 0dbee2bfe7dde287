/*
 * Runs the server-side lifecycle of parking reservations, one level at a time. On each post-tick
 * it polls reservations, entry kiosks and ships that players are driving, and moves each
 * Reservation through ASSIGNED, APPROACH, PARKED or READY, and DEPARTING until it is released.
 * Pilot actions from the key, the transponder block or a kiosk go through requestLanding and
 * requestDeparture. These pick a free place with pickPlace and record the reservation in
 * SkyportData.byPlace. Static maps keep per-ship state between ticks (motion baselines, heading
 * histograms, cooldowns, kiosk wait counters) and are trimmed on a slow cadence. Every state
 * change goes through setState so the place block, doors and comparators follow, and every ending
 * goes through release, which frees the place and starts a cooldown before the ship can be
 * assigned again.
 */
package fr.cynolia.skyport.atc;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.block.DoorAnimator;
import fr.cynolia.skyport.block.DoorSignalBlock;
import fr.cynolia.skyport.block.EntryKioskBlock;
import fr.cynolia.skyport.block.HangarDoorBlock;
import fr.cynolia.skyport.block.PlaceBlock;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.SizeClass;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.Loco;
import fr.cynolia.skyport.sable.SableBridge;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3d;

/** State machine : lifecycle, arrival detection, parking, departure, autopilot. */
public final class Atc {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Atc() {}

    /**
     * The main work runs once every POLL game ticks. Counters such as Reservation.still,
     * Reservation.empty and KIOSK_WAIT grow by POLL on each run, so their values are in game ticks
     * rather than in polls.
     */
    public static final int POLL = 10;

    /**
     * Game ticks a ship has stayed slow inside a kiosk detection box. The entry is removed as soon
     * as the ship moves faster than STILL_SPEED or a landing request fires.
     */
    private static final Map<UUID, Integer> KIOSK_WAIT = new HashMap<>();
    /**
     * Game time before which a kiosk will not request again for the same ship. A request sets it
     * 200 ticks ahead.
     */
    private static final Map<UUID, Long> KIOSK_COOLDOWN = new HashMap<>();

    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only server levels carry reservations, so client-side ticks leave at once.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Removals only flag the reservation. Additions are timestamped in ADDED so that reacquire
        // can recognise a ship that reappeared in the place shortly after the reserved one
        // vanished.
        SableBridge.observe(level,
                id -> onShipRemoved(level, id),
                added -> {
                    Asop.onShipAdded(added);
                    ADDED.put(added, level.getGameTime());
                });

        // SkyportData.get is called again here and in the helpers. All of them work on the same
        // level's data.
        SkyportData data = SkyportData.get(level);
        long now = level.getGameTime();

        // RESERVED is keyed weakly on the SkyportData instance, so reserveAll runs once per data
        // object and the entry lapses when that object is collected.
        if (RESERVED.add(data)) ShipVault.reserveAll(level, data.stored.values());

        Asop.purgeIntruders(level, data);
        DoorAnimator.tick(level);
        Lift.tick(level);

        // Each slower job fires at a fixed offset within its period. The jobs at 15 and 5 mod 20
        // never land on a multiple of POLL, so they never share a tick with the reservation poll.
        if (now % 20 == 15) {
            Asop.tickTransfers(level, data);
        }
        if (now % 1200 == 75) {
            Asop.purgeRecent(level, data);
        }

        if (now % POLL == 0) {
            // Iterates over a copy because tickReservation can release reservations, which removes
            // them from byPlace. Editing the live view during iteration would throw
            // ConcurrentModificationException.
            for (Reservation r : new ArrayList<>(data.byPlace.values())) {
                tickReservation(level, data, r, now);
            }
            if (!data.kiosks.isEmpty()) tickKiosks(level, data, now);
            // Heading learning and auto approach only matter when at least one site exists, so
            // both are skipped on levels without sites.
            if (!data.sites.isEmpty()) learnNoses(level, data);
            if (!data.sites.isEmpty() && SkyConfig.AUTO_APPROACH.get()) tickAutoApproach(level, data, now);
        }

        if (now % 20 == 5) Hud.tick(level, data);
        if (now % 100 == 50) Impound.scanSquatters(level, data, now);

        // Housekeeping every 6000 ticks keeps the static maps from growing without bound.
        if (now % 6000 == 0) {
            // Expired cooldowns go first. LEFT entries are then dropped when their ship no longer
            // has a cooldown, so LEFT only holds ships that are still cooling down.
            COOLDOWN.values().removeIf(t -> t < now);
            LEFT.keySet().removeIf(f -> !COOLDOWN.containsKey(f));
            // Drop a ship's record once it's gone from the live world.
            LAST.keySet().removeIf(id -> SableBridge.find(level, id) == null);
            // ADDED entries older than 1200 ticks are dropped, which is well beyond the 100-tick
            // window reacquire accepts. Timestamps ahead of now are also dropped, which covers a
            // game time that has moved backwards.
            ADDED.values().removeIf(t -> now - t > 1200 || t > now);
            // The histograms are cleared all at once past 2048 ships. NOSE_AT is always cleared,
            // so the next learnNose call takes a fresh baseline instead of measuring from a stale
            // position.
            if (NOSE.size() > 2048) NOSE.clear();
            NOSE_AT.clear();
        }
    }

    // ------------------------------------------------------------------
    // Facing

    private static final Set<SkyportData> RESERVED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Ship id mapped to the game time at which the level observer reported the ship added.
     */
    private static final Map<UUID, Long> ADDED = new HashMap<>();
    /**
     * Per-ship histogram of distance travelled toward each of the four local quarters, decayed on
     * every credited move.
     */
    private static final Map<UUID, double[]> NOSE = new HashMap<>();
    /**
     * Position each ship's heading is measured from. It only advances once the ship has moved far
     * enough.
     */
    private static final Map<UUID, Vec3> NOSE_AT = new HashMap<>();

    /**
     * Learns headings only for ships that players are actually driving. It also records the driver
     * on the data and persists the quarter once nose(id) is confident.
     */
    private static void learnNoses(ServerLevel level, SkyportData data) {
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            UUID id = SableBridge.vehicleIdOf(p);
            // A ship with several players aboard is handled once per poll, so its travel is not
            // credited twice.
            if (id == null || !seen.add(id)) continue;
            ServerSubLevel sub = SableBridge.find(level, id);
            if (sub == null) continue;
            data.driven(id, p.getUUID(), p.getGameProfile().getName());
            learnNose(sub);
            int q = nose(id);
            if (q >= 0) data.learnedNose(id, q);
        }
    }

    /** Credits the local quarter the ship is moving into, weighted by the horizontal distance travelled. */
    public static void learnNose(ServerSubLevel sub) {
        // The first sighting only stores a baseline. Moves under 0.75 blocks are ignored without
        // moving the baseline, so slow drift adds up until it crosses the threshold. Jumps over 64
        // blocks move the baseline but credit nothing.
        UUID id = sub.getUniqueId();
        Vec3 c = SableBridge.worldBox(sub).getCenter();
        Vec3 last = NOSE_AT.putIfAbsent(id, c);
        if (last == null) return;
        double dx = c.x - last.x, dz = c.z - last.z, dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 0.75) return;
        NOSE_AT.put(id, c);
        // Any jump over 64 blocks, such as a teleport, resets the baseline so the next genuine
        // move is measured from the new spot.
        if (dist > 64) return;
        double[] hist = NOSE.computeIfAbsent(id, k -> new double[4]);
        // Older travel fades: each credited move scales all four buckets by 0.98 before adding.
        // For example, a 2-block move into quarter 1 gives hist[1] = hist[1] * 0.98 + 2.
        for (int i = 0; i < 4; i++) hist[i] *= 0.98;
        hist[ShipVault.localQuarter(sub, dx, dz)] += dist;
    }

    /**
     * Returns the dominant quarter only when at least 8 blocks are recorded in total and one
     * quarter holds at least 60% of them, otherwise -1. For example, {6,1,1,0} gives total 8 and 6
     * >= 4.8, so the result is 0. {4,3,1,0} gives 4 < 4.8, so the result is -1. On ties the lower
     * index wins, because only a strictly greater bucket replaces best.
     */
    static int nose(UUID id) {
        double[] hist = NOSE.get(id);
        if (hist == null) return -1;
        int best = 0;
        double total = 0;
        for (int q = 0; q < 4; q++) {
            total += hist[q];
            if (hist[q] > hist[best]) best = q;
        }
        return total >= 8 && hist[best] >= total * 0.6 ? best : -1;
    }

    /** Live drift first, else the persisted one. */
    static int nose(SkyportData data, UUID id) {
        // Falls back to the persisted quarter, or -1 when nothing was learned.
        int live = nose(id);
        return live >= 0 ? live : data.noses.getOrDefault(id, -1);
    }

    /**
     * A seeded value of 16 alone passes both thresholds in nose, with total 16 >= 8 and a 100%
     * share, so the quarter is reported at once. The baseline is always dropped, so the next move
     * starts a fresh measurement. An out-of-range q leaves the histogram as it was.
     */
    static void seedNose(UUID id, int q) {
        NOSE_AT.remove(id);
        if (q < 0 || q > 3) return;
        double[] hist = new double[4];
        hist[q] = 16;
        NOSE.put(id, hist);
    }

    // ------------------------------------------------------------------
    // Ships

    private static void onShipRemoved(ServerLevel level, UUID id) {
        // The reservation is not released here. It is marked gone with a timestamp so the next
        // poll can either reacquire a re-added ship or release.
        SkyportData data = SkyportData.get(level);
        Reservation r = data.byShip(id);
        if (r == null) return;
        r.shipGone = true;
        r.goneAt = level.getGameTime();
        data.setDirty();
    }

    // ------------------------------------------------------------------

    /** One hint per reservation — the not-crew message must not spam. */
    private static final Set<UUID> STRICT_HINT = new HashSet<>();

    /**
     * Distance the ship's centre moved since the previous call, with the baseline updated in the
     * same step. The first call for a ship returns 0. LAST is also written by parked and
     * tickAutoApproach, so those calls reset the reference point.
     */
    private static double moved(ServerSubLevel sub) {
        Vec3 here = SableBridge.worldBox(sub).getCenter();
        Vec3 was = LAST.put(sub.getUniqueId(), here);
        return was == null ? 0 : was.distanceTo(here);
    }

    // ------------------------------------------------------------------
    // Reservation tick

    private static void tickReservation(ServerLevel level, SkyportData data, Reservation r, long now) {
        // A reservation whose place record or zone is gone is released before anything else is
        // checked.
        PlaceInfo place = data.places.get(r.place);
        if (place == null || !place.hasZone()) {
            release(level, data, r, "released.place_gone");
            return;
        }
        // Skip while a lift is handling the ship.
        if (Lift.busy(r.ship)) return;

        ServerSubLevel ship = SableBridge.find(level, r.ship);
        // Only a ship flagged as removed is reacquired. A ship that merely can't be found is left
        // waiting.
        if (ship == null && r.shipGone) ship = reacquire(level, data, r, place);

        switch (r.state) {
            case ASSIGNED, APPROACH -> {
                // The deadline is checked before ship presence, so an expired reservation is
                // released whether or not the ship is around.
                if (now > r.deadline) {
                    notify(level, r, ship, Txt.err("expired", place.display()));
                    release(level, data, r, null);
                    return;
                }
                // With no ship and no observed removal the reservation just waits, until the
                // deadline releases it.
                if (ship == null) {
                    if (r.shipGone) release(level, data, r, null);
                    return;
                }

                AABB worldB = SableBridge.worldBox(ship);
                Vec3 center = worldB.getCenter();

                // Remember the side the ship comes in from.
                if (!place.aabb().contains(center) && gap(worldB, place.aabb()) < 8
                        && center.y > place.min.getY() - 2 && center.y < place.max.getY() + 1) {
                    r.entry = place.side(center);
                }

                // Still: slow enough, or anchored in place at low speed.
                boolean still = SableBridge.speed(ship) <= stillSpeed(place)
                        || r.anchor != null && r.anchor.distanceTo(center) < 0.3 && SableBridge.speed(ship) < 1.5;
                // The anchor only moves when the ship drifts 0.3 blocks or more. Slow creep is
                // therefore measured from a fixed point rather than from the last poll.
                if (r.anchor == null || r.anchor.distanceTo(center) >= 0.3) r.anchor = center;

                // Stillness must last without a break. For example, with STILL_TICKS at 40, four
                // polls in a row in place and still are needed, and any failing poll resets the
                // count to 0.
                if (inPlace(place, ship) && still) {
                    r.still += POLL;
                    if (r.still >= SkyConfig.STILL_TICKS.get()) {
                        parked(level, data, r, ship, place, now);
                        return;
                    }
                } else {
                    r.still = 0;
                }

                // Hint to occupants while the ship overlaps the place.
                if (now % 40 == 20 && worldB.intersects(place.aabb())) {
                    MutableComponent msg = !inPlace(place, ship) ? Txt.err("hint.center", place.display())
                            : !still ? Txt.atc("hint.stop", place.display()) : null;
                    if (msg != null) {
                        for (ServerPlayer p : SableBridge.occupants(level, ship)) p.displayClientMessage(msg, true);
                    }
                }

                // ASSIGNED moves to APPROACH once the gap reaches APPROACH_DIST. The change is
                // one-way, so the approach message is sent once.
                if (r.state == ResState.ASSIGNED && gap(worldB, place.aabb()) <= SkyConfig.APPROACH_DIST.get()) {
                    setState(level, data, r, ResState.APPROACH, now);
                    notify(level, r, ship, Txt.atc(doorKey("approach", place), place.display()));
                }

                // Guidance is resent at offset 0 of every 40 ticks, so it never coincides with the
                // hints at offset 20.
                if (now % 40 == 0) {
                    for (ServerPlayer p : SableBridge.occupants(level, ship)) Net.guidance(p, data, r, place);
                }
                watchDoorway(level, r, place, ship, now);
            }
            case PREPARING -> Asop.deliver(level, data, r);
            case PARKED, READY -> {
                if (ship == null) {
                    if (r.shipGone) {
                        notify(level, r, null, Txt.atc("departed", place.display()));
                        release(level, data, r, null);
                    }
                    return;
                }
                // Continuous position check.
                if (!SableBridge.worldBox(ship).intersects(place.aabb())) {
                    departed(level, data, r, place, ship);
                    return;
                }

                // Owner and crew are re-read from the transponder on every poll, so crew changes
                // take effect while parked.
                refresh(level, r, ship);
                boolean flown = false;
                for (ServerPlayer p : SableBridge.drivers(level, ship)) {
                    // When no owner is known, the first driver found claims the reservation.
                    if (r.owner == null) {
                        r.owner = p.getUUID();
                        r.ownerName = p.getGameProfile().getName();
                        data.setDirty();
                    }
                    // flown is true when at least one driver is allowed to fly by the owner or
                    // crew.
                    flown |= Registration.canFly(p, r.owner, r.crew);
                }
                // Sent only when someone drives but no driver is allowed, and at most once per
                // reservation through STRICT_HINT.
                if (!flown && !SableBridge.drivers(level, ship).isEmpty() && STRICT_HINT.add(r.id)) {
                    notify(level, r, ship, Txt.err("transponder.not_crew", r.ownerName));
                }

                boolean empty = SableBridge.occupants(level, ship).isEmpty();
                double moved = moved(ship);
                // Counts game ticks with nobody aboard and resets to 0 as soon as anyone boards.
                r.empty = empty ? r.empty + POLL : 0;
                // A drive-off departure needs a permitted driver and 40 ticks in the current
                // state. It also needs one of: motion over 0.3 since the last poll, speed over
                // 0.5, or a READY reservation with auto approach enabled.
                if (flown && now - r.since > 40 && (moved > 0.3 || SableBridge.speed(ship) > 0.5
                        || r.state == ResState.READY && SkyConfig.AUTO_APPROACH.get())) {
                    // Strict sites refuse a drive-off departure.
                    SiteInfo here = r.site == null ? null : data.sites.get(r.site);
                    if (here != null && here.strict) {
                        if (STRICT_HINT.add(r.id)) {
                            notify(level, r, ship, Txt.err("strict.takeoff",
                                    Component.keybind("key.create_garage.request")));
                        }
                    } else {
                        clearDeparture(level, data, r, place, ship, now);
                        return;
                    }
                }

                // Only act once the ship has been empty a while and is not moving.
                if (r.empty < 20 || SableBridge.speed(ship) > stillSpeed(place) * 4 && moved > 0.1) return;

                // When the place keeps this owner and no store or impound is pending, the ship
                // stays. A READY reservation past its deadline only falls back to PARKED.
                if (place.keeps(r.owner) && !r.storeWhenEmpty && !r.impoundWhenEmpty) {
                    if (r.state == ResState.READY && now > r.deadline) {
                        setState(level, data, r, ResState.PARKED, now);
                    }
                    return;
                }

                // An impound request takes precedence over every storage rule below.
                if (r.impoundWhenEmpty) { Asop.store(level, data, r, true, r.impoundReason); return; }

                // Fall back to the last known pilot of the ship.
                SkyportData.Pilot lastPilot = r.owner == null ? data.pilots.get(r.ship) : null;
                if (lastPilot != null) { r.owner = lastPilot.id(); r.ownerName = lastPilot.name(); data.setDirty(); }
                if (r.owner == null) return;

                // With ASOP disabled, only the overstay check on PARKED reservations remains.
                if (!SkyConfig.ASOP_ENABLED.get()) {
                    if (r.state == ResState.PARKED) Impound.checkOverstay(level, data, r);
                    return;
                }

                if (r.storeWhenEmpty) { Asop.store(level, data, r, false, ""); return; }

                // An uncollected READY ship is stored once its deadline passes. Until then it is
                // left alone.
                if (r.state == ResState.READY) {
                    if (now > r.deadline) {
                        notify(level, r, null, Txt.atc("pickup_expired", r.shipName));
                        Asop.store(level, data, r, false, "");
                    }
                    return;
                }

                // The setting is in seconds, so it is multiplied by 20 ticks. For example, 60
                // seconds needs r.empty >= 1200, which is 120 empty polls. Zero or less disables
                // auto store.
                int store = SkyConfig.AUTO_STORE_SECONDS.get();
                if (store > 0 && r.empty >= store * 20) { Asop.store(level, data, r, false, ""); return; }

                Impound.checkOverstay(level, data, r);
            }
            // The departure window is renewed on every poll while someone drives. Once it lapses
            // with no driver, the reservation returns to PARKED with its counters reset, so the
            // storage timers start over.
            case DEPARTING -> {
                if (ship == null) {
                    if (r.shipGone) release(level, data, r, null);
                    return;
                }
                if (!SableBridge.worldBox(ship).intersects(place.aabb())) {
                    departed(level, data, r, place, ship);
                    return;
                }
                watchDoorway(level, r, place, ship, now);
                // Extend the timeout while someone is driving.
                if (!SableBridge.drivers(level, ship).isEmpty()) {
                    r.deadline = now + SkyConfig.secs(SkyConfig.DEPART_TIMEOUT);
                } else if (now > r.deadline) {
                    r.empty = 0;
                    r.driven = 0;
                    setState(level, data, r, ResState.PARKED, now);
                    notify(level, r, ship, Txt.atc("departure_timeout", place.display()));
                }
            }
            default -> {}
        }
    }

    /**
     * Per-place doorway watch. Learns the open side once the doorway is clear
     * and tells occupants when it turns clear or is still opening.
     */
    private static void watchDoorway(ServerLevel level, Reservation r, PlaceInfo place, ServerSubLevel ship, long now) {
        // Runs only in the first half of each 20-tick window. With POLL at 10 that is the poll
        // where now % 20 == 0. The open side is learned once, when the doorway is first seen clear
        // and no side is known.
        if (!Doorway.watched(place) || now % 20 >= 10) return;
        boolean clear = Doorway.clear(level, place, r);
        if (clear && place.doorSide < 0) {
            place.doorSide = ZoneDetector.openSide(level, place);
            SkyportData.get(level).setDirty();
        }
        // r.doorway 2 marks that clear was already announced, so a doorway that stays clear is
        // silent. The opening message repeats on every run while the doorway is not clear.
        if (clear && r.doorway == 2) return;
        r.doorway = clear ? 2 : 1;
        MutableComponent msg = clear ? Txt.atc("door.clear", place.display())
                : Txt.err("door.opening", place.display());
        for (ServerPlayer p : SableBridge.occupants(level, ship)) p.displayClientMessage(msg, true);
    }

    /**
     * An exit is learned with weight 2 only when the ship left within 6 blocks of the zone and in
     * its height band. Entries learned in parked weigh 1. The reservation is then released.
     */
    private static void departed(ServerLevel level, SkyportData data, Reservation r, PlaceInfo place, ServerSubLevel ship) {
        // Learn the exit side when the ship left close to the place.
        AABB out = SableBridge.worldBox(ship);
        Vec3 c = out.getCenter();
        if (gap(out, place.aabb()) < 6 && c.y > place.min.getY() - 2 && c.y < place.max.getY() + 1) {
            place.learnExit(place.side(c), 2);
            data.setDirty();
        }
        notify(level, r, ship, Txt.atc("departed", place.display()));
        release(level, data, r, null);
    }

    /** Gap between two boxes (0 once they touch). */
    static double gap(AABB a, AABB z) {
        double dx = Math.max(0, Math.max(a.minX - z.maxX, z.minX - a.maxX));
        double dy = Math.max(0, Math.max(a.minY - z.maxY, z.minY - a.maxY));
        double dz = Math.max(0, Math.max(a.minZ - z.maxZ, z.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The box center lies over the zone in XZ, its bottom face is within the
     * tolerated height range, and at least 60% of its footprint overlaps the zone.
     */
    public static boolean inPlace(PlaceInfo place, AABB box) {
        // t lets the bottom sit up to t + 0.5 below the zone floor. Any bottom above the zone top
        // fails.
        double t = SkyConfig.ZONE_TOLERANCE.get();
        AABB z = place.aabb();
        boolean inside = box.getCenter().x >= z.minX && box.getCenter().x <= z.maxX
                && box.getCenter().z >= z.minZ && box.getCenter().z <= z.maxZ;
        if (!inside || box.minY < z.minY - t - 0.5 || box.minY > z.maxY) return false;
        double overlapX = Math.max(0, Math.min(box.maxX, z.maxX) - Math.max(box.minX, z.minX));
        double overlapZ = Math.max(0, Math.min(box.maxZ, z.maxZ) - Math.max(box.minZ, z.minZ));
        // The overlap share is taken over the box's own XZ area, and 1e-6 keeps a flat box from
        // dividing by zero. For example, a 4x4 footprint with a 4x3 overlap gives 12/16 = 0.75,
        // which passes.
        return overlapX * overlapZ / Math.max(1e-6, (box.maxX - box.minX) * (box.maxZ - box.minZ)) >= 0.6;
    }

    /** Same, falling back to sampling points of the plot in world space. Trains only get the box test. */
    public static boolean inPlace(PlaceInfo place, ServerSubLevel ship) {
        // The box test runs first. A rotated ship's world box can be much larger than its hull, so
        // it may fail the 60% share while the hull itself sits inside.
        AABB box = SableBridge.worldBox(ship);
        if (inPlace(place, box)) return true;
        if (Loco.isTrain(ship)) return false;
        double t = SkyConfig.ZONE_TOLERANCE.get();
        AABB z = place.aabb();
        // The same centre and height gates as the box test apply before any sampling.
        if (box.getCenter().x < z.minX || box.getCenter().x > z.maxX
                || box.getCenter().z < z.minZ || box.getCenter().z > z.maxZ
                || box.minY < z.minY - t - 0.5 || box.minY > z.maxY) return false;
        // Samples a 7x3x7 grid of cell centres over the plot bounds, which are inclusive, hence
        // the +1. Each point is taken to world space and tested against the zone in XZ. 147
        // samples times 0.6 is 88.2, so 89 must fall inside.
        var plot = ship.getPlot().getBoundingBox();
        int seen = 0, in = 0;
        for (int i = 0; i < 7; i++) for (int j = 0; j < 3; j++) for (int k = 0; k < 7; k++) {
            Vector3d w = ship.logicalPose().transformPosition(new Vector3d(
                    plot.minX() + (plot.maxX() - plot.minX() + 1) * (i + 0.5) / 7,
                    plot.minY() + (plot.maxY() - plot.minY() + 1) * (j + 0.5) / 3,
                    plot.minZ() + (plot.maxZ() - plot.minZ() + 1) * (k + 0.5) / 7));
            seen++;
            if (w.x >= z.minX && w.x <= z.maxX && w.z >= z.minZ && w.z <= z.maxZ) in++;
        }
        return in >= seen * 0.6;
    }

    // ------------------------------------------------------------------

    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /** The place a ship last left, avoided while its cooldown runs. */
    private static final Map<UUID, BlockPos> LEFT = new HashMap<>();
    /**
     * Last centre of each ship. It is the baseline for moved() and the previous position that
     * tickAutoApproach compares against.
     */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    /**
     * Resets the counters, credits the learned entry side, and resets the motion baseline so the
     * landing motion isn't counted by the first moved() after parking.
     */
    private static void parked(ServerLevel level, SkyportData data, Reservation r, ServerSubLevel ship, PlaceInfo place, long now) {
        r.still = 0;
        r.empty = 0;
        if (r.entry >= 0) {
            place.learnExit(r.entry, 1);
            r.entry = -1;
        }
        // Reset the motion baseline.
        LAST.put(ship.getUniqueId(), SableBridge.worldBox(ship).getCenter());
        r.parkedAtMillis = System.currentTimeMillis();
        setState(level, data, r, ResState.PARKED, now);
        // A guessed kind always gets the plain parked message. Otherwise air uses the door-aware
        // landed key and water uses docked.
        notify(level, r, ship, Txt.atc(
                r.kindGuessed ? "parked" : r.kind == VehicleKind.AIR ? doorKey("landed", place)
                : r.kind == VehicleKind.WATER ? "docked" : "parked", place.display()));
        if (SkyConfig.ASOP_ENABLED.get() && SkyConfig.AUTO_STORE_SECONDS.get() > 0) {
            notify(level, r, ship, Txt.atc("autostore_hint", SkyConfig.AUTO_STORE_SECONDS.get()));
        }
        // Guidance ends because the ship has arrived.
        clearGuidance(level, r, ship);
    }

    /**
     * One player is kept per driven ship, the first found in the level's player list, and only
     * unreserved ships are considered.
     */
    private static void tickAutoApproach(ServerLevel level, SkyportData data, long now) {
        Map<UUID, ServerPlayer> driven = new HashMap<>();
        for (ServerPlayer p : level.players()) {
            UUID id = SableBridge.vehicleIdOf(p);
            if (id != null) driven.putIfAbsent(id, p);
        }
        for (Map.Entry<UUID, ServerPlayer> e : driven.entrySet()) {
            UUID shipId = e.getKey();
            if (data.byShip(shipId) != null) continue;
            Long cd = COOLDOWN.get(shipId);
            // During a cooldown with a remembered last place, the ship may still auto-approach but
            // that place is avoided. A cooldown without a last place, as set by the too-many
            // branch, skips the ship entirely.
            BlockPos avoid = cd != null && cd > now ? LEFT.get(shipId) : null;
            if (cd != null && cd > now && avoid == null) continue;

            ServerSubLevel ship = SableBridge.find(level, shipId);
            // Ships faster than AUTO_SPEED are ignored, so only a slowed-down approach triggers an
            // assignment.
            if (ship == null || SableBridge.speed(ship) > SkyConfig.AUTO_SPEED.get()) continue;
            AABB box = SableBridge.worldBox(ship);
            Vec3 center = box.getCenter();
            // A previous position is needed to tell whether the ship is closing in.
            Vec3 prev = LAST.put(shipId, center);
            if (prev == null) continue;

            SiteInfo site = data.nearestSite(center.x, center.y, center.z);
            // Sites that disable auto approach or are strict never assign places this way.
            if (site == null || !site.autoApproach || site.strict) continue;

            // prevBox is the current box shifted back to the previous poll's centre, which is where
            // the ship was one poll ago.
            AABB prevBox = box.move(prev.subtract(center));
            int[] d = SableBridge.dims(ship);
            ServerPlayer p = e.getValue();
            PlaceInfo best = pickPlace(level, data, site, kindOf(level, ship), d[0], d[1], d[2],
                    p.getUUID(), shipId, box, site.autoRange(), avoid);
            if (best == null) continue;
            // Only once the ship touches the place or is closing in on it.
            double gap = gap(box, best.aabb());
            // A place is only taken when the ship touches it (gap <= 0.5) or the gap shrank by
            // more than 0.2 since the last poll. For example, a gap going from 5 to 4.5 proceeds,
            // while 5 to 4.9 is skipped.
            if (gap > 0.5 && gap > gap(prevBox, best.aabb()) - 0.2) continue;

            // Permission level 2 bypasses the per-player cap. Otherwise a capped player gets a
            // 600-tick cooldown with no remembered place, so the whole ship is skipped until it
            // lapses.
            if (!p.hasPermissions(2)
                    && data.activeReservations(p.getUUID()) >= SkyConfig.MAX_PER_PLAYER.get()) {
                // Cool down so the message isn't repeated every poll.
                COOLDOWN.put(shipId, now + 600);
                LEFT.remove(shipId);
                p.sendSystemMessage(Txt.err("too_many", SkyConfig.MAX_PER_PLAYER.get()));
                continue;
            }
            // The chosen place is passed as fixed, so requestLanding does not search again.
            requestLanding(level, ship, null, p, null, null, best);
        }
    }

    // ------------------------------------------------------------------
    // Pilot entry points

    public static void keyRequest(ServerPlayer player) {
        // Handles the request key: the player's current reservation is reported, requested, or
        // turned into a departure depending on its state.
        ServerLevel level = player.serverLevel();
        SkyportData data = SkyportData.get(level);
        ServerSubLevel ship = SableBridge.find(level, SableBridge.shipIdOf(player));
        // Ignore a ship the player is not aboard.
        if (ship != null && !SableBridge.occupants(level, ship).contains(player)) ship = null;

        if (ship == null) {
            // Not aboard: report the player's reservation, if any.
            Reservation r = Hud.reservationOf(data, player);
            if (r != null) info(level, data, r, player);
            else player.displayClientMessage(Txt.err("key.not_aboard"), true);
            return;
        }

        Reservation r = data.byShip(ship.getUniqueId());
        if (r == null) {
            requestLanding(level, ship, null, player, null, null, null);
            return;
        }

        PlaceInfo place = data.places.get(r.place);
        // Incoming reservations get status and guidance, standing ones request departure, and any
        // other state only reports status.
        if (r.state.incoming()) {
            info(level, data, r, player);
            if (place != null) Net.guidance(player, data, r, place);
        } else if (r.state.standing()) {
            requestDeparture(level, data, r, player);
        } else {
            info(level, data, r, player);
        }
    }

    /**
     * Crouching cancels an incoming reservation, switches the block's vehicle kind when there is
     * no reservation, and otherwise reports status. A plain use requests, reports or departs
     * according to the reservation's state.
     */
    public static void transponderUse(ServerLevel level, BlockPos pos, BlockState state,
            ServerPlayer player, boolean crouching) {
        SkyportData data = SkyportData.get(level);
        ServerSubLevel ship = SableBridge.shipAt(level, pos);
        if (ship == null) {
            player.sendSystemMessage(Txt.err("transponder.not_on_vehicle"));
            return;
        }
        Reservation r = data.byShip(ship.getUniqueId());
        VehicleKind kind = state.getValue(TransponderBlock.KIND);

        if (crouching) {
            if (r != null && r.state.incoming()) {
                PlaceInfo p = data.places.get(r.place);
                release(level, data, r, null);
                notify(level, r, ship, Txt.atc("cancelled", p == null ? "?" : p.display()));
            } else if (r == null) {
                // Toggle the transponder's vehicle kind.
                VehicleKind flipped = kind.other();
                // UPDATE_ALL both updates neighbours and sends the change to clients.
                level.setBlock(pos, state.setValue(TransponderBlock.KIND, flipped), Block.UPDATE_ALL);
                player.sendSystemMessage(Txt.atc("transponder.kind", Txt.t(flipped.key())));
            } else {
                info(level, data, r, player);
            }
            return;
        }

        if (r == null) {
            // The block's kind and position are passed, so the transponder's setting drives the
            // place search.
            requestLanding(level, ship, kind, player, null, pos, null);
        } else if (r.state.incoming()) {
            info(level, data, r, player); // tell, don't take over
            PlaceInfo place = data.places.get(r.place);
            if (place != null) Net.guidance(player, data, r, place);
        } else if (r.state.standing()) {
            requestDeparture(level, data, r, player);
        } else {
            info(level, data, r, player);
        }
    }

    /** Returns {@code null} when no place could be assigned; the reason goes to chat. */
    public static Reservation requestLanding(ServerLevel level, ServerSubLevel ship, VehicleKind kind,
            ServerPlayer player, BlockPos kiosk, BlockPos transponder, PlaceInfo fixed) {
        SkyportData data = SkyportData.get(level);

        Reservation existing = data.byShip(ship.getUniqueId());
        if (existing != null) {
            if (player != null) info(level, data, existing, player);
            return existing;
        }

        AABB box = SableBridge.worldBox(ship);
        // A kiosk request measures the site from the kiosk block rather than from the ship.
        Vec3 center = kiosk != null ? Vec3.atCenterOf(kiosk) : box.getCenter();
        SiteInfo site = data.nearestSite(center.x, center.y, center.z);
        if (site == null) {
            tell(level, ship, player, Txt.err("no_site"));
            return null;
        }

        UUID driver = player == null ? null : player.getUUID();
        // A null player, as from a kiosk with nobody aboard, and players with permission level 2
        // are not counted against the cap.
        if (player != null && !player.hasPermissions(2)) {
            int active = data.activeReservations(driver);
            int cap = SkyConfig.MAX_PER_PLAYER.get();
            if (active >= cap) {
                tell(level, ship, player, Txt.err("too_many", cap));
                return null;
            }
        }

        int[] d = SableBridge.dims(ship);
        // A train always gets its kind from kindOf, and so does a request that brought no kind.
        if (kind == null || Loco.isTrain(ship)) kind = kindOf(level, ship);
        // This call passes no approach box, so pickPlace prefers the smallest free place by
        // volume.
        PlaceInfo place = fixed != null ? fixed : pickPlace(level, data, site, kind, d[0], d[1], d[2], driver, ship.getUniqueId(), null, 0);
        if (place == null) {
            tell(level, ship, player, Txt.err("no_place", site.display(), Txt.t(kindKey(kind)),
                    SizeClass.of(d[0], d[1], d[2]).name(), d[0] + "x" + d[1] + "x" + d[2]));
            for (Component line : whyNoPlace(level, data, site, kind, d, driver, ship.getUniqueId())) tell(level, ship, player, line);
            return null;
        }

        long now = level.getGameTime();
        Reservation r = new Reservation();
        r.ship = ship.getUniqueId();
        r.shipName = SableBridge.name(ship);
        // A transponder supplies owner and crew. Without one, the requesting player becomes owner.
        // The borrowed notice only warns and does not refuse.
        TransponderBlockEntity tp = Registration.of(level, ship);
        if (tp != null) {
            r.owner = tp.owner;
            r.ownerName = tp.ownerName;
            r.crew.putAll(tp.crew);
            if (player != null && !tp.canFly(player)) {
                tell(level, ship, player, Txt.atc("transponder.borrowed", tp.ownerName));
            }
        } else if (player != null) {
            r.owner = player.getUUID();
            r.ownerName = player.getGameProfile().getName();
        }
        // Unknown kind falls back to the place type's usual kind.
        r.kind = kind != null ? kind : place.type.usual();
        r.kindGuessed = kind == null;
        r.place = place.pos;
        r.site = site.pos;
        r.kiosk = kiosk;
        r.transponder = transponder;
        r.sx = d[0];
        r.sy = d[1];
        r.sz = d[2];
        r.deadline = now + SkyConfig.secs(SkyConfig.RES_TIMEOUT);
        // The reservation enters byPlace before setState, so the place block and comparator update
        // in setState already see it.
        data.byPlace.put(r.place, r);
        setState(level, data, r, ResState.ASSIGNED, now);

        notify(level, r, ship, Txt.atc("assigned", place.display(), place.size().name(),
                site.display(), SkyConfig.RES_TIMEOUT.get()));
        // An extra message notes when the assigned place is the ship's usual one at this site.
        if (place == data.usualPlace(r.ship, site)) {
            notify(level, r, ship, Txt.atc("usual", place.display()));
        }
        for (ServerPlayer p : audience(level, r, ship)) Net.guidance(p, data, r, place);
        if (kiosk != null) EntryKioskBlock.pulse(level, kiosk, SkyConfig.KIOSK_PULSE.get());

        // A ship already close to the place skips straight to APPROACH.
        if (gap(box, place.aabb()) <= SkyConfig.APPROACH_DIST.get()) {
            setState(level, data, r, ResState.APPROACH, now);
            notify(level, r, ship, Txt.atc(doorKey("approach", place), place.display()));
        }
        return r;
    }

    /**
     * A place counts as having doors when any of door, door signal or hatch is set.
     */
    public static boolean hasDoors(PlaceInfo place) {
        return place != null && (place.door != null || place.doorSignal != null || place.hatch != null);
    }

    /**
     * For example, "approach" becomes "approach_nodoor" for a place without doors.
     */
    public static String doorKey(String key, PlaceInfo place) {
        return hasDoors(place) ? key : key + "_nodoor";
    }

    /**
     * Water places allow eight times the configured still speed, and never less than 0.6. For
     * example, a STILL_SPEED of 0.05 gives 0.4, which is raised to 0.6.
     */
    static double stillSpeed(PlaceInfo place) {
        return place.water() ? Math.max(0.6, SkyConfig.STILL_SPEED.get() * 8) : SkyConfig.STILL_SPEED.get();
    }

    /** Guesses the vehicle kind from water under the hull and the blocks it is built from. */
    public static VehicleKind detectKind(ServerLevel level, ServerSubLevel ship) {
        // Trains are RAIL, and water at 0.4 above the box bottom gives WATER. Otherwise every
        // block inside the plot bounds is classified by its registry id.
        if (ship == null) return null;
        if (Loco.isTrain(ship)) return VehicleKind.RAIL;
        AABB box = SableBridge.worldBox(ship);
        Vec3 center = box.getCenter();
        if (level.getFluidState(BlockPos.containing(center.x, box.minY + 0.4, center.z)).is(FluidTags.WATER)) return VehicleKind.WATER;

        BoundingBox3ic b = ship.getPlot().getBoundingBox();
        if (b == null) return null;
        int wings = 0;
        int wheels = 0;
        int floats = 0;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    BlockState state = level.getBlockState(cur.set(x, y, z));
                    if (state.isAir()) continue;
                    String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                    // Submarine blocks first, so their propellers and thrusters don't count as air parts.
                    if (id.startsWith("create_submarine:")
                            && (id.contains("floater") || id.contains("ballast")
                            || id.contains("submarine_propeller") || id.contains("water_thruster"))) {
                        floats++;
                        continue;
                    }
                    if (id.contains("wheel_mount") || id.endsWith("_tire") || id.contains(":tire")) {
                        wheels++;
                        continue;
                    }
                    if (id.contains("propeller") || id.contains("envelope") || id.contains("burner")
                            || id.contains("thruster") && !id.contains("water") || id.contains("wing")) {
                        wings++;
                    }
                }
            }
        }
        // Precedence: any float part means WATER, and wheels with no air parts mean GROUND. Any
        // air part, even alongside wheels, means AIR. Nothing recognised gives null.
        if (floats > 0) return VehicleKind.WATER;
        if (wheels > 0 && wings == 0) return VehicleKind.GROUND;
        if (wings > 0) return VehicleKind.AIR;
        return null;
    }

    /** The transponder's setting wins; otherwise water under the hull, else unknown. */
    public static VehicleKind kindOf(ServerLevel level, ServerSubLevel ship) {
        if (ship == null) return null;
        if (Loco.isTrain(ship)) return VehicleKind.RAIL;
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            for (BlockPos p : new ArrayList<>(holder.getChunk().getBlockEntitiesPos())) {
                if (!(level.getBlockEntity(p) instanceof TransponderBlockEntity)) continue;
                BlockState s = level.getBlockState(p);
                if (!(s.getBlock() instanceof TransponderBlock) || s.getValue(TransponderBlock.KIND) == VehicleKind.RAIL) continue;
                return s.getValue(TransponderBlock.KIND);
            }
        }
        // Water just above the bottom of the box, sampled at two depths.
        AABB box = SableBridge.worldBox(ship);
        Vec3 c = box.getCenter();
        for (double dy : new double[]{0.4, 1.2}) {
            if (level.getFluidState(BlockPos.containing(c.x, box.minY + dy, c.z)).is(FluidTags.WATER)) return VehicleKind.WATER;
        }
        return null;
    }

    /**
     * The old crew is replaced rather than merged. Without a transponder the reservation keeps its
     * current owner and crew.
     */
    static void refresh(ServerLevel level, Reservation r, ServerSubLevel ship) {
        // Re-read owner and crew from the transponder.
        TransponderBlockEntity tp = Registration.of(level, ship);
        if (tp == null) return;
        r.owner = tp.owner;
        r.ownerName = tp.ownerName;
        r.crew.clear();
        r.crew.putAll(tp.crew);
    }

    private static String kindKey(VehicleKind kind) {
        return kind == null ? "kind.any" : kind.key();
    }

    // ------------------------------------------------------------------

    public static void requestDeparture(ServerLevel level, SkyportData data, Reservation r, ServerPlayer player) {
        // Re-reads the transponder before checking that the player may fly. A standing reservation
        // is cleared to depart. One already departing reports the remaining time, as ticks divided
        // by 20 and never below 0.
        PlaceInfo place = data.places.get(r.place);
        if (place == null) return;
        ServerSubLevel ship = SableBridge.find(level, r.ship);
        refresh(level, r, ship);
        if (!Registration.canFly(player, r.owner, r.crew)) {
            player.sendSystemMessage(Txt.err("transponder.not_crew", r.ownerName));
            return;
        }
        long now = level.getGameTime();

        if (r.state.standing()) {
            clearDeparture(level, data, r, place, ship, now);
        } else if (r.state == ResState.DEPARTING) {
            player.sendSystemMessage(Txt.atc(doorKey("departure_cleared", place), place.display(),
                    Math.max(0L, (r.deadline - now) / 20)));
        } else {
            info(level, data, r, player);
        }
    }

    /**
     * Clearing storeWhenEmpty stops a pending store from firing once the ship leaves the departure
     * window and returns to PARKED.
     */
    private static void clearDeparture(ServerLevel level, SkyportData data, Reservation r,
            PlaceInfo place, ServerSubLevel ship, long now) {
        r.deadline = now + SkyConfig.secs(SkyConfig.DEPART_TIMEOUT);
        r.storeWhenEmpty = false;
        setState(level, data, r, ResState.DEPARTING, now);
        notify(level, r, ship, Txt.atc(doorKey("departure_cleared", place), place.display(),
                SkyConfig.DEPART_TIMEOUT.get()));
        clearGuidance(level, r, ship);
        if (r.kiosk != null) EntryKioskBlock.pulse(level, r.kiosk, SkyConfig.KIOSK_PULSE.get());
    }

    /**
     * A missing place or site shows as "?" rather than failing.
     */
    public static void info(ServerLevel level, SkyportData data, Reservation r, ServerPlayer player) {
        PlaceInfo place = data.places.get(r.place);
        SiteInfo site = r.site == null ? null : data.sites.get(r.site);
        player.sendSystemMessage(Txt.atc("info", r.shipName,
                place == null ? "?" : place.display(),
                site == null ? "?" : site.display(),
                Txt.t(r.state.key())));
    }

    // ------------------------------------------------------------------
    // Free places

    public static PlaceInfo pickPlace(ServerLevel level, SkyportData data, SiteInfo site,
            VehicleKind kind, int sx, int sy, int sz, UUID requester, UUID self, AABB approach, double maxMeters) {
        // Same as the full overload, with no place to avoid.
        return pickPlace(level, data, site, kind, sx, sy, sz, requester, self, approach, maxMeters, null);
    }

    /**
     * {@code approach} is the ship's box ({@code null} for a kiosk): the nearest usable place by gap wins,
     * otherwise the smallest one.
     */
    public static PlaceInfo pickPlace(ServerLevel level, SkyportData data, SiteInfo site,
            VehicleKind kind, int sx, int sy, int sz, UUID requester, UUID self, AABB approach,
            double maxMeters, BlockPos avoid) {
        // Skips avoided, zoneless, wrong-type, reserved and private places. With no kind known,
        // water and rail places are also skipped. The lowest score wins.
        PlaceInfo usual = data.usualPlace(self, site);
        PlaceInfo best = null;
        double bestScore = Double.MAX_VALUE;
        for (PlaceInfo p : data.placesOf(site)) {
            if (p.pos.equals(avoid) || !p.hasZone() || kind != null && !p.type.accepts(kind) || data.byPlace.containsKey(p.pos)
                    || !p.allows(requester)) continue;

            // Without a known kind, water and rail places are skipped.
            if (kind == null && (p.type == PlaceType.WATER || p.type == PlaceType.RAIL)) continue;
            if (!fits(level, p, kind, sx, sy, sz)) continue;

            double score;
            if (approach != null) {
                double gap = gap(approach, p.aabb());
                if (gap > maxMeters) continue;
                score = gap;
            } else {
                score = p.volume(); // a kiosk has no arrival to measure from
            }
            // Reserved places first, then the ship's usual one.
            if (p.reservedFor != null) score -= 1e12;
            else if (usual == p) score -= 1e11;
            // Occupancy queries the world, so it is tested only for a place that would otherwise
            // become the best.
            if (score >= bestScore || occupied(level, p, self)) continue;
            best = p;
            bestScore = score;
        }
        return best;
    }

    /** Rail places also need enough track for the vehicle's length. */
    public static boolean fits(ServerLevel level, PlaceInfo p, VehicleKind kind, int sx, int sy, int sz) {
        // Rail places also compare track length against the vehicle's Z size with 0.75 of slack.
        // For example, 9.3 blocks of track accept a length of 10.
        if (!p.fits(sx, sy, sz)) return false;
        return kind != VehicleKind.RAIL || Loco.track(level, p) + 0.75 >= sz;
    }

    /**
     * Tests each place in the same order as pickPlace's filters and reports only the first reason
     * for each. Places that pass every test are left out.
     */
    public static List<Component> whyNoPlace(ServerLevel level, SkyportData data, SiteInfo site,
            VehicleKind kind, int[] dims, UUID requester, UUID self) {
        List<Component> lines = new ArrayList<>();
        String req = dims[0] + "x" + dims[1] + "x" + dims[2];
        List<PlaceInfo> all = data.placesOf(site);
        if (all.isEmpty()) {
            lines.add(Txt.t("why.none", site.display()).withStyle(ChatFormatting.GRAY));
            return lines;
        }
        for (PlaceInfo p : all) {
            MutableComponent why;
            if (!p.hasZone()) why = Txt.t("why.no_zone", p.display());
            else if (kind != null && !p.type.accepts(kind)) why = Txt.t("why.type", p.display(), Txt.t(p.type.key()));
            else if (!p.allows(requester)) why = Txt.t("why.private", p.display(), p.reservedName);
            else if (data.byPlace.containsKey(p.pos)) {
                Reservation held = data.byPlace.get(p.pos);
                String name = held == null || held.shipName == null || held.shipName.isBlank() ? "?" : held.shipName;
                why = Txt.t("why.reserved", p.display(), name);
            }
            else if (!p.fits(dims[0], dims[1], dims[2])) {
                why = Txt.t("why.small", p.display(), p.sx() + "x" + p.sy() + "x" + p.sz(), req);
            }
            else if (!fits(level, p, kind, dims[0], dims[1], dims[2])) {
                why = Txt.t("why.track", p.display(), (int) Loco.track(level, p), dims[2]);
            }
            else if (occupied(level, p, self)) why = Txt.t("why.occupied", p.display());
            else continue; // usable after all
            lines.add(Component.literal(" - ").append(why).withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    public static boolean occupied(ServerLevel level, PlaceInfo place, UUID exceptShip) {
        // The zone is shrunk by 0.25 so ships that only touch its edges don't count. A null
        // exceptShip counts every ship.
        for (ServerSubLevel ship : SableBridge.intersecting(level, place.aabb().deflate(0.25))) {
            if (!ship.getUniqueId().equals(exceptShip)) return true;
        }
        return false;
    }

    public static boolean occupied(ServerLevel level, PlaceInfo place) {
        return occupied(level, place, null);
    }

    // ------------------------------------------------------------------
    // Save/load re-scan

    /** Picks the largest ship added in the place right after the reserved one went away. */
    private static ServerSubLevel reacquire(ServerLevel level, SkyportData data, Reservation r, PlaceInfo place) {
        ServerSubLevel best = null;
        long bestVolume = -1;
        for (ServerSubLevel ship : SableBridge.intersecting(level, place.aabb())) {
            if (data.byShip(ship.getUniqueId()) != null) continue;
            Long added = ADDED.get(ship.getUniqueId());
            if (added == null || added < r.goneAt - 2 || level.getGameTime() - added > 100) continue;
            // A transponder registered to someone else rules the ship out.
            TransponderBlockEntity tp = Registration.of(level, ship);
            if (tp != null && !tp.owner.equals(r.owner)) continue;
            int[] d = SableBridge.dims(ship);
            long volume = (long) d[0] * d[1] * d[2];
            if (volume > bestVolume) {
                bestVolume = volume;
                best = ship;
            }
        }
        if (best != null) {
            // The reservation is rewritten to the new ship id, so every later lookup follows the
            // reacquired ship.
            r.ship = best.getUniqueId();
            r.shipGone = false;
            data.setDirty();
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Entry kiosks

    /** Requests a landing for a ship that has stayed still in front of a kiosk long enough. */
    private static void tickKiosks(ServerLevel level, SkyportData data, long now) {
        // Iterates over a copy because kiosks whose block is gone are removed during the loop.
        // Unloaded kiosks are kept and skipped.
        for (BlockPos pos : new ArrayList<>(data.kiosks)) {
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof EntryKioskBlock)) {
                data.kiosks.remove(pos);
                data.setDirty();
                continue;
            }
            for (ServerSubLevel ship : SableBridge.intersecting(level, EntryKioskBlock.detectionBox(pos, state.getValue(EntryKioskBlock.FACING)))) {
                UUID id = ship.getUniqueId();
                if (data.byShip(id) != null) continue;
                if (SableBridge.speed(ship) > SkyConfig.STILL_SPEED.get()) { KIOSK_WAIT.remove(id); continue; }
                // Stillness adds up in steps of POLL. For example, with KIOSK_STILL_TICKS at 60, a
                // ship must be slow for six polls in a row before a request fires.
                int held = KIOSK_WAIT.merge(id, POLL, Integer::sum);
                if (held < SkyConfig.KIOSK_STILL_TICKS.get()) continue;
                Long cd = KIOSK_COOLDOWN.get(id);
                if (cd != null && cd > now) continue;
                KIOSK_WAIT.remove(id);
                KIOSK_COOLDOWN.put(id, now + 200);

                List<ServerPlayer> drivers = SableBridge.drivers(level, ship);
                List<ServerPlayer> occ = SableBridge.occupants(level, ship);
                // The pilot is the first driver, else the first occupant. A null pilot makes
                // requestLanding skip the cap and owner-from-player steps.
                ServerPlayer pilot = !drivers.isEmpty() ? drivers.get(0) : occ.isEmpty() ? null : occ.get(0);
                VehicleKind kind = kindOf(level, ship);
                // Kiosks serve ground vehicles unless the ship is known to be water or rail.
                requestLanding(level, ship, kind == VehicleKind.WATER || kind == VehicleKind.RAIL ? kind : VehicleKind.GROUND, pilot, pos, null, null);
            }
        }
        // The cooldown map is pruned of expired entries only once it grows past 256.
        if (KIOSK_COOLDOWN.size() > 256) KIOSK_COOLDOWN.values().removeIf(t -> t < now);
    }

    /** Tells the player how many ground places are free at the kiosk's site. */
    public static void kioskInfo(ServerLevel level, BlockPos kiosk, ServerPlayer player) {
        SkyportData data = SkyportData.get(level);
        SiteInfo site = data.nearestSite(kiosk.getX() + 0.5, kiosk.getY() + 0.5, kiosk.getZ() + 0.5);
        if (site == null) { player.sendSystemMessage(Txt.err("no_site")); return; }
        int free = 0;
        for (PlaceInfo p : data.placesOf(site)) {
            if (p.hasZone() && p.type.accepts(VehicleKind.GROUND) && !data.byPlace.containsKey(p.pos) && !occupied(level, p)) free++;
        }
        player.sendSystemMessage(Txt.atc("kiosk.info", site.display(), free));
    }

    // ------------------------------------------------------------------
    // Shared helpers

    public static void setState(ServerLevel level, SkyportData data, Reservation r, ResState state, long now) {
        // Also stamps r.since, which the drive-off check uses to wait 40 ticks after each
        // transition.
        r.state = state;
        r.since = now;
        data.setDirty();
        updatePlaceBlock(level, r.place, state.doorsOpen); // the UI follows every transition
    }

    /** Also feeds the comparator. */
    public static void updatePlaceBlock(ServerLevel level, BlockPos place, boolean open) {
        PlaceInfo info = SkyportData.get(level).places.get(place);
        if (info != null) ZoneDetector.checkDoor(level, info);
        if (info != null && info.door != null && level.isLoaded(info.door)) {
            HangarDoorBlock.update(level, info.door);
        }
        if (info != null && info.doorSignal != null && level.isLoaded(info.doorSignal)) {
            DoorSignalBlock.update(level, info.doorSignal);
        }

        if (!level.isLoaded(place)) return;
        BlockState state = level.getBlockState(place);
        if (!(state.getBlock() instanceof PlaceBlock)) return;
        if (state.getValue(PlaceBlock.OPEN) != open) {
            level.setBlock(place, state.setValue(PlaceBlock.OPEN, open), Block.UPDATE_ALL);
        }
        // Notify comparators.
        level.updateNeighbourForOutputSignal(place, state.getBlock());
    }

    /**
     * Gives 0 without a zone, 1 when free, and otherwise the current state's own comparator value.
     */
    public static int comparator(ServerLevel level, BlockPos place) {
        SkyportData data = SkyportData.get(level);
        PlaceInfo info = data.places.get(place);
        if (info == null || !info.hasZone()) return 0;
        Reservation r = data.byPlace.get(place);
        return r == null ? 1 : r.state.comparator;
    }

    /**
     * Frees the place and starts a 1200-tick cooldown, with the place remembered in LEFT, so auto
     * approach avoids re-assigning the same place right away. reason, when given, is a message key
     * filled with the place name.
     */
    public static void release(ServerLevel level, SkyportData data, Reservation r, String reason) {
        data.byPlace.remove(r.place);
        Clearing.forget(r.id);
        if (r.ship != null) {
            COOLDOWN.put(r.ship, level.getGameTime() + 1200);
            LEFT.put(r.ship, r.place);
        }
        STRICT_HINT.remove(r.id);
        data.setDirty();
        updatePlaceBlock(level, r.place, false);
        // The ship is looked up after the place block is updated, so guidance is cleared for
        // whoever is still aboard.
        ServerSubLevel ship = SableBridge.find(level, r.ship);
        clearGuidance(level, r, ship);
        if (reason != null) {
            PlaceInfo place = data.places.get(r.place);
            notify(level, r, ship, Txt.atc(reason, place == null ? r.place.toShortString() : place.display()));
        }
    }

    public static void placeRemoved(ServerLevel level, BlockPos place) {
        SkyportData data = SkyportData.get(level);
        PlaceInfo info = data.places.remove(place);
        // A virtual site goes with its place, and the sites are rebuilt.
        SiteInfo site = data.sites.get(place);
        if (site != null && site.virtual) {
            data.sites.remove(place);
            data.ensureSites(site.name.startsWith("Spatioport ") ? site.name.substring("Spatioport ".length()) : null);
        }
        Reservation r = data.byPlace.get(place);
        if (r != null) {
            notify(level, r, SableBridge.find(level, r.ship),
                    Txt.err("place_removed", info == null ? place.toShortString() : info.display()));
            release(level, data, r, null);
        }
        data.setDirty();
    }

    /** Every player aboard the ship plus the registered owner. */
    public static Set<ServerPlayer> audience(ServerLevel level, Reservation r, ServerSubLevel ship) {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        if (r.owner != null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(r.owner);
            if (owner != null) out.add(owner);
        }
        if (ship != null) out.addAll(SableBridge.occupants(level, ship));
        return out;
    }

    /**
     * Chat messages go to the owner and everyone aboard.
     */
    public static void notify(ServerLevel level, Reservation r, ServerSubLevel ship, Component msg) {
        for (ServerPlayer p : audience(level, r, ship)) p.sendSystemMessage(msg);
    }

    /**
     * Used before a reservation exists: the asker and everyone aboard get the message.
     */
    private static void tell(ServerLevel level, ServerSubLevel ship, ServerPlayer asker, Component msg) {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        if (asker != null) out.add(asker);
        out.addAll(SableBridge.occupants(level, ship));
        for (ServerPlayer p : out) p.sendSystemMessage(msg);
    }

    /**
     * Clears guidance for the owner and everyone aboard.
     */
    private static void clearGuidance(ServerLevel level, Reservation r, ServerSubLevel ship) {
        for (ServerPlayer p : audience(level, r, ship)) Net.clearGuidance(p);
    }
}

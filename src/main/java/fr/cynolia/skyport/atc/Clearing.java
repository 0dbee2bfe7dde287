/*
 * Keeps a landing place empty for an incoming delivery. Each tick call finds Sable vehicles and
 * players in the landing space at the place floor and at the lift floor, adds 10 ticks to each
 * one's count in a per-reservation map, and warns them. Once a count passes BLOCK_SECONDS, known
 * vehicles are towed through Impound and players are moved out with moveOut. The counters and
 * blocking set are static and shared by all reservations, so forget must be called when a
 * reservation ends to drop its entries.
 */
package fr.cynolia.skyport.atc;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.Loco;
import fr.cynolia.skyport.sable.SableBridge;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a landing place clear for an incoming ship : counts how long vehicles and players stand in
 * the way, warns them, and once the configured grace runs out tows vehicles to the impound or moves
 * players out.
 */
public final class Clearing {

    private Clearing() {}

    /** Per reservation, the ticks each blocker has spent on the place. */
    private static final Map<UUID, Map<UUID, Integer>> TIME = new HashMap<>();
    /** Vehicles currently counted as blocking a place. */
    private static final Set<UUID> BLOCKING = new HashSet<>();

    /**
     * True only for vehicles charged on the latest tick call of some reservation.
     */
    static boolean blocking(UUID id) {
        return BLOCKING.contains(id);
    }

    /**
     * Drops the reservation's counters and clears the blocking mark of every id counted under it.
     */
    static void forget(UUID reservation) {
        Map<UUID, Integer> was = TIME.remove(reservation);
        if (was != null) {
            BLOCKING.removeAll(was.keySet());
        }
    }

    /**
     * The landing space at the given altitude : the place's box grown by one block vertically for a
     * rail vehicle, the ship's footprint centred on the place for the other kinds.
     */
    private static AABB room(StoredShip ship, PlaceInfo place, double altitude) {
        // A rail vehicle uses the place box grown by one block above and below.
        if (ship.kind == VehicleKind.RAIL) {
            return place.aabb().inflate(0, 1, 0);
        }

        // Other kinds use the hull footprint centred on the place, turned for that place.
        double cx = (place.aabb().minX + place.aabb().maxX) / 2.0;
        double cz = (place.aabb().minZ + place.aabb().maxZ) / 2.0;
        return ShipVault.footprint(ship.bounds, cx, altitude, cz, (ship.turnFor(place) & 1) == 1);
    }

    /** @return true while a vehicle or a player still occupies the landing space */
    static boolean tick(ServerLevel level, SkyportData data, Reservation res, PlaceInfo place, StoredShip ship, long time) {
        // Config seconds times 20; a limit of zero or less leaves only warnings, with no
        // countdown, tow or move.
        int limit = SkyConfig.BLOCK_SECONDS.get() * 20;
        Map<UUID, Integer> seen = TIME.computeIfAbsent(res.id, k -> new HashMap<>());
        // Last call's marks are cleared first so a vehicle that left stops counting as blocking,
        // while its counter stays and resumes if it comes back.
        BLOCKING.removeAll(seen.keySet());

        // Checked at the place's floor and at the lift floor
        AABB floor = room(ship, place, place.min.getY());
        // The second box is placed at the altitude from Lift.liftFloorOr.
        AABB liftRoom = room(ship, place, Lift.liftFloorOr(place));
        boolean occupied = false;
        String who = null;
        int soonest = Integer.MAX_VALUE;

        // Each box is shrunk by 0.1 so vehicles merely touching its faces are ignored; the set
        // keeps a vehicle found in both boxes to one pass.
        Set<ServerSubLevel> offenders = new HashSet<>(SableBridge.intersecting(level, floor.deflate(0.1)));
        offenders.addAll(SableBridge.intersecting(level, liftRoom.deflate(0.1)));
        Set<UUID> riding = new HashSet<>();
        // Riders are gathered before the skip below, so players aboard a self-moving vehicle are
        // not charged as players either.
        for (ServerSubLevel occupant : offenders) {
            UUID id = occupant.getUniqueId();
            occupied = true;
            for (ServerPlayer rider : SableBridge.occupants(level, occupant)) {
                riding.add(rider.getUUID());
            }
            // Such a vehicle still marks the place occupied but gets no count, warning or tow.
            if (Lift.busy(id) || Loco.scheduled(occupant)) {
                continue; // moving on its own, not counted
            }
            for (ServerPlayer rider : SableBridge.drivers(level, occupant)) {
                data.driven(id, rider.getUUID(), rider.getGameProfile().getName());
            }

            // Counts start at 10 and grow by 10 per call: with limit 600 the 60th call reaches it.
            int charged = seen.merge(id, Atc.POLL, Integer::sum);
            BLOCKING.add(id);
            who = SableBridge.name(occupant);
            // Countdown and towing need a positive limit, impounding enabled and a vehicle Impound
            // recognises; otherwise only the plain warning is sent.
            boolean moving = limit > 0 && SkyConfig.IMPOUND_ENABLED.get() && Impound.known(level, data, occupant);

            if (moving) {
                soonest = Math.min(soonest, limit - charged);
                // Counts are multiples of 10, so charged % 40 < 10 means a multiple of 40: past a
                // limit of 600, tows are tried at 640, 680 and so on; a successful tow skips the
                // warning.
                if (charged >= limit && charged % 40 < 10 && Impound.tow(level, data, place, occupant, "blocking")) {
                    continue;
                }
            }
            // Warnings go out only on calls where time % 20 is below 10.
            if (time % 20 < 10) {
                for (ServerPlayer audience : Impound.warnAudience(level, occupant)) {
                    warn(audience, ship, place,
                            moving ? Txt.t("clear.impound", secs(limit - charged)) : null, "clear.move_vehicle");
                }
            }
        }
        // Players standing in the space, other than those riding a counted vehicle
        AABB reach = liftRoom.inflate(0.4);
        AABB ground = floor.inflate(0.4);
        // Players are tested against both floor boxes grown by 0.4; the list is copied because
        // moveOut teleports players during the loop.
        for (ServerPlayer person : List.copyOf(level.players())) {
            if (person.isSpectator() || riding.contains(person.getUUID())
                    || !reach.intersects(person.getBoundingBox()) && !ground.intersects(person.getBoundingBox())) {
                continue;
            }
            occupied = true;
            // Players share the reservation's counter map but are never added to the blocking set.
            int charged = seen.merge(person.getUUID(), Atc.POLL, Integer::sum);
            who = person.getGameProfile().getName();
            if (limit > 0) {
                soonest = Math.min(soonest, limit - charged);
                // Past the limit a player is moved on any call where moveOut finds a spot,
                // whatever the impound setting.
                if (charged >= limit && moveOut(level, place, person)) {
                    person.sendSystemMessage(Txt.err("clear.moved", ship.shipName, place.display()));
                    continue;
                }
            }
            if (time % 20 < 10) {
                warn(person, ship, place, limit > 0 ? Txt.t("clear.moved_in", secs(limit - charged)) : null, "clear.move_player");
            }
        }
        // Tells the waiting callers who holds the place up
        if (who != null && time % 40 < 10 && time >= res.deliverAt) {
            // Sent only once delivery time has passed and time % 40 is below 10; who is the last
            // blocker seen, and the countdown form is used when any counted blocker has one.
            MutableComponent line = soonest == Integer.MAX_VALUE
                    ? Txt.err("clear.wait", place.display(), who)
                    : Txt.err("clear.wait_left", place.display(), who, secs(soonest));
            for (ServerPlayer target : callers(level, res)) {
                // Goes to the action bar of waiting callers outside the space.
                if (!reach.intersects(target.getBoundingBox())) {
                    target.displayClientMessage(line, true);
                }
            }
        }

        // True even when every occupant was a self-moving vehicle that was not counted.
        return occupied;
    }

    /** The reservation's audience plus the player who called the ship, when online. */
    static Set<ServerPlayer> callers(ServerLevel level, Reservation res) {
        // A set, so a caller already in the audience is added once.
        Set<ServerPlayer> crowd = new HashSet<>(Atc.audience(level, res, null));
        ServerPlayer host = res.caller == null
                ? null : level.getServer().getPlayerList().getPlayer(res.caller);
        if (host != null) {
            crowd.add(host);
        }
        return crowd;
    }

    private static int secs(int ticks) {
        // Rounds up: 21 ticks give 2 seconds, 20 give 1, negative gives 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    /** Sends the blocking notice. {@code countdown} may be {@code null}. */
    private static void warn(ServerPlayer player, StoredShip ship, PlaceInfo place, Component countdown, String what) {
        List<Component> lines = new ArrayList<>();
        lines.add(Txt.t("clear.title"));
        lines.add(Txt.t("clear.why", ship.shipName, place.display()));
        if (countdown != null) {
            lines.add(countdown);
        }
        lines.add(Txt.t(what));
        Net.warn(player, lines, 2);
    }

    /** Moves a player just outside the landing space, to the nearest safe spot. */
    static boolean moveOut(ServerLevel level, PlaceInfo place, ServerPlayer person) {
        Vec3 from = person.position();
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;

        SkyportData data = SkyportData.get(level);
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // Searches 10 blocks past the place on every side, skipping the one-block ring around it.
        for (int x = place.min.getX() - 10; x <= place.max.getX() + 10; x++) {
            for (int z = place.min.getZ() - 10; z <= place.max.getZ() + 10; z++) {
                if (x >= place.min.getX() - 1 && x <= place.max.getX() + 1
                        && z >= place.min.getZ() - 1 && z <= place.max.getZ() + 1) {
                    continue; // too close to the place
                }

                // Squared horizontal distance to the column centre; columns no nearer than the
                // best spot so far are skipped, so the nearest valid column wins.
                double dist = (x + 0.5 - from.x) * (x + 0.5 - from.x) + (z + 0.5 - from.z) * (z + 0.5 - from.z);
                if (dist >= bestDist) {
                    continue;
                }

                // From two above the place floor down to four below, top first; an unloaded block
                // ends this column.
                for (int y = place.min.getY() + 2; y >= place.min.getY() - 4; y--) {
                    if (!level.isLoaded(scan.set(x, y, z))) {
                        break;
                    }

                    // Needs room for feet and head, no fluid at the feet, and a floor with a
                    // collision shape that is neither magma nor cactus.
                    if (ZoneDetector.passable(level, scan)
                            && ZoneDetector.passable(level, scan.above())
                            && level.getFluidState(scan).isEmpty()) {
                        BlockPos floor = scan.below();
                        BlockState ground = level.getBlockState(floor);
                        if (!ground.getCollisionShape(level, floor).isEmpty()
                                && !ground.is(Blocks.MAGMA_BLOCK) && !ground.is(Blocks.CACTUS)) {
                            Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);

                            // Not inside another occupied place or a vehicle
                            if (!busy(data, spot)
                                    && SableBridge.intersecting(level, new AABB(x, y, z, x + 1, y + 2, z + 1)).isEmpty()) {
                                best = spot;
                                bestDist = dist;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (best == null) {
            return false;
        }

        // Dismount before the teleport
        person.stopRiding();
        person.teleportTo(best.x, best.y, best.z);
        person.setDeltaMovement(Vec3.ZERO);
        person.fallDistance = 0;
        return true;
    }

    private static boolean busy(SkyportData data, Vec3 spot) {
        for (PlaceInfo other : data.places.values()) {
            // Counts as busy only inside a place with a zone that currently has a reservation.
            if (other.hasZone() && data.byPlace.containsKey(other.pos) && other.aabb().contains(spot)) {
                return true;
            }
        }
        return false;
    }
}

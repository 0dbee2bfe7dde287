/*
 * Measures and vets a lead sub-level's rail consist for dispatch, snapshots each car's persisted
 * train record, and later rebuilds and re-seats those cars on track found inside a place. cars()
 * supplies the consist list that dims(), scheduled(), refusal() and records() all work from.
 * records() tags each copied record with GarageOrder and GarageReversed, and rerail() reads those
 * back to order and orient the rebuilt cars. Track inside a place is found by line(), which tries
 * seed rails through along() and measures each with reach(). track() caches only the measured
 * length in a static map for 40 ticks, while trackFree() and rerail() always measure again.
 */
package fr.cynolia.skyport.sable;

import com.lycoris.loconautics.common.sable.SubLevelBlocks;
import com.lycoris.loconautics.common.strand.RemovedSubLevels;
import com.lycoris.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.lycoris.loconautics.content.hose.HoseStrand;
import com.lycoris.loconautics.content.hose.HoseStrandManager;
import com.lycoris.loconautics.content.knuckle.KnuckleBlockEntity;
import com.lycoris.loconautics.content.steelcable.SteelCableStrand;
import com.lycoris.loconautics.content.steelcable.SteelCableStrandManager;
import com.lycoris.loconautics.trainphysics.SableTrain;
import com.lycoris.loconautics.trainphysics.TrainConsist;
import com.lycoris.loconautics.trainphysics.TrainLength;
import com.lycoris.loconautics.trainphysics.portal.PortalTwins;
import com.lycoris.loconautics.trainphysics.rail.RailCarriage;
import com.lycoris.loconautics.trainphysics.rail.RailFollower;
import com.lycoris.loconautics.trainphysics.spawn.ConsistFacing;
import com.lycoris.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.lycoris.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.lycoris.loconautics.trainphysics.state.SableTrainPersistence;
import com.lycoris.loconautics.trainphysics.state.SableTrainRegistry;
import com.lycoris.loconautics.trainphysics.state.SableTrainStore;
import com.lycoris.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.Skyport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Loconautics-side implementation of the optional {@link Loco} bridge.
 */
final class LocoImpl {
    private LocoImpl() {}

    /**
     * True when the sub-level's id is known as a wheel body or a portal twin; cars() uses this to
     * drop such bodies from the consist it reports.
     */
    static boolean helper(dev.ryanhcode.sable.sublevel.SubLevel subLevel) {
        return GhostWheelBodies.isWheelBody(subLevel.getUniqueId()) || PortalTwins.isTwin(subLevel.getUniqueId());
    }

    /**
     * An id with no registered train gives false, as does a train marked trackless.
     */
    static boolean isTrain(java.util.UUID subLevel) {
        SableTrain train = SableTrainRegistry.bySubLevel(subLevel);
        return train != null && !train.isTrackless();
    }

    // -- Dispatch ----------------------------------------------------------------------------------------------------
    //
    // Reads are defensive (null when the level has no container yet).

    /** The live sub-level only if it is still in the container; removed or absent is null. */
    private static ServerSubLevel live(ServerLevel level, java.util.UUID child) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A null id is rejected before the container lookup, and the pattern match also turns away
        // any sub-level that is not a server sub-level.
        if (container == null || child == null || !(container.getSubLevel(child) instanceof ServerSubLevel live) || live.isRemoved()) {
            return null;
        }
        return live;
    }

    /**
     * The returned list is never empty: if no member id resolves to a live, non-helper sub-level,
     * the lead alone is returned.
     */
    static java.util.List<ServerSubLevel> cars(ServerSubLevel lead) {
        ServerLevel level = lead.getLevel();
        // Union of logical then physical membership; wheel bodies and portal twins are filtered out.
        java.util.LinkedHashSet<java.util.UUID> ids = new java.util.LinkedHashSet<>(
                TrainConsist.orderedChain(level, lead.getUniqueId()));
        // Seeding the LinkedHashSet with the ordered chain fixes the result's order; physically
        // connected ids not already present are appended after it, and duplicates keep their first
        // position.
        ids.addAll(TrainConsist.connectedSubLevels(level, lead.getUniqueId()));
        java.util.List<ServerSubLevel> real = new java.util.ArrayList<>();
        for (java.util.UUID child : ids) {
            ServerSubLevel live = live(level, child);
            if (live != null && !helper(live)) {
                real.add(live);
            }
        }
        return real.isEmpty() ? java.util.List.of(lead) : real;
    }

    /**
     * Returns width, height and length in that order, each rounded up to whole blocks after
     * subtracting 0.01, so float noise just above an integer does not add a block: 3.004 becomes
     * ceil(2.994) = 3, while 3.2 becomes ceil(3.19) = 4.
     */
    static int[] dims(ServerSubLevel lead) {
        ServerLevel level = lead.getLevel();
        java.util.UUID id = lead.getUniqueId();
        return new int[]{
                (int) Math.ceil(TrainLength.consistWidth(level, id) - 0.01),
                (int) Math.ceil(TrainLength.consistHeight(level, id) - 0.01),
                (int) Math.ceil(TrainLength.consistLength(level, id) - 0.01)
        };
    }

    static double speed(ServerSubLevel lead) {
        SableTrain train = SableTrainRegistry.bySubLevel(lead.getUniqueId());
        // -1.0 is the sentinel for a missing, derailed or physics-mode train; otherwise the
        // magnitude is multiplied by 20, so a speed() of -0.5 reports 10.0.
        return (train == null || train.isDerailed() || train.isPhysics()) ? -1.0 : Math.abs(train.speed()) * 20.0;
    }

    /**
     * True as soon as any car in the consist has a registered, schedule-driven train; cars with no
     * registered train are skipped.
     */
    static boolean scheduled(ServerSubLevel lead) {
        for (ServerSubLevel car : cars(lead)) {
            SableTrain train = SableTrainRegistry.bySubLevel(car.getUniqueId());
            if (train != null && train.isScheduleDriven()) return true;
        }
        return false;
    }

    /**
     * Gathers the current user of every analog controller on the given cars; being a set, a user
     * occupying two controllers appears once, and idle controllers add nothing.
     */
    static java.util.Set<java.util.UUID> drivers(java.util.List<ServerSubLevel> cars) {
        java.util.Set<java.util.UUID> out = new java.util.HashSet<>();
        for (ServerSubLevel car : cars)
            for (AnalogControllerBlockEntity controller
                    : SubLevelBlocks.findAll(car, AnalogControllerBlockEntity.class))
                if (controller.getCurrentUser() != null) out.add(controller.getCurrentUser());
        return out;
    }

    /**
     * Returns the key of the first reason dispatch is refused, or null when it may go ahead.
     * Checks run in a fixed order: steel cables, then screw links, unloaded connected cars,
     * neighbours not covered by a coupling or chain, and finally hoses.
     */
    static String refusal(ServerSubLevel lead) {
        ServerLevel level = lead.getLevel();
        java.util.List<ServerSubLevel> cars = cars(lead);
        // This set, built from the consist list, is the membership test used by every strand check
        // below.
        java.util.Set<java.util.UUID> inside = Loco.ids(cars);

        // A steel cable or screw-link strand touching any car of the consist blocks dispatch.
        SteelCableStrandManager cables = SteelCableStrandManager.get(level);
        // A manager that returns null for this level simply skips its check.
        if (cables != null) for (SteelCableStrand strand : cables.all())
            if (inside.contains(strand.subA) || inside.contains(strand.subB)) return "rail.cable";
        // Screw links report the same "rail.cable" key as steel cables.
        com.lycoris.loconautics.content.screwlink.ScrewLinkStrandManager screws = com.lycoris.loconautics.content.screwlink.ScrewLinkStrandManager.get(level);
        if (screws != null) for (com.lycoris.loconautics.content.screwlink.ScrewLinkStrand strand : screws.all())
            if (inside.contains(strand.subA) || inside.contains(strand.subB)) return "rail.cable";

        // Dispatch takes the whole consist or nothing: every connected car must be loaded.
        for (java.util.UUID child : TrainConsist.connectedSubLevels(level, lead.getUniqueId()))
            if (live(level, child) == null) return "rail.not_loaded";

        // Every neighbour of a car must be covered by a knuckle coupling or a chained sub-level.
        for (ServerSubLevel car : cars) {
            // Per car, collects every partner id accounted for by a connected knuckle or by the
            // sub-level connected chain.
            java.util.Set<java.util.UUID> connectedIds = new java.util.HashSet<>();
            for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(car, KnuckleBlockEntity.class)) {
                if (!knuckle.isConnected()) continue;
                java.util.UUID partnerId = knuckle.getPartnerSubLevelId();
                connectedIds.add(partnerId);
                // A coupled partner that is not live refuses at once, before the neighbour
                // coverage check runs.
                if (live(level, partnerId) == null) return "rail.not_loaded"; // coupled partner not loaded
            }
            for (dev.ryanhcode.sable.sublevel.SubLevel chained : dev.ryanhcode.sable.api.SubLevelHelper.getConnectedChain(car))
                connectedIds.add(chained.getUniqueId());
            // Any consist neighbour missing from the covered set refuses with "rail.cable".
            for (java.util.UUID partner : TrainConsist.neighbours(level, car.getUniqueId()))
                if (!connectedIds.contains(partner)) return "rail.cable";
        }

        // A hose whose nozzle or winch sits on the consist blocks dispatch.
        HoseStrandManager hoses = HoseStrandManager.get(level);
        // Only hoses with a nozzle sub-level are examined. The winch position is resolved to
        // whatever sub-level sits there, so a winch mounted on the consist also blocks dispatch.
        if (hoses != null) for (HoseStrand strand : hoses.all()) {
            if (strand.nozzleSubLevelId != null) {
                ServerSubLevel winchHost = fr.cynolia.skyport.sable.SableBridge.rawAt(level, strand.winchPos);
                if (inside.contains(strand.nozzleSubLevelId)
                        || (winchHost != null && inside.contains(winchHost.getUniqueId()))) return "rail.cable";
            }
        }
        // Null means none of the checks above found a reason to refuse.
        return null;
    }

    // -- Records -----------------------------------------------------------------------------------------------------

    /** The persisted records of every car, keyed by car sub-level id, tagged with the consist order and whether
     *  the car is reversed. */
    static java.util.Map<java.util.UUID, CompoundTag> records(ServerSubLevel lead) {
        // Cars without a registered train are left out, so index i, GarageOrder and reversed[i]
        // all refer to the same filtered list.
        java.util.Map<java.util.UUID, CompoundTag> out = new java.util.HashMap<>();
        ServerLevel level = lead.getLevel();
        java.util.List<SableTrain> cars = new java.util.ArrayList<>();
        for (ServerSubLevel car : cars(lead)) {
            SableTrain t = SableTrainRegistry.bySubLevel(car.getUniqueId());
            if (t != null) cars.add(t);
        }
        boolean[] reversed = ConsistFacing.reversed(level, cars, ConsistFacing.noseFirst(level, cars));
        for (int i = 0; i < cars.size(); i++) {
            SableTrain car = cars.get(i);
            // Persisting first makes the stored record reflect the car's current state before it
            // is copied.
            SableTrainPersistence.persist(car);
            CompoundTag rec = SableTrainStore.get(level.getServer()).records().get(car.id());
            // A car with no stored record still uses up its index, so GarageOrder values can have
            // gaps; rerail() only sorts by them, so gaps are harmless.
            if (rec == null) continue;
            // The tags are added to a copy, which leaves the store's own record unchanged.
            CompoundTag copy = rec.copy();
            copy.putInt("GarageOrder", i);
            copy.putBoolean("GarageReversed", reversed[i]);
            // The map key is the car's sub-level id, not the train id.
            out.put(car.car().subLevelId(), copy);
        }
        return out;
    }

    // -- Rerail ------------------------------------------------------------------------------------------------------

    /** A stretch of track through the place: a location on it, its up and facing, and how far the track reaches
     *  ahead of and behind that location inside the place. */
    private record Line(com.simibubi.create.content.trains.graph.TrackGraphLocation at,
                        Vec3 up, Vec3 look, double ahead, double behind) {
        /**
         * Total usable track inside the place, counting both directions from the location at.
         */
        double length() {
            return ahead + behind;
        }

        /**
         * Offsets are measured from the far end on the ahead side. With ahead 3 and behind 5,
         * fromFront(0) is 3 units ahead of at, fromFront(3) is at itself, and fromFront(4) is 1
         * unit behind it.
         */
        com.simibubi.create.content.trains.graph.TrackGraphLocation fromFront(double front) {
            return SableTrainSpawner.locationBack(at, up, look, front - ahead, true);
        }
    }

    /**
     * The game time when a length was measured, and that length.
     */
    private record Seen(long time, double length) {}

    /**
     * Shared by every level and place; keys include the dimension, and the map is bounded only by
     * being cleared once it exceeds 512 entries.
     */
    private static final java.util.Map<String, Seen> CACHE = new java.util.HashMap<>();

    static double track(ServerLevel level, fr.cynolia.skyport.data.PlaceInfo place) {
        // The key packs the dimension id with the place's pos, min and max, so a moved or resized
        // place gets a fresh entry.
        String key = level.dimension().location() + "/" + place.pos.asLong() + "/" + place.min.asLong() + "/" + place.max.asLong();
        long now = level.getGameTime();
        Seen cached = CACHE.get(key);
        // A hit requires the entry to be under 40 ticks old and not stamped later than now:
        // measured at tick 100, the entry serves ticks 100 to 139 and is re-measured at tick 140.
        if (cached != null && now >= cached.time && now - cached.time < 40) return cached.length;
        // The whole map is dropped at once rather than evicting single entries.
        if (CACHE.size() > 512) CACHE.clear();
        Line line = line(level, place);
        // A place with no usable track caches a length of 0.
        double length = line == null ? 0 : line.length();
        CACHE.put(key, new Seen(now, length));
        return length;
    }

    /**
     * Returns null when the location is null, when no travelling point can be made from it, or
     * when that point has no edge.
     */
    private static Vec3 point(com.simibubi.create.content.trains.graph.TrackGraphLocation loc) {
        com.simibubi.create.content.trains.entity.TravellingPoint point = loc == null ? null : RailFollower.pointAt(loc);
        return point == null || point.edge == null ? null : point.getPosition(loc.graph);
    }

    private static Line line(ServerLevel level, fr.cynolia.skyport.data.PlaceInfo place) {
        java.util.List<BlockPos> rail = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Only the bottom four layers of the place are scanned (min Y up to min Y + 3, capped at
        // max Y), and unloaded positions are skipped.
        for (int y = place.min.getY(); y <= Math.min(place.max.getY(), place.min.getY() + 3); y++)
            for (int x = place.min.getX(); x <= place.max.getX(); x++)
                for (int z = place.min.getZ(); z <= place.max.getZ(); z++)
                    if (level.isLoaded(cursor.set(x, y, z)) && level.getBlockState(cursor).getBlock() instanceof com.simibubi.create.content.trains.track.ITrackBlock)
                        rail.add(cursor.immutable());
        if (rail.isEmpty()) return null;

        Vec3 center = place.aabb().getCenter();
        // Rails are sorted by horizontal distance from the place centre; using each rail's own
        // centre height takes the vertical offset out of the comparison, so the nearest rails are
        // tried first.
        rail.sort(java.util.Comparator.comparingDouble(p -> p.distToCenterSqr(center.x, p.getY() + 0.5, center.z)));
        Line best = null;
        // Samples roughly 24 seeds: 100 rails gives step 4 (indices 0, 4 … 96), while fewer than
        // 48 rails gives step 1 and tries every rail.
        int step = Math.max(1, rail.size() / 24);
        for (int i = 0; i < rail.size(); i += step) {
            Line line = along(level, place, rail.get(i));
            // A later candidate must beat the best by more than 0.5 to replace it, so near-ties
            // keep the seed closer to the centre.
            if (line != null && (best == null || line.length() > best.length() + 0.5)) best = line;
        }
        return best;
    }

    private static Line along(ServerLevel level, fr.cynolia.skyport.data.PlaceInfo place, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof com.simibubi.create.content.trains.track.ITrackBlock track)) return null;
        // The place's longer horizontal side is used as the axis hint; when sx equals sz, Z is
        // chosen.
        Vec3 seed = place.sx() > place.sz() ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
        net.createmod.catnip.data.Pair<Vec3, net.minecraft.core.Direction.AxisDirection> axis = track.getNearestTrackAxis(level, pos, state, seed);
        com.simibubi.create.content.trains.graph.TrackGraphLocation at = com.simibubi.create.content.trains.graph.TrackGraphHelper.getGraphLocationAt(
                level, pos, axis.getSecond(), axis.getFirst());
        // A track block with no graph location gives no line.
        if (at == null || at.graph == null) return null;

        Vec3 flat = new Vec3(axis.getFirst().x, 0, axis.getFirst().z);
        // An axis with almost no horizontal part cannot define a facing, so it is rejected.
        if (flat.lengthSqr() < 1.0E-6) return null;
        Vec3 look = flat.normalize();
        Vec3 center = place.aabb().getCenter();
        // Sign the facing toward the door (or the door signal), falling back to the place's long axis.
        Vec3 anchor = place.door != null ? Vec3.atCenterOf(place.door).subtract(center) : place.doorSignal != null ? Vec3.atCenterOf(place.doorSignal).subtract(center) : seed;
        // A negative horizontal dot product means look points away from the anchor, so it is
        // flipped. For example, with the door east of the centre and look pointing west, the
        // facing becomes east.
        if (anchor.x * look.x + anchor.z * look.z < 0) look = look.reverse();
        Vec3 up = track.getUpNormal(level, pos, state);

        // The walk is bounded by the place's area.
        AABB slab = place.aabb().inflate(0.01, 1.0, 0.01);
        // The ahead reach walks the negative side and the behind reach walks the positive side,
        // which matches how fromFront() measures offsets.
        return new Line(at, up, look, reach(at, up, look, -1, slab), reach(at, up, look, 1, slab));
    }

    /**
     * Walks in half-unit steps, probing the next step each time, and returns the distance of the
     * last probe that stayed on track inside the slab. If probes at 0.5, 1.0 and 1.5 succeed and
     * 2.0 fails, it returns 1.5; if the first probe fails, it returns 0. The walk is capped at
     * 512.
     */
    private static double reach(com.simibubi.create.content.trains.graph.TrackGraphLocation at, Vec3 up, Vec3 look, int side, AABB slab) {
        double steps = 0;
        while (steps < 512) {
            Vec3 p = point(SableTrainSpawner.locationBack(at, up, look, side * (steps + 0.5), true));
            if (p == null || !slab.contains(p)) break;
            steps += 0.5;
        }
        return steps;
    }

    static boolean trackFree(ServerLevel level, fr.cynolia.skyport.data.PlaceInfo place, int height, int need) {
        Line line = line(level, place);
        // The whole consist must fit on the track.
        if (line == null || line.length() + 0.75 < need) return false;
        // Probe the central span the consist will occupy.
        double from = Math.max(0, (line.length() - need) / 2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (double x = from; x <= line.length() - from; x += 0.5) {
            Vec3 p = point(line.fromFront(x));
            if (p == null) return false;
            // A short column above the rail must hold no solid, non-track block.
            int support = (int) Math.floor(p.y - 0.01);
            // The column starts at the block just under the rail point and rises by the height
            // clamped to 1 to 4, so height 0 checks one block above it and height 6 checks four.
            for (int y = support; y <= support + Math.max(1, Math.min(height, 4)); y++) {
                net.minecraft.world.level.block.state.BlockState state = level.getBlockState(cursor.set((int) Math.floor(p.x), y, (int) Math.floor(p.z)));
                // A block blocks only if it is not air, not replaceable, not a track block, and
                // has a non-empty collision shape.
                if (!state.isAir() && !state.canBeReplaced()
                        && !(state.getBlock() instanceof com.simibubi.create.content.trains.track.ITrackBlock)
                        && !state.getCollisionShape(level, cursor).isEmpty()) return false;
            }
        }
        return true;
    }

    // -- Re-rail path ------------------------------------------------------------------------------------------------

    static boolean rerail(ServerLevel level, fr.cynolia.skyport.data.PlaceInfo place, java.util.List<ServerSubLevel> fleet,
                          java.util.List<CompoundTag> records) {
        // The line is measured again here; the length cached by track() is not used.
        Line line = line(level, place);
        if (line == null) return false;

        // Build and register every car first, in consist order; any failure rolls all of them back.
        java.util.List<SableTrain> trains = new java.util.ArrayList<>();
        java.util.List<Boolean> reversed = new java.util.ArrayList<>();
        Integer[] seq = new Integer[fleet.size()];
        for (int i = 0; i < seq.length; i++) seq[i] = i;
        // fleet and records must be parallel lists. seq sorts their indices by GarageOrder, so
        // orders [2, 0, 1] give seq [1, 2, 0].
        java.util.Arrays.sort(seq, java.util.Comparator.comparingInt(i -> records.get(i).getInt("GarageOrder")));
        // Every early return leaves this false, so the finally block rolls back whatever was
        // registered before the return.
        boolean committed = false;
        try {
            // Make sure the split observer is in place before any train is built.
            SubLevelSplitWatcher.ensureObserver(level);
            for (int i : seq) {
                SableTrain train = build(level, fleet.get(i), records.get(i), line);
                // Returning from inside the try still runs the finally block, which unregisters
                // the trains already built.
                if (train == null) return false;
                SableTrainRegistry.register(train);
                trains.add(train);
                reversed.add(records.get(i).getBoolean("GarageReversed"));
            }
            // The consist seats around the line centre.
            double span = TrainLength.consistLength(level, trains.get(0).car().subLevelId());
            // The lead is placed half the spare length in from the front; a consist longer than
            // the line starts at 0.
            com.simibubi.create.content.trains.graph.TrackGraphLocation lead = line.fromFront(Math.max(0, (line.length() - span) / 2));
            SableTrainSpawner.ChainSpots plan = lead == null ? null : SableTrainSpawner.planChain(trains, lead, line.up(), line.look());
            if (plan == null) return false;
            for (int i = 0; i < trains.size(); i++) {
                Vec3 drawn = plan.heads().get(i);
                // A reversed car is seated facing the other way.
                if (reversed.get(i)) drawn = drawn.reverse();
                if (!SableTrainSpawner.seatCarAt(level, trains.get(i), plan.spots().get(i), line.up(), drawn, false, true))
                    return false;
            }
            // Cleanup covers every sub-level in fleet, in its original order, and runs only after
            // all seats have succeeded.
            for (ServerSubLevel spawned : fleet) {
                // Drop the old knuckle couplings and clear the sub-level's removed mark.
                for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(spawned, KnuckleBlockEntity.class))
                    knuckle.releaseCoupling();
                alive(spawned.getUniqueId());
            }
            committed = true;
            return true;
        } finally {
            // A failure must not leave earlier trains registered + persisted for a half-built consist.
            if (!committed) for (SableTrain train : trains) {
                GhostWheelBodies.releaseAll(train);
                SableTrainRegistry.remove(train.id());
                SableTrainPersistence.unpersist(level.getServer(), train.id());
            }
        }
    }

    /** Build one train around a live sub-level from its record. Null if its carriage or bogeys can't be placed. */
    private static SableTrain build(ServerLevel level, ServerSubLevel car, CompoundTag record, Line line) {
        // The record nests the carriage data and the bogey list under "Car"; missing compounds
        // read as empty, which makes build() return null at the empty bogey check.
        CompoundTag own = record.getCompound("Car");
        CompoundTag carriage = own.getCompound("Carriage");
        // A record without Spacing uses 1.0.
        double spacing = carriage.contains("Spacing") ? carriage.getDouble("Spacing") : 1.0;

        // Mint a carriage at the line's location; the real seat is chosen per consist in rerail().
        RailCarriage anchor = RailCarriage.at(
                line.at(), line.up(), spacing, 0);
        if (anchor == null) return null;
        com.simibubi.create.content.trains.graph.DimensionPalette palette = new com.simibubi.create.content.trains.graph.DimensionPalette();
        // The carriage is written out so its stored forward axis can be replaced before restoring
        // it; the track position comes from the line, while the axis comes from the record or the
        // bogey block.
        CompoundTag anchorTag = anchor.writeNbt(palette);
        // The stored forward axis wins; otherwise derive it from the first bogey block.
        org.joml.Vector3d axis = carriage.contains("FwdX")
                ? new org.joml.Vector3d(carriage.getDouble("FwdX"), carriage.getDouble("FwdY"), carriage.getDouble("FwdZ"))
                : bogeyAxis(level, car, own);
        anchorTag.putDouble("FwdX", axis.x);
        anchorTag.putDouble("FwdY", axis.y);
        anchorTag.putDouble("FwdZ", axis.z);
        RailCarriage chassis = RailCarriage.restore(
                line.at().graph, anchorTag, palette);
        if (chassis == null) return null;

        java.util.List<SableTrain.Bogey> bogeys = new java.util.ArrayList<>();
        java.util.Map<BlockPos, net.minecraft.core.Direction> noses = new java.util.HashMap<>();
        // Type 10 is the NBT compound tag id, so only compound entries are read.
        for (net.minecraft.nbt.Tag tag : own.getList("Bogeys", 10)) {
            CompoundTag bogey = (CompoundTag) tag;
            BlockPos localPos = BlockPos.of(bogey.getLong("LocalPos"));
            // Each bogey starts on the line's location with spacing 1, just as the chassis does.
            RailCarriage seat = RailCarriage.at(
                    line.at(), line.up(), 1, 0);
            if (seat == null) return null;
            bogeys.add(new SableTrain.Bogey(localPos, seat));
            // Front is optional; a name that Direction.byName does not recognise yields null and
            // adds no override.
            net.minecraft.core.Direction nose = bogey.contains("Front") ? net.minecraft.core.Direction.byName(bogey.getString("Front")) : null;
            if (nose != null) noses.put(localPos, nose);
        }
        // A car without bogeys cannot be built, which makes rerail() fail and roll back.
        if (bogeys.isEmpty()) return null;
        SableTrain train = new SableTrain(
                record.getUUID("Id"), level, new SableTrain.Car(
                car.getUniqueId(), chassis, bogeys, vec(own, "LocalLead"), vec(own, "LocalTrail")), record.getBoolean("Physics"));
        train.restoreBogeyFrontOverrides(noses);
        // Owner, Accel and AxleSign are set only when present; MapColor, IconType and Name fall
        // back to the NBT defaults of 0 and the empty string.
        if (record.hasUUID("Owner")) train.setOwner(record.getUUID("Owner"));
        if (record.contains("Accel")) train.setAccel(record.getDouble("Accel"));
        if (record.contains("AxleSign")) train.setAxleSign(record.getDouble("AxleSign"));
        train.poseTweak().load(record);
        train.setMapColorIndex(record.getInt("MapColor"));
        train.setIconType(record.getString("IconType"));
        train.setName(record.getString("Name"));
        train.setResidency(SableTrain.Residency.EMBODIED);
        return train;
    }

    /** The forward axis from the first bogey block's axis property: Z if it lies along Z, otherwise X. */
    private static org.joml.Vector3d bogeyAxis(ServerLevel level, ServerSubLevel car, CompoundTag own) {
        net.minecraft.nbt.ListTag bogeys = own.getList("Bogeys", 10);
        if (!bogeys.isEmpty()) {
            // Looks up the world block at the plot's centre block offset by the first bogey's
            // local position.
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(car.getPlot().getCenterBlock()
                    .offset(BlockPos.of(bogeys.getCompound(0).getLong("LocalPos"))));
            if (state.hasProperty(com.simibubi.create.content.trains.bogey.AbstractBogeyBlock.AXIS)
                    && state.getValue(com.simibubi.create.content.trains.bogey.AbstractBogeyBlock.AXIS) == net.minecraft.core.Direction.Axis.Z)
                return new org.joml.Vector3d(0, 0, 1);
        }
        // An empty bogey list, a block without the axis property, or an X axis all give (1, 0, 0).
        return new org.joml.Vector3d(1, 0, 0);
    }

    private static org.joml.Vector3dc vec(CompoundTag car, String key) {
        // A missing key gives null, which is passed on as the car's lead or trail point.
        if (!car.contains(key)) return null;
        CompoundTag p = car.getCompound(key);
        return new org.joml.Vector3d(p.getDouble("x"), p.getDouble("y"), p.getDouble("z"));
    }

    /**
     * Looked up once and then reused by every later call to alive().
     */
    private static java.lang.reflect.Field removedField;

    /** Forget a sub-level id recorded in {@link RemovedSubLevels} by removing it from that class's private set.
     *  Best-effort: if the field can't be reached, a warning is logged instead. */
    private static void alive(java.util.UUID id) {
        // Ids not marked as removed return early, without any reflective access.
        if (!RemovedSubLevels.contains(id)) return;
        try {
            if (removedField == null) {
                removedField = RemovedSubLevels.class.getDeclaredField("REMOVED");
                removedField.setAccessible(true);
            }
            ((java.util.Set<?>) removedField.get(null)).remove(id);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failure is only logged; rerail() still goes on to commit and return true.
            Skyport.LOG.warn("Loconautics: steel cables on a delivered train may need a server restart ({})", e.toString());
        }
    }
}

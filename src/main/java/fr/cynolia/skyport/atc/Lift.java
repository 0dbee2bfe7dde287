/*
 * Moves vehicles up and down a hangar lift shaft and links each place to the lift and hatch that
 * serve it. ride() records a job per vehicle in a static map and triggers the hatch; tick(), which
 * must run every tick for each level, advances that level's jobs. Each job waits while the hatch
 * is shut, steps towards the target, marks arrival, then holds the vehicle until the hatch is
 * fully closed and runs its callback. usable() checks the shaft before a ride, and link(),
 * relink() and findHatch() fill the place's lift and hatch fields that every other method reads.
 */
package fr.cynolia.skyport.atc;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Hangar lift: moves a vehicle vertically between the lift floor and its place, a small step per
 * tick, updating the hatch for the ride and ending the ride once the hatch has closed again.
 */
public final class Lift {
    private Lift() {}

    /**
     * A ride in progress for one vehicle.
     */
    private static final class Job {
        /**
         * Only the place's position is kept, so tick() looks the PlaceInfo up again each tick and
         * drops the job if the place has been removed.
         */
        final BlockPos place;
        /**
         * World altitude the bottom of the vehicle is brought to.
         */
        final double targetBottom;
        final Runnable then;
        /**
         * Level where the ride started: a job only ticks in that dimension.
         */
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;
        /**
         * Target altitude reached: the vehicle is held there until the hatch has closed.
         */
        boolean arrived;
        /**
         * Ticks without finding the vehicle.
         */
        int missing;

        /**
         * dim is set by ride() right after construction; arrived and missing start at false and 0.
         */
        Job(BlockPos place, double targetBottom, Runnable then) {
            this.place = place;
            this.targetBottom = targetBottom;
            this.then = then;
        }
    }

    /**
     * Shared by every level and keyed by the vehicle's sub-level id, so a vehicle has at most one
     * job and a new ride replaces any earlier one; tick() filters jobs by dimension.
     */
    private static final java.util.Map<java.util.UUID, Job> JOBS = new java.util.HashMap<>();

    public static boolean busy(java.util.UUID s) {
        return s != null && JOBS.containsKey(s);
    }

    /**
     * Is a ride still moving towards this place?
     */
    public static boolean busyAt(BlockPos pos) {
        // Jobs that have arrived and are only waiting for the hatch to close are not counted.
        for (Job j : JOBS.values()) if (j.place.equals(pos) && !j.arrived) return true;
        return false;
    }

    // ─── usability ──────────────────────────────────────────────────────────────

    /**
     * True if the lift may move this vehicle: the lift block is loaded and in place, the shaft
     * between lift floor and place is tall enough for the vehicle, and no solid block other than
     * a hangar door stands in it under the vehicle's footprint.
     */
    public static boolean usable(ServerLevel level, PlaceInfo info, AABB box) {
        if (info.lift == null || !info.hasZone() || !level.isLoaded(info.lift)) return false;
        if (!(level.getBlockState(info.lift).getBlock() instanceof fr.cynolia.skyport.block.HangarLiftBlock)) return false;
        // The shaft runs from the block above the lift to the block under the place. With the lift
        // at y 60 and the place's min at y 70, it spans 61..69, nine blocks. A vehicle 9.1 tall
        // needs ceil(8.9) = 9, so it fits: the 0.2 tolerance lets a vehicle slightly taller than
        // whole blocks through.
        int top = info.min.getY() - 1;
        int bottom = info.lift.getY() + 1;
        if (bottom > top || (top - bottom + 1) < Math.ceil(box.getYsize() - 0.2)) return false;

        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // The 0.01 inset keeps a box edge that lies exactly on a block boundary from adding the
        // next column: minX 3.0 and maxX 5.0 give columns 3 and 4.
        for (int x = (int) Math.floor(box.minX + 0.01); x < Math.ceil(box.maxX - 0.01); x++)
            for (int z = (int) Math.floor(box.minZ + 0.01); z < Math.ceil(box.maxZ - 0.01); z++)
                for (int y = bottom; y <= top; y++) {
                    BlockState st = level.getBlockState(cur.set(x, y, z));
                    // Hangar doors are skipped because the hatch itself sits in the top layer of
                    // the shaft.
                    if (st.getBlock() instanceof fr.cynolia.skyport.block.HangarDoorBlock) continue;
                    // Blocks with an empty collision shape do not block the shaft.
                    if (!st.isAir() && !st.getCollisionShape(level, cur).isEmpty()) return false;
                }
        return true;
    }

    /**
     * Altitude of the shaft floor, just above the lift block.
     */
    public static double shaftFloor(PlaceInfo info) {
        // Requires info.lift to be non-null.
        return info.lift.getY() + 1;
    }

    /** Shaft floor if the place has a lift, otherwise the place's own floor (see {@link #shaftFloor}). */
    public static double liftFloorOr(PlaceInfo info) {
        return info.lift != null ? shaftFloor(info) : info.min.getY();
    }

    // ─── rides ────────────────────────────────────────────────────────────────

    /**
     * Starts moving the vehicle so that its bottom reaches {@code targetBottom}, and updates the hatch.
     *
     * @param then run once the vehicle has arrived and the hatch has closed again; not run if the
     *             vehicle is lost during the ride.
     */
    public static void ride(ServerLevel level, PlaceInfo info, ServerSubLevel sl,
                     double targetBottom, Runnable then) {
        Job job = new Job(info.pos, targetBottom, then);
        job.dim = level.dimension();
        // The direction is read by comparing the target with the vehicle's current bottom.
        fr.cynolia.skyport.Skyport.LOG.info("Lift: '{}' {} to y {} at {}",
                fr.cynolia.skyport.sable.SableBridge.name(sl),
                targetBottom > fr.cynolia.skyport.sable.SableBridge.worldBox(sl).minY ? "up" : "down",
                targetBottom, info.display());
        JOBS.put(sl.getUniqueId(), job);
        // Called after the job is stored, so the door update runs with the ride already
        // registered.
        hatch(level, info);
    }

    private static void hatch(ServerLevel level, PlaceInfo info) {
        if (info.hatch != null && level.isLoaded(info.hatch))
            fr.cynolia.skyport.block.HangarDoorBlock.update(level, info.hatch);
    }

    public static void tick(ServerLevel level) {
        if (JOBS.isEmpty()) return;
        SkyportData data = SkyportData.get(level);
        // Distance per tick, assuming 20 ticks per second: a speed of 2.0 gives 0.1 per tick.
        double step = SkyConfig.LIFT_SPEED.get() / 20.0;
        // Iterates over a copy of the entries, so removing jobs, or callbacks that start new
        // rides, do not disturb the loop.
        for (var it = new java.util.ArrayList<>(JOBS.entrySet()).iterator(); it.hasNext(); ) {
            var e = it.next();
            Job job = e.getValue();
            if (job.dim != level.dimension()) continue;
            ServerSubLevel sl = fr.cynolia.skyport.sable.SableBridge.find(level, e.getKey());
            PlaceInfo info = data.places.get(job.place);
            // While the place still exists, up to 99 ticks without the vehicle are tolerated. The
            // counter is not reset when the vehicle is found again, so it counts all such ticks in
            // the ride.
            if (sl == null && info != null && ++job.missing < 100) continue;
            // The job is dropped without running its callback; the hatch is refreshed when the
            // place still exists.
            if (sl == null || info == null) {
                JOBS.remove(e.getKey());
                if (info != null) hatch(level, info);
                fr.cynolia.skyport.Skyport.LOG.warn("Lift: vehicle {} lost during the ride", e.getKey());
                continue;
            }
            double bottom = fr.cynolia.skyport.sable.SableBridge.worldBox(sl).minY;
            double remaining = job.targetBottom - bottom; // >0: to rise | <0: to fall
            if (job.arrived) {
                // we are at the right altitude: we now wait for the hatches to close to release
                fr.cynolia.skyport.sable.SableBridge.moveUp(sl, Math.abs(remaining) > 0.01 ? remaining : 0);
                if (!hatchClosed(level, info)) continue;
                JOBS.remove(e.getKey());
                fr.cynolia.skyport.Skyport.LOG.info("Lift: hatch closed, ride over at {}", info.display());
                // A failing callback is logged and does not stop the other jobs this tick.
                try {
                    if (job.then != null) job.then.run();
                } catch (Exception ex) {
                    fr.cynolia.skyport.Skyport.LOG.error("Lift: end of ride failed", ex);
                }
                continue;
            }
            // hatch not open yet: hold the vehicle where it is
            if (info.hatch != null && level.isLoaded(info.hatch)
                    && level.getBlockState(info.hatch).getBlock() instanceof fr.cynolia.skyport.block.HangarDoorBlock
                    && !level.getBlockState(info.hatch).getValue(fr.cynolia.skyport.block.HangarDoorBlock.OPEN)) {
                fr.cynolia.skyport.sable.SableBridge.moveUp(sl, 0);
                continue;
            }
            // The last step is clamped to what is left, so the target is reached exactly. With
            // 0.35 left and a step of 0.1, the moves are 0.1, 0.1, 0.1 and 0.05, and the next tick
            // finds 0 left and marks arrival.
            if (Math.abs(remaining) <= 0.02) {
                // arrived: update the hatch, the ride ends once it has closed
                job.arrived = true;
                fr.cynolia.skyport.Skyport.LOG.info("Lift: arrived at {}", info.display());
                // The hatch is updated again on arrival so that it can close.
                hatch(level, info);
                continue;
            }
            fr.cynolia.skyport.sable.SableBridge.moveUp(sl, Math.signum(remaining) * Math.min(step, Math.abs(remaining)));
        }
    }

    private static boolean hatchClosed(ServerLevel level, PlaceInfo info) {
        // A missing, unloaded or replaced hatch counts as closed, so the ride still ends.
        if (info.hatch == null || !level.isLoaded(info.hatch)) return true;
        BlockState st = level.getBlockState(info.hatch);
        if (!(st.getBlock() instanceof fr.cynolia.skyport.block.HangarDoorBlock)) return true;
        // STAGE 0 is also required, so a door that is still animating does not end the ride.
        return !st.getValue(fr.cynolia.skyport.block.HangarDoorBlock.OPEN)
                && st.getValue(fr.cynolia.skyport.block.HangarDoorBlock.STAGE) == 0;
    }

    /** Records a lift and links it to the place it serves: the lowest place 2–64 blocks above it whose zone covers it. */
    public static PlaceInfo link(ServerLevel level, BlockPos pos) {
        SkyportData data = SkyportData.get(level);
        // The lift is recorded even when no place matches, so relink() can use it later.
        data.lifts.add(pos.immutable());
        data.setDirty();
        PlaceInfo best = null;
        for (PlaceInfo p : data.places.values()) {
            if (!p.hasZone()) continue;
            // The lift must lie inside the place's horizontal footprint.
            if (pos.getX() < p.min.getX() || pos.getX() > p.max.getX()
                    || pos.getZ() < p.min.getZ() || pos.getZ() > p.max.getZ()) continue;
            int gap = p.min.getY() - pos.getY();
            // A gap of 1 leaves no shaft at all; a gap of 2 leaves a single block between lift and
            // place.
            if (gap < 2 || gap > 64) continue;
            // Among the matching places, the lowest one wins.
            if (best == null || p.min.getY() < best.min.getY()) best = p;
        }
        if (best != null) {
            // Replaces any lift the place had before.
            best.lift = pos.immutable();
            best.hatch = findHatch(level, best);
            data.setDirty();
        }
        return best;
    }

    /** Re-derives the lift and hatch serving this place from the known lifts. */
    public static void relink(ServerLevel level, PlaceInfo p) {
        SkyportData data = SkyportData.get(level);
        // Cleared first, so a place that no lift matches is left unlinked.
        p.lift = null;
        p.hatch = null;
        if (!p.hasZone()) return;
        // The first matching lift in the set's iteration order is used, and lifts that are
        // unloaded or no longer lift blocks are skipped.
        for (BlockPos l : data.lifts) {
            if (!level.isLoaded(l) || !(level.getBlockState(l).getBlock() instanceof fr.cynolia.skyport.block.HangarLiftBlock)) continue;
            if (l.getX() < p.min.getX() || l.getX() > p.max.getX()
                    || l.getZ() < p.min.getZ() || l.getZ() > p.max.getZ()) continue;
            int gap = p.min.getY() - l.getY();
            if (gap >= 2 && gap <= 64) {
                p.lift = l;
                p.hatch = findHatch(level, p);
                return;
            }
        }
    }

    /**
     * The hangar door in the layer just under the place (min.y-1), closest to the lift.
     */
    static BlockPos findHatch(ServerLevel level, PlaceInfo p) {
        // Requires p.lift to be set before the call.
        int y = p.min.getY() - 1;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int x = p.min.getX(); x <= p.max.getX(); x++)
            for (int z = p.min.getZ(); z <= p.max.getZ(); z++) {
                if (!(level.getBlockState(cur.set(x, y, z)).getBlock()
                        instanceof fr.cynolia.skyport.block.HangarDoorBlock)) continue;
                // Squared horizontal distance to the lift. On a tie the door found first, with
                // lower x and then lower z, is kept.
                double d = (x - p.lift.getX()) * (x - p.lift.getX()) + (z - p.lift.getZ()) * (z - p.lift.getZ());
                if (d < bestD) {
                    bestD = d;
                    // A copy is taken because cur is reused for the whole scan.
                    best = cur.immutable();
                }
            }
        return best;
    }
}

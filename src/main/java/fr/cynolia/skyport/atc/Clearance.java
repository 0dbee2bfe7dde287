/*
 * Answers whether a stored ship placed at a position and quarter turn would run into world blocks.
 * The public check scans once letting low obstacles only add lift, then, if only such obstacles
 * were met, scans again with the ship raised by that lift. Each scan walks every block in a
 * slightly shrunk footprint box; for each collision box overlapping it, the hull's cell grid is
 * fetched once and the box is mapped into hull-local cells to see if the hull really occupies
 * them. Grids are kept in a shared map of the 16 most recently used ships.
 */
package fr.cynolia.skyport.atc;

import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.data.ShipFiles;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.sable.ShipBlocks;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Decides whether a block of the world sticks into a stored ship placed at a given spot. Only answers
 * the question, never moves a ship.
 *
 * <p>The ship's own blocks are read from the vault into a cell grid in hull-local space
 * ({@link BitSet}), then each obstacle's collision shape is tested against the cells it crosses, so
 * blocks that only fall inside the ship's bounding box but miss its hull do not count.
 */
public final class Clearance {

    /** Margin trimmed from the sides of the probe box and of the tested cell range. */
    private static final double SLACK = 0.08;
    /** Obstacles reaching no higher than this above the ship's base count as a step to climb. */
    private static final double LOW = 0.5;
    private static final double STEP = 0.06;

    private Clearance() {}

    /**
     * @param blocked the first obstructing block, or null when the ship fits
     * @param state   the block state found there
     * @param raise   how far the ship has to be lifted to climb over low obstacles
     */
    public record Result(BlockPos blocked, BlockState state, double raise) {
        /**
         * Depends only on blocked, so a clear result can still carry a non-zero raise.
         */
        public boolean clear() {
            return blocked == null;
        }
    }

    private static final int CACHE = 16;

    /** Least recently used cell grids are dropped first. */
    private static final Map<UUID, BitSet> CELLS =
            new LinkedHashMap<>(CACHE, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, BitSet> eldest) {
                    // The map is in access order, so after each put the least recently read grid
                    // is dropped once the map reaches 17 entries.
                    return size() > CACHE;
                }
            };

    /** The hull's solid cells as one bit per position. Null when nothing is there or the blocks cannot be read. */
    private static BitSet cells(ServerLevel level, StoredShip ship) {
        // Grids are keyed only by ship id; a cached grid is returned without reading the blocks
        // again.
        BitSet cached = CELLS.get(ship.id);
        if (cached != null) {
            return cached;
        }

        // Ships marked external read their parts from ShipFiles; the others use the parts held in
        // memory.
        List<ShipVault.Part> parts = ship.external ? ShipFiles.read(level, ship.id) : ship.parts;
        if (parts == null) {
            return null;
        }

        BitSet bits;
        try {
            bits = ShipBlocks.solid(ShipBlocks.read(parts, ship.bounds, level.getMinBuildHeight()),
                    ship.bounds);
        } catch (RuntimeException e) {
            Skyport.LOG.warn("Cannot read the blocks of '{}'", ship.shipName, e);
            return null;
        }

        // An empty grid is returned as null and not cached, so callers treat every overlapping
        // shape as hitting the hull and the blocks are read again next time.
        if (bits.isEmpty()) {
            return null;
        }

        CELLS.put(ship.id, bits);
        return bits;
    }

    /** Checks the ship placed at the given position and quarter turn. */
    public static Result check(ServerLevel level, StoredShip ship, double x, double y, double z, int turn) {
        // First pass: shapes topping out at most half a block above the base only add lift. A slab
        // ending at y + 0.5 gives raise 0.5; the second pass starts at y + 0.5 with rest just 0.01
        // above the new base, so nothing more is climbed, and its blocker is returned with the
        // first pass's raise.
        Result low = check(level, ship, x, y, z, turn, y + LOW);
        if (!low.clear() || low.raise <= 0) {
            return low;
        }

        // Low obstacles only: check again with the ship lifted over them
        Result lifted = check(level, ship, x, y + low.raise, z, turn, y + low.raise + 0.01);
        return new Result(lifted.blocked, lifted.state, low.raise);
    }

    /**
     * @param rest obstacles whose top is at or below this height only raise the ship instead of blocking it
     */
    private static Result check(ServerLevel level, StoredShip ship, double x, double y, double z, int turn, double rest) {
        // The last argument is true for turns 1 and 3.
        AABB board = ShipVault.footprint(ship.bounds, x, y, z, (turn & 1) == 1);
        // The probe is trimmed by SLACK at the sides and top and by 0.06 at the bottom, so shapes
        // that only graze the footprint's faces do not overlap it.
        AABB probe = new AABB(board.minX + SLACK, board.minY + STEP, board.minZ + SLACK,
                board.maxX - SLACK, board.maxY - SLACK, board.maxZ - SLACK);

        // Bounds hold inclusive min then max corners, so x from 0 to 4 is 5 cells.
        int sx = ship.bounds[3] - ship.bounds[0] + 1;
        int sy = ship.bounds[4] - ship.bounds[1] + 1;
        int sz = ship.bounds[5] - ship.bounds[2] + 1;

        // Read lazily, only once something overlaps the probe
        BitSet cells = null;
        // Separates not yet read from read and found null, so a missing grid is looked up once per
        // scan.
        boolean fetched = false;

        double raise = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Block range runs from the floor of the min to below the ceiling of the max: minX 10.08
        // and maxX 14.92 scan x 10 to 14.
        for (int gx = (int) Math.floor(probe.minX); gx < Math.ceil(probe.maxX); gx++) {
            for (int gy = (int) Math.floor(probe.minY); gy < Math.ceil(probe.maxY); gy++) {
                for (int gz = (int) Math.floor(probe.minZ); gz < Math.ceil(probe.maxZ); gz++) {
                    BlockState state = level.getBlockState(at.set(gx, gy, gz));
                    if (state.isAir() || state.canBeReplaced()) {
                        continue; // replaceable blocks do not obstruct
                    }

                    for (AABB box : state.getCollisionShape(level, at).toAabbs()) {
                        // Collision boxes are block-local and are moved into world space here.
                        AABB hit = box.move(gx, gy, gz);
                        if (!hit.intersects(probe)) {
                            continue;
                        }

                        if (!fetched) {
                            fetched = true;
                            cells = cells(level, ship);
                        }
                        // With no grid, every overlapping shape goes on to the height test.
                        if (cells != null && !touches(cells, hit.intersect(probe), x, y, z, turn, sx, sy, sz)) {
                            continue; // the hull has no cell where this shape lies
                        }

                        // A low shape raises the ship to its top: base 64 and slab top 64.5 give
                        // raise 0.5 when rest is 64.5.
                        if (hit.maxY <= rest) {
                            raise = Math.max(raise, hit.maxY - y);
                            continue;
                        }

                        // The first blocking shape, in x then y then z scan order, ends the scan
                        // with raise 0.
                        return new Result(at.immutable(), state, 0);
                    }
                }
            }
        }

        return new Result(null, null, raise);
    }

    /** True when the shape, taken into hull-local space, covers at least one solid cell of the hull. */
    private static boolean touches(BitSet cells, AABB shape,
            double x, double y, double z, int turn, int sx, int sy, int sz) {
        // Rotation from world space into hull space
        int turns = Math.floorMod(-turn, 4);
        // turns undoes the world turn; the axes become u = dx·mx + dz·mz and v = dz·mx − dx·mz, so
        // turns 0 keeps u = dx, v = dz and turns 1 gives u = dz, v = −dx.
        int mx = turns == 0 ? 1 : turns == 2 ? -1 : 0;
        int mz = turns == 1 ? 1 : turns == 3 ? -1 : 0;

        double dx0 = shape.minX - x;
        double dz0 = shape.minZ - z;
        double dx1 = shape.maxX - x;
        double dz1 = shape.maxZ - z;
        double u0 = dx0 * mx + dz0 * mz;
        double u1 = dx1 * mx + dz1 * mz;
        double v0 = dz0 * mx - dx0 * mz;
        double v1 = dz1 * mx - dx1 * mz;

        // Hull x and z are centred on the placement point, so adding half the size moves cell 0 to
        // the hull edge; with sx 5 a shape from u 0.5 to 1.5 maps to 3.08 and 3.92, both cell 3,
        // the slack keeping edge-touching cells out.
        int u0c = cell(Math.min(u0, u1) + sx / 2.0 + SLACK);
        int u1c = cell(Math.max(u0, u1) + sx / 2.0 - SLACK);
        int v0c = cell(Math.min(v0, v1) + sz / 2.0 + SLACK);
        int v1c = cell(Math.max(v0, v1) + sz / 2.0 - SLACK);

        // Height is measured from the base without centring; the 0.01 keeps a top at exactly y +
        // 1.0 in cell 0.
        int y0 = cell(shape.minY - y);
        int y1 = cell(shape.maxY - y - 0.01);

        // Ranges are clamped to the grid, so a shape wholly outside it gives empty loops and
        // false.
        for (int cy = Math.max(0, y0); cy <= Math.min(sy - 1, y1); cy++) {
            for (int cv = Math.max(0, v0c); cv <= Math.min(sz - 1, v1c); cv++) {
                for (int cu = Math.max(0, u0c); cu <= Math.min(sx - 1, u1c); cu++) {
                    // Bits are read in y-major, then z, then x order.
                    if (cells.get((cy * sz + cv) * sx + cu)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int cell(double hull) {
        // Floor rather than truncation sends −0.3 to cell −1, which clamping then excludes,
        // instead of to cell 0.
        return (int) Math.floor(hull);
    }
}

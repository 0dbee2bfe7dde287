/*
 * Works out the volume a place may use from the blocks around its position, then records that
 * volume on the place. detect tries three searches in turn: a bounded 3D flood fill of the
 * enclosed open space next to the block, then a flood over the surface of a nearby water basin,
 * then a horizontal flood over a slab of identical blocks. Each search yields a Result holding a
 * box, a hangar door, a door signal and a water level. apply and applyManual copy a Result, or two
 * given corners, into a PlaceInfo, then set door side, water and rail type before saving through
 * SkyportData. linkDoor and checkDoor later re-derive the door and its side for a place that
 * already has a zone.
 */
package fr.cynolia.skyport.atc;

import com.simibubi.create.content.trains.track.ITrackBlock;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.block.DoorSignalBlock;
import fr.cynolia.skyport.block.HangarDoorBlock;
import fr.cynolia.skyport.block.PlaceBlock;
import fr.cynolia.skyport.block.PlaceBlockEntity;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.sable.Loco;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ZoneDetector {
    /**
     * How many blocks beyond each face of a volume findSignal scans for a door signal block.
     */
    static final int SIGNAL_REACH = 3;

    private ZoneDetector() {}

    /**
     * Box corners are inclusive block positions. waterY is the first Y above the water surface, or
     * Integer.MIN_VALUE when no water level was measured.
     */
    public record Result(BlockPos min, BlockPos max, boolean enclosed, BlockPos door, int doorPanels,
                  BlockPos signal, int waterY) {
        /**
         * Used by the searches that measure no water, so waterY gets the Integer.MIN_VALUE
         * sentinel.
         */
        Result(BlockPos min, BlockPos max, boolean enclosed, BlockPos door, int panels, BlockPos signal) {
            this(min, max, enclosed, door, panels, signal, Integer.MIN_VALUE);
        }
        /**
         * Records are immutable, so this builds a copy that differs only in waterY.
         */
        Result withWater(int y) {
            return new Result(min, max, enclosed, door, doorPanels, signal, y);
        }
    }

    /** Porte de hangar en eau : jamais traitée comme de l'eau libre. */
    static boolean water(ServerLevel level, BlockPos pos) {
        // The door test comes first so that a waterlogged hangar door panel never counts as water,
        // which keeps doors out of the basin flood and the floor sampling.
        return !(level.getBlockState(pos).getBlock() instanceof HangarDoorBlock) &&
               level.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Traversable pour l'inondation : air ou collision vide. Les portes de hangar et les blocs
     * de place font mur.
     */
    static boolean passable(ServerLevel level, BlockPos pos) {
        // Hangar doors and place blocks always act as walls, so a flood stops at a door instead of
        // leaking out through it.
        BlockState bs = level.getBlockState(pos);
        if (bs.getBlock() instanceof HangarDoorBlock || bs.getBlock() instanceof PlaceBlock) return false;
        // Une voie ferrée est traversable, sauf sous une porte de hangar.
        if (bs.getBlock() instanceof ITrackBlock)
            return !(level.getBlockState(pos.above()).getBlock() instanceof HangarDoorBlock);
        // Water counts as passable here because its collision shape is empty, which is why an
        // enclosed space can contain a pool that waterLevel then measures.
        return bs.isAir() || bs.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Avec Loco chargé : une place sur voie devient RAIL ; une place RAIL qui ne l'est plus
     * passe en BOTH.
     */
    private static void railType(ServerLevel level, PlaceInfo info) {
        // Without Loco the type is left untouched, so WATER or BOTH set by the caller stay as they
        // are.
        if (!Loco.LOADED) return;
        // Runs after the water rules in apply and applyManual, so a place on track becomes RAIL
        // even when it also has water.
        if (Loco.railPlace(level, info))
            info.type = PlaceType.RAIL;
        else if (info.type == PlaceType.RAIL)
            info.type = PlaceType.BOTH;   // le train quitte le tracé
    }

    /**
     * Cherche d'abord une enceinte fermée autour du bloc, puis un bassin, puis un pad ouvert.
     */
    public static Result detect(ServerLevel level, BlockPos pos) {
        // All three searches get the same budget: the largest allowed extent along any axis.
        int budget = SkyConfig.MAX_ZONE.get();
        Direction[] order = {Direction.UP, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST, Direction.DOWN};
        // UP is tried first, so for a place block on a floor, the open space above it is flooded
        // before the sides and the space below.
        for (Direction d : order) {
            BlockPos n = pos.relative(d);
            if (!passable(level, n)) continue;
            // The first neighbour whose flood stays closed wins. A neighbour that escapes only
            // costs a failed flood before the next direction is tried.
            Result r = enclosed(level, n, budget);
            // Only an enclosed volume gets its water level measured here; dock sets its own level
            // and pad never has one.
            if (r != null) return waterLevel(level, r);
        }
        Result docked = dock(level, pos, budget);
        if (docked != null) return docked;
        return pad(level, pos, budget);
    }

    // ---- enceinte fermée ------------------------------------------------------------------------

    /**
     * Inondation bornée depuis {@code start} dans un cube de côté 2*budget+1 : null si elle
     * s'échappe, touche une zone non chargée ou dépasse le budget.
     */
    private static Result enclosed(ServerLevel level, BlockPos start, int budget) {
        // The flood is indexed inside a cube centred on start, with local coordinates 0..span-1 on
        // each axis packed into one int for the BitSet and the queue.
        int span = 2 * budget + 1;
        int ox = start.getX() - budget, oy = start.getY() - budget, oz = start.getZ() - budget;
        BitSet seen = new BitSet();
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        // Packed index of start itself: local coordinates (budget, budget, budget), because the
        // cube origin is start minus budget on every axis.
        int origin = budget + budget * span + budget * span * span;
        seen.set(origin);
        queue.enqueue(origin);
        int minX = start.getX(), minY = start.getY(), minZ = start.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        var cur = new BlockPos.MutableBlockPos();
        int bottom = level.getMinBuildHeight();
        int top = level.getMaxBuildHeight();
        while (!queue.isEmpty()) {
            int idx = queue.dequeueInt();
            // Unpacks x + y*span + z*span*span. For example, with budget 2 and span 5, index 62
            // gives lx 2, ly 2, lz 2, which is start.
            int lx = idx % span, ly = idx / span % span, lz = idx / (span * span);
            int x = lx + ox, y = ly + oy, z = lz + oz;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            // The box must stay strictly under budget along each axis, so it holds at most budget
            // blocks per side. With budget 32, an extent of 32 steps (33 blocks) aborts the whole
            // search.
            if (maxX - minX >= budget || maxY - minY >= budget || maxZ - minZ >= budget) return null;
            for (Direction d : Direction.values()) {
                int nx = lx + d.getStepX(), ny = ly + d.getStepY(), nz = lz + d.getStepZ();
                // Reaching the edge of the cube means the space is not closed within range, so the
                // search fails instead of clamping.
                if (nx < 0 || ny < 0 || nz < 0 || nx >= span || ny >= span || nz >= span) return null;
                int n = nx + ny * span + nz * span * span;
                if (seen.get(n)) continue;
                cur.set(nx + ox, ny + oy, nz + oz);
                // The flood fails on unloaded blocks and on the build limits, so a space open to
                // the void is never taken as closed.
                if (cur.getY() < bottom || cur.getY() >= top || !level.isLoaded(cur)) return null;
                // Only passable cells are queued. Walls are examined but never marked as seen, so
                // a wall can be checked again from another side.
                if (passable(level, cur)) {
                    seen.set(n);
                    queue.enqueue(n);
                }
            }
        }
        // At least two blocks along both X and Z are needed. The height is not checked here, so a
        // flat one-block-high gap can still pass.
        if (maxX - minX < 1 || maxZ - minZ < 1) return null;   // trop étroit pour une place
        BlockPos min = new BlockPos(minX, minY, minZ);
        BlockPos max = new BlockPos(maxX, maxY, maxZ);
        // The door and signal are searched around the final box, not along the flood path, so they
        // are found even if the open space is not box-shaped.
        BlockPos door = findDoor(level, min, max);
        return new Result(min, max, true, door, door == null ? 0 : doorSize(level, door),
                findSignal(level, min, max));
    }

    /**
     * Si au moins la moitié du plancher (échantillonné un bloc sur deux) est de l'eau, note la
     * hauteur de surface mesurée au centre.
     */
    private static Result waterLevel(ServerLevel level, Result r) {
        // Only the bottom layer of the box is sampled, on every second X and Z. A 5x5 floor gives
        // samples at offsets 0, 2 and 4, so 9 samples, and at least 5 must be water.
        int wet = 0, total = 0;
        var cur = new BlockPos.MutableBlockPos();
        for (int x = r.min().getX(); x <= r.max().getX(); x += 2)
            for (int z = r.min().getZ(); z <= r.max().getZ(); z += 2) {
                total++;
                if (water(level, cur.set(x, r.min().getY(), z))) wet++;
            }
        // The total == 0 guard only protects the ratio; with an inclusive box at least one sample
        // is always taken.
        if (total == 0 || wet * 2 < total) return r;
        // The surface is read in a single column at the centre of the box, scanning down from the
        // top, so that column decides the level even if the basin is uneven.
        int cx = (r.min().getX() + r.max().getX()) / 2;
        int cz = (r.min().getZ() + r.max().getZ()) / 2;
        for (int y = r.max().getY(); y >= r.min().getY(); y--)
            if (water(level, cur.set(cx, y, cz))) return r.withWater(y + 1);
        return r;
    }

    // ---- musoir : posé dans un bassin ----------------------------------------------------------

    /**
     * Flood-fill de la surface d'eau libre depuis l'eau voisine du bloc, puis descente jusqu'au
     * fond mesuré au centre (48 blocs au plus).
     */
    private static Result dock(ServerLevel level, BlockPos pos, int budget) {
        // Only the block above and the four sides, on the block's own layer and one layer up, can
        // start a dock; water below the block is not considered.
        BlockPos seed = null;
        for (BlockPos n : new BlockPos[]{pos.above(), pos.north(), pos.south(), pos.east(), pos.west(),
                pos.above().north(), pos.above().south(), pos.above().east(), pos.above().west()})
            if (water(level, n)) { seed = n; break; }
        if (seed == null) return null;
        var cur = new BlockPos.MutableBlockPos();
        int surface = seed.getY();
        // Climbs the seed's column to the top of the water, so a block set beside deep water still
        // starts the flood on the surface.
        while (surface < level.getMaxBuildHeight() - 1 && water(level, cur.set(seed.getX(), surface + 1, seed.getZ())))
            surface++;

        java.util.Set<Long> surf = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        BlockPos start = new BlockPos(seed.getX(), surface, seed.getZ());
        queue.add(start);
        surf.add(start.asLong());
        int minX = start.getX(), minZ = start.getZ(), maxX = minX, maxZ = minZ;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            minX = Math.min(minX, p.getX()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxZ = Math.max(maxZ, p.getZ());
            // Besides the budget on X and Z, the number of surface cells is capped at 65536 to
            // bound memory on wide open water.
            if (maxX - minX >= budget || maxZ - minZ >= budget || surf.size() > 65536) return null;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                // A neighbour joins only if it is water with no water above it, so the flood stays
                // on the surface layer and does not follow submerged water.
                if (!surf.contains(n.asLong()) && level.isLoaded(n) && water(level, n) && !water(level, n.above())) {
                    surf.add(n.asLong());
                    queue.add(n);
                }
            }
        }
        // A basin smaller than 3 by 3 returns null, so detect falls back to pad.
        if (maxX - minX + 1 < 3 || maxZ - minZ + 1 < 3) return null;   // trop petit : on tente un pad

        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        // If the middle of the bounding box is dry, for example in an L-shaped basin, the depth is
        // measured under the flood start instead.
        if (!water(level, cur.set(cx, surface, cz))) { cx = start.getX(); cz = start.getZ(); }
        int floor = surface;
        // Depth is counted down from the surface and capped at 48 blocks, so a very deep basin
        // gets a floor 48 blocks below the surface rather than its real bottom.
        while (floor > level.getMinBuildHeight() && surface - floor < 48 && water(level, cur.set(cx, floor - 1, cz)))
            floor--;

        // The air height above the surface equals the longer side, clamped between 6 and 32. For
        // example, a 10 by 20 basin reaches 20 blocks above the surface.
        int side = Math.min(Math.max(maxX - minX + 1, maxZ - minZ + 1), 32);
        side = Math.max(side, 6);
        BlockPos door = findDoor(level, new BlockPos(minX, floor, minZ), new BlockPos(maxX, surface + side, maxZ));
        // The box spans from the measured floor to the air height. It is not enclosed, and its
        // water level is one above the surface, matching waterLevel.
        return new Result(new BlockPos(minX, floor, minZ), new BlockPos(maxX, surface + side, maxZ),
                false, door, door == null ? 0 : doorSize(level, door), findSignal(level, new BlockPos(minX, floor, minZ),
                new BlockPos(maxX, surface + side, maxZ)), surface + 1);
    }

    // ---- pad ouvert : dalle posée au sol --------------------------------------------------------

    private static Result pad(ServerLevel level, BlockPos pos, int budget) {
        // Open space above the place block means it sits on the ground, so the slab is searched on
        // its own layer among its horizontal neighbours.
        if (passable(level, pos.above())) {   // bloc posé SUR un sol solide
            java.util.Map<Block, Integer> votes = new java.util.HashMap<>();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockState s = level.getBlockState(pos.relative(d));
                // A neighbour votes only if it is solid with open space above it, so walls and
                // roofs next to the block do not count as floor.
                if (!s.isAir() && !s.getCollisionShape(level, pos.relative(d)).isEmpty()
                        && passable(level, pos.relative(d).above()))
                    votes.merge(s.getBlock(), 1, Integer::sum);
            }
            var order = new java.util.ArrayList<>(votes.entrySet());
            // The most common floor block is tried first. Ties follow HashMap iteration order.
            order.sort(java.util.Map.Entry.<Block, Integer>comparingByValue().reversed());
            for (var e : order) {                         // du bloc voisin le plus fréquent au moins fréquent
                // The flood starts at the place block itself while matching only the voted block,
                // so the place block links floor on its sides even though it is not that block.
                Result r = slab(level, pos, e.getKey(), budget);
                if (r != null) return r;
            }
        }
        // Fallback when no voted block gave a pad: the slab is the block directly under the place
        // block.
        BlockPos below = pos.below();
        BlockState base = level.getBlockState(below);   // sinon, le bloc juste dessous
        // Air below ends the search, so a floating place block with no suitable neighbours gets no
        // zone at all.
        if (base.isAir()) return null;
        return slab(level, below, level.getBlockState(below).getBlock(), budget);
    }

    private static Result slab(ServerLevel level, BlockPos below, Block seed, int budget) {
        // Floods over the blocks of one type on a single layer, linked through their horizontal
        // faces, and keeps only their bounding rectangle.
        java.util.Set<Long> seen = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        queue.add(below);
        seen.add(below.asLong());
        int minX = below.getX(), minZ = below.getZ(), maxX = minX, maxZ = minZ;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            minX = Math.min(minX, p.getX()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxZ = Math.max(maxZ, p.getZ());
            // Same limit as enclosed: the rectangle must stay under budget blocks of extent on X
            // and Z.
            if (maxX - minX >= budget || maxZ - minZ >= budget) return null;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                // Unloaded blocks are skipped rather than failing the search, so a slab crossing
                // an unloaded edge is cut short there.
                if (!seen.contains(n.asLong()) && level.isLoaded(n)
                        && level.getBlockState(n).is(seed)) {
                    seen.add(n.asLong());
                    queue.add(n);
                }
            }
        }
        int w = maxX - minX + 1, l = maxZ - minZ + 1;
        if (w < 3 || l < 3) return null;   // pas un pad
        // The height equals the longer side clamped to 6..32. A 3 by 4 slab gives a 6-block-high
        // box; a 40-long one is cut to 32.
        int side = Math.min(Math.max(w, l), 32);
        side = Math.max(side, 6);   // hauteur entre 6 et 32 blocs
        // The box starts one block above the slab layer, so the slab itself lies outside the
        // volume.
        return new Result(new BlockPos(minX, below.getY() + 1, minZ),
                new BlockPos(maxX, below.getY() + side, maxZ), false, null, 0, null);
    }

    // ---- boîtier de porte -----------------------------------------------------------------------

    /** Boîtier à au plus 3 blocs autour du volume, hors du volume lui-même. */
    static BlockPos findSignal(ServerLevel level, BlockPos min, BlockPos max) {
        // Scans a shell SIGNAL_REACH blocks thick around the box, including edges and corners, and
        // returns the first signal block found in x, y, z order.
        int m = SIGNAL_REACH;
        var cur = new BlockPos.MutableBlockPos();
        for (int x = min.getX() - m; x <= max.getX() + m; x++)
            for (int y = min.getY() - m; y <= max.getY() + m; y++)
                for (int z = min.getZ() - m; z <= max.getZ() + m; z++) {
                    // A cell is inside only when all three coordinates fall within the box.
                    boolean inside = x >= min.getX() && x <= max.getX()
                            && y >= min.getY() && y <= max.getY()
                            && z >= min.getZ() && z <= max.getZ();
                    // Inside the box, jumping z to max.getZ() lets the loop increment resume just
                    // past the far face. For example, with z from 0 to 9, it skips straight to z =
                    // 10.
                    if (inside) { z = max.getZ(); continue; }   // évide le volume d'un coup
                    if (level.isLoaded(cur.set(x, y, z))
                            && level.getBlockState(cur).getBlock() instanceof DoorSignalBlock)
                        return cur.immutable();
                }
        return null;
    }

    /**
     * Relie un boîtier à la place qui l'a déjà, sinon à la place la plus proche dont le volume
     * élargi de 4 blocs le contient.
     */
    public static PlaceInfo linkSignal(ServerLevel level, BlockPos signal) {
        // Only places with a zone are candidates; the signal must fall within 4 blocks of their
        // box.
        SkyportData data = SkyportData.get(level);
        PlaceInfo best = null;
        double bestD = Double.MAX_VALUE;
        for (PlaceInfo p : data.places.values()) {
            if (!p.hasZone()) continue;
            // An existing link wins over distance. It is returned as soon as it is met, so no
            // other place can take this signal.
            if (signal.equals(p.doorSignal)) return p;   // déjà relié : rien à faire
            if (!p.aabb().inflate(4).contains(signal.getX() + 0.5, signal.getY() + 0.5, signal.getZ() + 0.5))
                continue;
            // Squared distance between centres picks the nearest place. On a tie, the first one
            // met in iteration keeps it.
            double d = p.aabb().getCenter().distanceToSqr(signal.getCenter());
            if (d < bestD) { bestD = d; best = p; }
        }
        // Only a new link changes saved data. When nothing matches, null is returned and nothing
        // is written.
        if (best != null) {
            best.doorSignal = signal.immutable();
            data.setDirty();
        }
        return best;
    }

    // ---- porte de hangar ------------------------------------------------------------------------

    /** Porte sur la couche d'un bloc qui entoure le volume. */
    static BlockPos findDoor(ServerLevel level, BlockPos min, BlockPos max) {
        // Checks only the one-block layer touching the box, including its edges and corners, and
        // returns the first door cell in x, y, z order.
        var cur = new BlockPos.MutableBlockPos();
        for (int x = min.getX() - 1; x <= max.getX() + 1; x++)
            for (int y = min.getY() - 1; y <= max.getY() + 1; y++)
                for (int z = min.getZ() - 1; z <= max.getZ() + 1; z++) {
                    boolean edge = x == min.getX() - 1 || x == max.getX() + 1
                            || y == min.getY() - 1 || y == max.getY() + 1
                            || z == min.getZ() - 1 || z == max.getZ() + 1;
                    // Cells inside the box are skipped one by one, so the scan still costs the
                    // whole inflated box.
                    if (!edge) continue;
                    if (level.getBlockState(cur.set(x, y, z)).getBlock() instanceof HangarDoorBlock)
                        return cur.immutable();
                }
        return null;
    }

    // ---- application ----------------------------------------------------------------------------

    /** Détecte la zone de la place, l'enregistre et en informe le joueur. */
    public static boolean apply(ServerLevel level, PlaceInfo info, ServerPlayer player) {
        SkyportData data = SkyportData.get(level);
        // Fails when data.byPlace already has an entry for this place position, before any
        // searching.
        if (data.byPlace.containsKey(info.pos)) {
            if (player != null) player.sendSystemMessage(Txt.err("place_busy"));
            return false;
        }

        Result r = detect(level, info.pos);
        if (r == null) {
            if (player != null)
                player.sendSystemMessage(Txt.err("zone.auto_none"));
            return false;
        }
        // The zone fields are overwritten before the door side and water are worked out, because
        // findSide reads min, max and door from info.
        info.min = r.min();
        info.max = r.max();
        info.enclosed = r.enclosed();
        info.door = r.door();
        // The exits are zeroed whenever the volume changes.
        Arrays.fill(info.exits, 0);

        findSide(level, info);
        // The old water state is read before waterY is replaced, so a place that was in water and
        // is no longer in water can step back from WATER to BOTH.
        boolean wasWater = info.water();
        info.waterY = r.waterY();
        if (info.water()) info.type = PlaceType.WATER;
        // une place qui était en eau et ne l'est plus passe en BOTH
        else if (wasWater && info.type == PlaceType.WATER) info.type = PlaceType.BOTH;

        railType(level, info);

        // A signal found near the new volume replaces the stored one. Otherwise the old link is
        // kept only while its block is still a DoorSignalBlock.
        if (r.signal() != null) info.doorSignal = r.signal();
        else if (info.doorSignal != null
                && !(level.getBlockState(info.doorSignal).getBlock() instanceof DoorSignalBlock))
            info.doorSignal = null;   // boîtier détruit

        Lift.relink(level, info);

        // Size text built from sx, sy and sz, such as 8x6x8.
        String dim = info.sx() + "x" + info.sy() + "x" + info.sz();
        data.ensureSites(player == null ? null : player.getGameProfile().getName());
        if (player != null) {
            // Only one zone message is sent. Water takes precedence over rail, and the others
            // report an enclosed space or an open pad.
            if (info.water())
                player.sendSystemMessage(Txt.atc("zone.auto_dock", dim, info.size().name(), info.waterY - info.min.getY()));
            else if (info.type == PlaceType.RAIL)
                player.sendSystemMessage(Txt.atc("zone.auto_rail", dim, info.size().name(), (int) Loco.track(level, info)));
            else
                player.sendSystemMessage(Txt.atc(
                        r.enclosed() ? "zone.auto" : "zone.auto_pad", dim, info.size().name()));
            // Door messages follow the same precedence: a door, then a signal alone, and an error
            // only for an enclosed space with neither.
            if (r.door() != null)
                player.sendSystemMessage(Txt.atc("zone.auto_door", r.doorPanels()));
            else if (info.doorSignal != null)
                player.sendSystemMessage(Txt.atc("zone.auto_signal"));
            else if (r.enclosed())
                player.sendSystemMessage(Txt.err("zone.auto_nodoor"));
            SiteInfo site = data.siteOf(info);
            if (site != null)
                player.sendSystemMessage(Txt.atc(site.virtual ? "site.auto" : "site.joined", site.display()));
            if (site != null && !data.terminalNear(site))
                player.sendSystemMessage(Txt.err("check.no_terminal"));
        }
        // Stored to the block entity and marked dirty even when no player is present.
        PlaceBlockEntity.store(level, info);
        data.setDirty();
        return true;
    }

    /**
     * Zone posée à la main : les deux coins désignés, tels quels.
     */
    public static boolean applyManual(ServerLevel level, PlaceInfo info, BlockPos a, BlockPos b, ServerPlayer player) {
        SkyportData data = SkyportData.get(level);
        if (data.byPlace.containsKey(info.pos)) {
            if (player != null) player.sendSystemMessage(Txt.err("place_busy"));
            return false;
        }

        // The two corners may be given in any order; they are sorted per axis into an inclusive
        // box.
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));

        int maxZone = SkyConfig.MAX_ZONE.get();
        // Limits are in blocks, counted inclusively per axis. For example, corners at x 0 and 31
        // make 32 blocks, which passes when MAX_ZONE is 32.
        if (max.getX() - min.getX() + 1 > maxZone || max.getY() - min.getY() + 1 > maxZone
                || max.getZ() - min.getZ() + 1 > maxZone) {
            if (player != null) player.sendSystemMessage(Txt.err("zone.too_big", maxZone));
            return false;
        }
        // The place block's centre must lie within 16 blocks of the box, measured on the full
        // block box.
        if (!new net.minecraft.world.phys.AABB(min.getX(), min.getY(), min.getZ(),
                max.getX() + 1, max.getY() + 1, max.getZ() + 1).inflate(16).contains(
                net.minecraft.world.phys.Vec3.atCenterOf(info.pos))) {
            if (player != null) player.sendSystemMessage(Txt.err("zone.too_far"));
            return false;
        }

        info.min = min;
        info.max = max;
        info.enclosed = false;   // une zone manuelle n'est jamais tenue pour fermée
        // A temporary Result carries the box so the same floor sampling as automatic detection
        // sets the water level.
        Result level0 = waterLevel(level, new Result(min, max, false, null, 0, null));
        boolean wasWater = info.water();
        info.waterY = level0.waterY();
        if (info.water()) info.type = PlaceType.WATER;
        else if (wasWater && info.type == PlaceType.WATER) info.type = PlaceType.BOTH;
        railType(level, info);
        // Unlike apply, this also looks for doors a few blocks away, and it keeps the old signal
        // when no new one is found.
        linkDoor(level, info);
        Arrays.fill(info.exits, 0);
        Lift.relink(level, info);
        data.ensureSites(player == null ? null : player.getGameProfile().getName());
        data.setDirty();

        if (player != null) {
            player.sendSystemMessage(Txt.atc("zone.edit_saved", info.display(),
                    info.sx() + "x" + info.sy() + "x" + info.sz(), info.size().name()));
            // Overlapping zones only cause a warning; the manual zone is saved anyway.
            for (PlaceInfo other : data.places.values())
                if (other != info && other.hasZone() && other.aabb().intersects(info.aabb()))
                    player.sendSystemMessage(Txt.err("zone.overlap", other.display()));
        }
        PlaceBlockEntity.store(level, info);
        return true;
    }

    /**
     * Relie une place à la porte qui borde son volume : collée, ou à quelques blocs sur un côté.
     * Relie aussi un boîtier proche s'il y en a un.
     */
    public static void linkDoor(ServerLevel level, PlaceInfo info) {
        if (!info.hasZone()) return;
        // An adjacent door wins. farDoor is asked only when none touches the box, and findSide
        // runs after the door is settled because it depends on it.
        info.door = findDoor(level, info.min, info.max);
        if (info.door == null) info.door = farDoor(level, info);
        findSide(level, info);
        BlockPos signal = findSignal(level, info.min, info.max);
        if (signal != null) info.doorSignal = signal;
    }

    /**
     * Porte à 2 à 4 blocs d'un côté horizontal du volume. Une porte déjà réclamée par une autre
     * place ne se vole pas.
     */
    private static BlockPos farDoor(ServerLevel level, PlaceInfo info) {
        var cur = new BlockPos.MutableBlockPos();
        // Offset 1 is the layer findDoor already covers, so the search begins at 2. Nearer offsets
        // are scanned before farther ones on every side.
        for (int off = 2; off <= 4; off++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                boolean ax = d.getAxis() == Direction.Axis.X;
                // fixed is the coordinate of the scanned layer outside the chosen face. It runs
                // along the face's own width and the box height, so corners are not included.
                int fixed = ax ? (d == Direction.EAST ? info.max.getX() + off : info.min.getX() - off)
                               : (d == Direction.SOUTH ? info.max.getZ() + off : info.min.getZ() - off);
                int from = ax ? info.min.getZ() : info.min.getX();
                int to = ax ? info.max.getZ() : info.max.getX();
                for (int a = from; a <= to; a++)
                    for (int y = info.min.getY(); y <= info.max.getY(); y++) {
                        cur.set(ax ? fixed : a, y, ax ? a : fixed);
                        if (!level.isLoaded(cur) || !(level.getBlockState(cur).getBlock() instanceof HangarDoorBlock))
                            continue;
                        BlockPos door = cur.immutable();
                        // A door counts as claimed if another place's stored door is any panel of
                        // the same group, not only the same block.
                        java.util.Set<BlockPos> group = new java.util.HashSet<>(HangarDoorBlock.group(level, door));
                        boolean claimed = false;
                        for (PlaceInfo p : SkyportData.get(level).places.values())
                            if (p != info && p.door != null && group.contains(p.door)) { claimed = true; break; }
                        if (!claimed) return door;
                    }
            }
        }
        return null;
    }

    /** Recherche une nouvelle porte si la porte reliée a disparu. */
    static void checkDoor(ServerLevel level, PlaceInfo info) {
        // Nothing is checked while the place block itself is unloaded.
        if (!info.hasZone() || !level.isLoaded(info.pos)) return;
        // An unloaded door is presumed still present, so the link survives chunk unloading.
        if (info.door != null && (!level.isLoaded(info.door)
                || level.getBlockState(info.door).getBlock() instanceof HangarDoorBlock)) {
            // côté inconnu : recalculé dès que la porte est chargée
            if (info.doorSide < 0 && level.isLoaded(info.door)) findSide(level, info);
            return;
        }
        BlockPos was = info.door;
        info.door = findDoor(level, info.min, info.max);
        if (info.door == null) info.door = farDoor(level, info);
        // Returns early when the search found the same door, or none again. A place without a door
        // is searched each time this runs.
        if (Objects.equals(was, info.door)) return;
        findSide(level, info);
        SkyportData.get(level).setDirty();
    }

    /** Côté ouvert sans porte : la face la plus dégagée, si elle se détache nettement des autres. */
    static int openSide(ServerLevel level, PlaceInfo info) {
        // Sides are indexed 0 south (max Z), 1 east (max X), 2 north (min Z) and 3 west (min X).
        // Odd sides run along Z.
        double[] open = new double[4];   // fraction traversable de la couche bordant chaque face
        var cur = new BlockPos.MutableBlockPos();
        for (int side = 0; side < 4; side++) {
            boolean ax = (side & 1) == 1;
            int fixed = side == 0 ? info.max.getZ() + 1 : side == 1 ? info.max.getX() + 1
                      : side == 2 ? info.min.getZ() - 1 : info.min.getX() - 1;
            int loaded = 0, clear = 0;
            for (int a = ax ? info.min.getZ() : info.min.getX();
                 a <= (ax ? info.max.getZ() : info.max.getX()); a++)
                for (int y = info.min.getY(); y <= info.max.getY(); y++) {
                    cur.set(ax ? fixed : a, y, ax ? a : fixed);
                    // Unloaded cells count neither way. A face that is fully unloaded scores 0.
                    if (!level.isLoaded(cur)) continue;
                    loaded++;
                    if (passable(level, cur)) clear++;
                }
            open[side] = loaded == 0 ? 0 : (double) clear / loaded;
        }
        int face = 0;   // la face la plus dégagée
        // Ties keep the lowest index.
        for (int s = 1; s < 4; s++) if (open[s] > open[face]) face = s;
        if (open[face] < 0.4) return -1;   // aucune face assez ouverte
        // Every other face must be at most half as open. For example, 0.9 and 0.4 selects the 0.9
        // face, but 0.9 and 0.5 is ambiguous and returns -1.
        for (int s = 0; s < 4; s++)
            if (s != face && open[s] > open[face] / 2) return -1;   // plusieurs faces ouvertes : ambigu
        return face;
    }

    /** Côté de la porte : celui où se trouvent le plus de panneaux, sinon le côté ouvert. */
    static void findSide(ServerLevel level, PlaceInfo info) {
        // Reset first, so -1 remains whenever no side can be decided.
        info.doorSide = -1;
        if (!info.hasZone()) return;
        if (info.door == null) { info.doorSide = openSide(level, info); return; }
        int[] votes = new int[4];   // S E N O
        // A panel votes for a face only if it lies beyond that face and within the box's range on
        // the other horizontal axis. Panels beyond a corner, or within both ranges, do not vote,
        // and Y is ignored.
        for (BlockPos p : HangarDoorBlock.group(level, info.door)) {
            boolean inX = p.getX() >= info.min.getX() && p.getX() <= info.max.getX();
            boolean inZ = p.getZ() >= info.min.getZ() && p.getZ() <= info.max.getZ();
            if (inX && p.getZ() > info.max.getZ()) votes[0]++;
            else if (inX && p.getZ() < info.min.getZ()) votes[2]++;
            else if (inZ && p.getX() > info.max.getX()) votes[1]++;
            else if (inZ && p.getX() < info.min.getX()) votes[3]++;
        }
        int best = 0;
        // Ties keep the lowest index; with no vote at all, doorSide stays -1.
        for (int i = 1; i < 4; i++) if (votes[i] > votes[best]) best = i;
        if (votes[best] > 0) info.doorSide = best;
    }

    /** Nombre de panneaux du groupe de portes. */
    static int doorSize(ServerLevel level, BlockPos door) {
        // A door's size is the number of panels in its group, including the given panel.
        return HangarDoorBlock.group(level, door).size();
    }
}

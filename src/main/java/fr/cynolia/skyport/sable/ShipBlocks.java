/*
 * Decodes a ship's saved subregions into lists of non-air block cells, each with any block-entity
 * tag, and turns them into the solid volume the ship fills. read walks the parts in order and
 * takes the pose of the first part with data as the reference frame; body decodes that part's
 * chunk map and paletted sections, then works out the rotation and offset that carry its cells
 * into that frame. solid takes read's bodies and the same bounds array, rasterises cells that have
 * a collision shape into a BitSet, and fills runs along X, Z and Y through between. Collision is
 * decided by hard and cached per state.
 */
package fr.cynolia.skyport.sable;

import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.util.SableNBTUtils;

import fr.cynolia.skyport.Skyport;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Reads a ship's saved subregions back into block cells, each block carrying
 * its block-entity data.
 */
public final class ShipBlocks {

    private ShipBlocks() {}

    /** One saved block: position relative to the bounds' minimum corner, state, and optional entity data. */
    public record Cell(int x, int y, int z, BlockState state, CompoundTag tag) {}

    /**
     * One subregion's cells plus the rigid transform that places them in the
     * frame of the first subregion read.
     *
     * @param rot rotation of this subregion relative to the first subregion
     * @param at  translation added after rotating a cell position by {@code rot}
     */
    public record Body(List<Cell> cells, Quaterniond rot, Vector3d at) {}

    /**
     * Decodes one 16×16×16 section palette of block states, with air as the default entry.
     */
    private static final Codec<PalettedContainer<BlockState>> CODEC =
            PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC,
                    PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    /**
     * Reads every subregion that has data; the first one's pose is the
     * reference frame for all of them.
     *
     * @param bounds block-bounds {minX, minY, minZ, maxX, maxY, maxZ}
     * @param baseY  block Y of section index 0
     */
    public static List<Body> read(List<ShipVault.Part> parts, int[] bounds, int baseY) {
        var bodies = new ArrayList<Body>();
        // Stays null until a part with data is seen, so parts without data never become the
        // reference; an empty or all-null list returns an empty list.
        Pose3d origin = null;
        for (ShipVault.Part part : parts) {
            if (part.data() == null) continue;
            Pose3d pose = SableNBTUtils.readPose3d(part.data().getCompound("pose"));
            if (origin == null) origin = pose;
            bodies.add(body(part.data(), pose, origin, bounds, baseY));
        }
        return bodies;
    }

    /** Reads one subregion's cells and its transform relative to the reference pose. */
    private static Body body(CompoundTag data, Pose3d pose, Pose3d origin,
                             int[] b, int baseY) {
        CompoundTag raw = data.getCompound("plot");
        // Falls back to 7 when the plot has no log_size, so a region then spans 128 chunks per
        // axis.
        int logSize = raw.contains("log_size") ? raw.getInt("log_size") : 7;
        // Block to chunk coordinate: the floor and the arithmetic shift both round down, so a
        // rotation point x of -17.3 floors to -18 and shifts to chunk -2.
        int plotX = (int) Math.floor(pose.rotationPoint().x()) >> 4;
        int plotZ = (int) Math.floor(pose.rotationPoint().z()) >> 4;
        // Each region is a plot of 2^logSize chunks anchored at the last
        // multiple of its size.
        int regionX = plotX >> logSize << logSize;
        // Clearing the low logSize bits rounds down to the region start: with logSize 7, chunk 300
        // gives 256 and chunk -2 gives -128.
        int regionZ = plotZ >> logSize << logSize;

        List<Cell> cells = new ArrayList<>();
        CompoundTag chunks = raw.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            long packed;
            try {
                // Keys that are not decimal longs are skipped rather than failing the whole read.
                packed = Long.parseLong(key);
            } catch (NumberFormatException e) {
                continue;
            }
            // Chunk keys are relative to the region: low 32 bits X, high 32 bits Z.
            int chunkX = regionX + (int) (packed & 0xFFFF_FFFFL);
            // Both halves are cast to int and so are signed; a packed value of (1L << 32) | 5
            // gives chunkX = regionX + 5 and chunkZ = regionZ + 1.
            int chunkZ = regionZ + (int) (packed >>> 32);

            CompoundTag chunk = chunks.getCompound(key);
            Map<BlockPos, CompoundTag> entities = new HashMap<>();
            // Type 10 selects compound elements; entities are keyed by absolute block position,
            // and a later duplicate position replaces an earlier one.
            for (Tag entity : chunk.getList("block_entities", 10)) {
                CompoundTag tag = (CompoundTag) entity;
                entities.put(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag);
            }

            // Sable stores a chunk as sixteen-block subsections, keyed by their
            // section index.
            CompoundTag sections = chunk.getCompound("sections");
            for (String local : sections.getAllKeys()) {
                CompoundTag section = sections.getCompound(local);
                // Sections without block states, or whose palette fails to decode, are skipped
                // silently.
                if (!section.contains("block_states")) continue;
                var decoded = CODEC.parse(NbtOps.INSTANCE, section.getCompound("block_states"));
                Optional<PalettedContainer<BlockState>> result = decoded.result();
                if (result.isEmpty()) continue;
                PalettedContainer<BlockState> container = result.get();
                // The key is a section index counted from baseY; with baseY -64, key "5" puts the
                // section at y = 16.
                int sectionY = baseY + Integer.parseInt(local) * 16;
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            BlockState state = container.get(x, y, z);
                            // Only non-air states become cells, so an all-air section adds
                            // nothing.
                            if (state.isAir()) continue;
                            int gx = chunkX * 16 + x, gy = sectionY + y, gz = chunkZ * 16 + z;
                            // Positions are made relative to the bounds' minimum corner; cells
                            // outside the bounds keep their negative or oversized offsets here and
                            // are dropped only in solid.
                            cells.add(new Cell(gx - b[0], gy - b[1], gz - b[2],
                                    state, entities.get(new BlockPos(gx, gy, gz))));
                        }
            }
        }
        // Express this subregion's pose in the reference pose's frame: rotate
        // about this rotation point, then carry the position offset over.
        Vector3d pivot = new Vector3d(pose.rotationPoint());
        // Derivation: solid maps a cell c to fromRef·c + at, which expands to fromRef·(c + min −
        // rotationPoint) + toRef·(position − originPosition) + originRotationPoint − min. The cell
        // is turned about this part's rotation point, moved by the position difference as seen in
        // the reference frame, and re-anchored on the reference rotation point. For the reference
        // part itself fromRef is the identity, the positions are equal and the rotation points
        // coincide, so at is zero.
        Quaterniond toRef = new Quaterniond(origin.orientation()).invert();
        Quaterniond fromRef = new Quaterniond(toRef).mul(pose.orientation());
        Vector3d min = new Vector3d(b[0], b[1], b[2]);
        Vector3d at = fromRef.transform(new Vector3d(min).sub(pivot))
                .add(toRef.transform(new Vector3d(pose.position()).sub(new Vector3d(origin.position()))))
                .add(new Vector3d(origin.rotationPoint()))
                .sub(min);
        return new Body(cells, fromRef, at);
    }

    /**
     * The volume the ship fills: every cell with a collision shape, rotated
     * into place and rasterised to whole blocks, then filled along each axis
     * between the first and last occupied cell.
     *
     * @param bodies subregions as returned by {@link #read}
     * @return a BitSet indexed by {@code x + sizeX * (z + sizeZ * y)}
     */
    public static BitSet solid(List<Body> bodies, int[] bounds) {
        // Bounds are inclusive, so a minimum of 0 and a maximum of 9 give a size of 10.
        int sizeX = bounds[3] - bounds[0] + 1;
        int sizeY = bounds[4] - bounds[1] + 1;
        int sizeZ = bounds[5] - bounds[2] + 1;
        BitSet solid = new BitSet(sizeX * sizeY * sizeZ);
        // Hardness is cached per block state.
        Map<BlockState, Boolean> cache = new IdentityHashMap<>();
        for (Body body : bodies) {
            for (Cell block : body.cells) {
                if (!cache.computeIfAbsent(block.state(), ShipBlocks::hard)) continue;
                // Each cell's centre, transformed by its subregion's rotation
                // and offset.
                Vector3d at = body.rot().transform(new Vector3d(
                                block.x() + 0.5, block.y() + 0.5, block.z() + 0.5))
                        .add(body.at());
                // Floor rather than a cast, so a centre at -0.5 lands at -1 and is dropped by the
                // range check instead of rounding into cell 0.
                int x = (int) Math.floor(at.x), y = (int) Math.floor(at.y),
                        z = (int) Math.floor(at.z);
                if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ)
                    continue;
                solid.set(x + sizeX * (z + sizeZ * y));
            }
        }
        // Fill the interior: along every row in X, Z and Y, set each cell
        // between the first and last solid one.
        BitSet closed = (BitSet) solid.clone();
        // Every pass reads the unfilled solid set and writes into closed, so a cell ends up set if
        // it lies between solid cells along any one axis; fills from one pass never extend
        // another.
        for (int y = 0; y < sizeY; y++)
            for (int z = 0; z < sizeZ; z++) {
                int base = sizeX * (z + sizeZ * y);
                between(solid, closed, base, 1, sizeX);
            }
        for (int y = 0; y < sizeY; y++)
            for (int x = 0; x < sizeX; x++) {
                // Stride sizeX steps through Z at fixed x and y.
                int base = x + sizeX * sizeZ * y;
                between(solid, closed, base, sizeX, sizeZ);
            }
        for (int z = 0; z < sizeZ; z++)
            for (int x = 0; x < sizeX; x++) {
                int base = x + sizeX * z;
                // Stride sizeX·sizeZ steps through Y at fixed x and z.
                between(solid, closed, base, sizeX * sizeZ, sizeY);
            }
        return closed;
    }

    /** Sets every cell of a strided run between its first and last occupied cell. */
    private static void between(BitSet from, BitSet into, int origin, int stride, int length) {
        // first stays -1 when the run has no set cell, which stops the fill loop; a run 0,1,0,0,1
        // sets indices 1 through 4, and a single set cell sets only itself.
        int first = -1, last = -1;
        for (int i = 0; i < length; i++)
            if (from.get(origin + i * stride)) {
                if (first < 0) first = i;
                last = i;
            }
        for (int i = first; first >= 0 && i <= last; i++) into.set(origin + i * stride);
    }

    /** Whether the state has a non-empty collision shape. */
    private static boolean hard(BlockState state) {
        try {
            // The shape is taken with an empty getter at the origin, so states whose shape depends
            // on their neighbours are judged as if they stood alone.
            return !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        } catch (RuntimeException e) {
            // A state whose shape cannot be computed counts as solid.
            Skyport.LOG.debug("shape of {}: {}", state, e.toString());
            return true;
        }
    }
}

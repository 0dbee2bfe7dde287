/* Stand-in for Sable's plot of a server sub-level (dev.ryanhcode.sable.sublevel.plot): a square of chunks in the level holding the body's blocks. */
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The block box is found by scanning the last known box grown by one block, again while blocks
 * reach its edge, so blocks built onto the body are found; an empty plot is looked for around
 * its centre block. Bodies are built touching the centre block (or loaded by fullyLoad).
 */
public class LevelPlot {
    private final ServerLevel level;
    public final int plotX, plotZ, chunkX, chunkZ, logSize;
    /** Inclusive {minX, minY, minZ, maxX, maxY, maxZ} holding every known block, or null. */
    private int[] region;

    public LevelPlot(ServerLevel level, int plotX, int plotZ, int chunkX, int chunkZ, int logSize) {
        this.level = level;
        this.plotX = plotX;
        this.plotZ = plotZ;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.logSize = logSize;
    }

    /** Middle of the plot, at y 64. */
    public BlockPos getCenterBlock() {
        return new BlockPos((chunkX << 4) + (8 << logSize), 64, (chunkZ << 4) + (8 << logSize));
    }

    /** Inclusive box of the non-air blocks, null when there are none. */
    public BoundingBox3ic getBoundingBox() {
        BlockPos c = getCenterBlock();
        int[] r = region != null ? region : new int[]{c.getX(), c.getY(), c.getZ(), c.getX(), c.getY(), c.getZ()};
        int[] lim = {chunkX << 4, level.getMinBuildHeight(), chunkZ << 4,
                ((chunkX + (1 << logSize)) << 4) - 1, level.getMaxBuildHeight() - 1, ((chunkZ + (1 << logSize)) << 4) - 1};
        for (boolean edge = true; edge; ) {
            int[] s = new int[6];
            for (int a = 0; a < 3; a++) {
                s[a] = Math.max(lim[a], r[a] - 1);
                s[a + 3] = Math.min(lim[a + 3], r[a + 3] + 1);
            }
            int[] b = scan(s);
            if (b == null) {
                region = null;
                return null;
            }
            edge = false;
            for (int a = 0; a < 3; a++)
                edge |= b[a] == s[a] && s[a] > lim[a] || b[a + 3] == s[a + 3] && s[a + 3] < lim[a + 3];
            r = b;
        }
        region = r;
        return new BoundingBox3i(r[0], r[1], r[2], r[3], r[4], r[5]);
    }

    private int[] scan(int[] s) {
        int[] b = null;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = s[0]; x <= s[3]; x++)
            for (int y = s[1]; y <= s[4]; y++)
                for (int z = s[2]; z <= s[5]; z++) {
                    if (level.getBlockState(at.set(x, y, z)).isAir()) continue;
                    if (b == null) b = new int[]{x, y, z, x, y, z};
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.min(b[2], z);
                    b[3] = Math.max(b[3], x);
                    b[4] = Math.max(b[4], y);
                    b[5] = Math.max(b[5], z);
                }
        return b;
    }

    /** Host: widen the known region to blocks placed anywhere in the plot (fullyLoad calls it). */
    public void include(BlockPos pos) {
        if (region == null) region = new int[]{pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ()};
        int[] p = {pos.getX(), pos.getY(), pos.getZ()};
        for (int a = 0; a < 3; a++) {
            region[a] = Math.min(region[a], p[a]);
            region[a + 3] = Math.max(region[a + 3], p[a]);
        }
    }

    /** The chunks the block box spans. */
    public Collection<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> out = new ArrayList<>();
        BoundingBox3ic b = getBoundingBox();
        if (b == null) return out;
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++)
            for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++)
                out.add(new PlotChunkHolder(new LevelChunk(level, cx, cz)));
        return out;
    }

    public Collection<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> out = new ArrayList<>();
        for (PlotChunkHolder h : getLoadedChunks())
            for (BlockPos pos : h.getChunk().getBlockEntitiesPos())
                if (level.getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor) out.add(actor);
        return out;
    }

    /** Host: empties the plot (the sub-level was removed). */
    public void clear() {
        BoundingBox3ic b = getBoundingBox();
        if (b == null) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++)
                    if (!level.getBlockState(at.set(x, y, z)).isAir())
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), 2 | 16 | 32);
        region = null;
    }
}

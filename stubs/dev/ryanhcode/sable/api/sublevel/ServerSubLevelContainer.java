/* Stand-in for Sable's ServerSubLevelContainer (dev.ryanhcode.sable.api.sublevel): the plot grid of a server level. */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelOccupancySavedData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Slots (x, z) in [0, 2^LOG_SIDE); slot (x, z) owns the plot of 2^LOG_SIZE chunks a side whose
 * first chunk is ((GRID + x) << LOG_SIZE, (GRID + z) << LOG_SIZE), far out in the same level.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    public static final int LOG_SIDE = 6, LOG_SIZE = 7, GRID = 512;
    private final ServerLevel level;
    private final BitSet occupancy = new BitSet();
    private final Map<Integer, ServerSubLevel> bySlot = new HashMap<>();
    private final Map<UUID, ServerSubLevel> byId = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();
    private final SubLevelHoldingChunkMap holding = new SubLevelHoldingChunkMap();

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    public int getLogSideLength() { return LOG_SIDE; }
    public int getIndex(int x, int z) { return x + (z << LOG_SIDE); }
    public BitSet getOccupancy() { return occupancy; }
    public SubLevel getSubLevel(int x, int z) { return bySlot.get(getIndex(x, z)); }
    public SubLevel getSubLevel(UUID id) { return byId.get(id); }
    public SubLevelHoldingChunkMap getHoldingChunkMap() { return holding; }
    public void addObserver(SubLevelObserver observer) { observers.add(observer); }

    /** Host: the loaded sub-levels, in the order they came. */
    public List<ServerSubLevel> getAllSubLevels() { return new ArrayList<>(byId.values()); }

    public Iterable<SubLevel> queryIntersecting(BoundingBox3dc box) {
        List<SubLevel> out = new ArrayList<>();
        for (ServerSubLevel s : byId.values())
            if (s.boundingBox().intersects(box)) out.add(s);
        return out;
    }

    /** Observers first; REMOVED frees the slot and clears the plot, UNLOADED keeps both and holds the data. */
    public void removeSubLevel(SubLevel sub, SubLevelRemovalReason reason) {
        if (!(sub instanceof ServerSubLevel s) || byId.get(s.getUniqueId()) != s) return;
        for (SubLevelObserver o : new ArrayList<>(observers)) o.onSubLevelRemoved(s, reason);
        if (reason == SubLevelRemovalReason.UNLOADED)
            holding.held.put(s.getUniqueId(), new HoldingSubLevel(SubLevelSerializer.toData(s, List.of())));
        byId.remove(s.getUniqueId());
        bySlot.remove(getIndex(s.getPlot().plotX, s.getPlot().plotZ));
        s.markRemoved();
        if (reason == SubLevelRemovalReason.REMOVED) {
            occupancy.clear(getIndex(s.getPlot().plotX, s.getPlot().plotZ));
            s.getPlot().clear();
        }
    }

    /** Host: a new empty sub-level at the first free slot (id random when null), its plot's centre block at the world origin. */
    public ServerSubLevel allocate(UUID id) {
        for (int i = 0; i < 1 << 2 * LOG_SIDE; i++) {
            if (occupancy.get(i) || bySlot.containsKey(i)) continue;
            int x = i & ((1 << LOG_SIDE) - 1), z = i >> LOG_SIDE;
            LevelPlot plot = plotAt(x, z);
            BlockPos c = plot.getCenterBlock();
            ServerSubLevel sub = new ServerSubLevel(level, id == null ? UUID.randomUUID() : id, plot,
                    new Pose3d(new Vector3d(), new Quaterniond(), new Vector3d(c.getX(), c.getY(), c.getZ()), new Vector3d(1)));
            add(sub);
            return sub;
        }
        throw new IllegalStateException("no free plot");
    }

    /** Host: a sub-level object for a slot, not yet in the container. */
    public ServerSubLevel create(UUID id, int x, int z, Pose3d pose) {
        return new ServerSubLevel(level, id, plotAt(x, z), pose);
    }

    /** Host: puts a sub-level in its slot and tells the observers. */
    public void add(ServerSubLevel sub) {
        int i = getIndex(sub.getPlot().plotX, sub.getPlot().plotZ);
        bySlot.put(i, sub);
        byId.put(sub.getUniqueId(), sub);
        occupancy.set(i);
        holding.held.remove(sub.getUniqueId());
        for (SubLevelObserver o : new ArrayList<>(observers)) o.onSubLevelAdded(sub);
    }

    private LevelPlot plotAt(int x, int z) {
        return new LevelPlot(level, x, z, (GRID + x) << LOG_SIZE, (GRID + z) << LOG_SIZE, LOG_SIZE);
    }

    /** Host: the slot index whose plot holds this position, or -1 outside the grid. */
    public static int slotAt(BlockPos pos) {
        int x = (pos.getX() >> (LOG_SIZE + 4)) - GRID, z = (pos.getZ() >> (LOG_SIZE + 4)) - GRID;
        return x < 0 || z < 0 || x >= 1 << LOG_SIDE || z >= 1 << LOG_SIDE ? -1 : x + (z << LOG_SIDE);
    }

    /** Host: the sub-level whose plot holds this position. */
    public ServerSubLevel at(BlockPos pos) {
        int i = slotAt(pos);
        return i < 0 ? null : bySlot.get(i);
    }

    /** Saved form (occupancy and the live sub-levels; their blocks are the level's own). */
    public CompoundTag save(CompoundTag tag) {
        tag.putLongArray("occupancy", occupancy.toLongArray());
        ListTag subs = new ListTag();
        for (ServerSubLevel s : byId.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("uuid", s.getUniqueId());
            t.putInt("plot_x", s.getPlot().plotX);
            t.putInt("plot_z", s.getPlot().plotZ);
            t.put("pose", SableNBTUtils.writePose3d(s.logicalPose()));
            if (s.getName() != null) t.putString("display_name", s.getName());
            BoundingBox3ic b = s.getPlot().getBoundingBox();
            if (b != null) t.putIntArray("box", new int[]{b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
            subs.add(t);
        }
        tag.put("sub_levels", subs);
        return tag;
    }

    void loadSaved() {
        CompoundTag tag = SubLevelOccupancySavedData.getOrLoad(level).loaded;
        if (tag == null) return;
        occupancy.or(BitSet.valueOf(tag.getLongArray("occupancy")));
        for (Tag e : tag.getList("sub_levels", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) e;
            ServerSubLevel s = create(t.getUUID("uuid"), t.getInt("plot_x"), t.getInt("plot_z"),
                    SableNBTUtils.readPose3d(t.getCompound("pose")));
            if (t.contains("display_name")) s.setName(t.getString("display_name"));
            int[] b = t.getIntArray("box");
            if (b.length == 6) {
                s.getPlot().include(new BlockPos(b[0], b[1], b[2]));
                s.getPlot().include(new BlockPos(b[3], b[4], b[5]));
            }
            add(s);
        }
    }
}

/* Stand-in for Sable's SubLevelSerializer (dev.ryanhcode.sable.sublevel.storage.serialization): sub-level to NBT and back. */
package dev.ryanhcode.sable.sublevel.storage.serialization;

import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.util.SableNBTUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Layout: uuid, pose, world_bounds [6 doubles], display_name, linear/angular_velocity,
 * loading_dependencies [uuid], plot{plot_x, plot_z, log_size, chunks{"<local chunk x | z << 32>":
 * {sections{"<section y − level min section>": {block_states}}, block_entities[absolute x, y, z]}}}.
 */
public final class SubLevelSerializer {
    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());
    /** Placing a saved body: tell clients, no neighbour reactions, no drops. */
    private static final int FLAGS = 2 | 16 | 32;

    private SubLevelSerializer() {}

    public static SubLevelData toData(ServerSubLevel sub, List<UUID> peers) {
        ServerLevel level = sub.getLevel();
        LevelPlot plot = sub.getPlot();
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", sub.getUniqueId());
        tag.put("pose", SableNBTUtils.writePose3d(sub.logicalPose()));
        BoundingBox3dc w = sub.boundingBox();
        ListTag bounds = new ListTag();
        for (double d : new double[]{w.minX(), w.minY(), w.minZ(), w.maxX(), w.maxY(), w.maxZ()})
            bounds.add(DoubleTag.valueOf(d));
        tag.put("world_bounds", bounds);
        if (sub.getName() != null) tag.putString("display_name", sub.getName());
        tag.put("linear_velocity", SableNBTUtils.vec(sub.latestLinearVelocity));
        tag.put("angular_velocity", SableNBTUtils.vec(sub.latestAngularVelocity));
        ListTag deps = new ListTag();
        for (UUID id : peers) {
            CompoundTag d = new CompoundTag();
            d.putUUID("uuid", id);
            deps.add(d);
        }
        tag.put("loading_dependencies", deps);

        CompoundTag plotTag = new CompoundTag();
        plotTag.putInt("plot_x", plot.plotX);
        plotTag.putInt("plot_z", plot.plotZ);
        plotTag.putInt("log_size", plot.logSize);
        Map<String, Map<Integer, PalettedContainer<BlockState>>> sections = new TreeMap<>();
        Map<String, ListTag> entities = new TreeMap<>();
        BoundingBox3ic b = plot.getBoundingBox();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        if (b != null)
            for (int x = b.minX(); x <= b.maxX(); x++)
                for (int z = b.minZ(); z <= b.maxZ(); z++)
                    for (int y = b.minY(); y <= b.maxY(); y++) {
                        BlockState state = level.getBlockState(at.set(x, y, z));
                        if (state.isAir()) continue;
                        String key = chunkKey(plot, x, z);
                        sections.computeIfAbsent(key, k -> new TreeMap<>())
                                .computeIfAbsent((y >> 4) - (level.getMinBuildHeight() >> 4), k -> new PalettedContainer<>(
                                        Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                                        PalettedContainer.Strategy.SECTION_STATES))
                                .set(x & 15, y & 15, z & 15, state);
                        BlockEntity be = level.getBlockEntity(at);
                        if (be != null) {
                            CompoundTag bt = be.saveWithFullMetadata(null);
                            bt.putInt("x", x);
                            bt.putInt("y", y);
                            bt.putInt("z", z);
                            entities.computeIfAbsent(key, k -> new ListTag()).add(bt);
                        }
                    }
        CompoundTag chunks = new CompoundTag();
        sections.forEach((key, byIndex) -> {
            CompoundTag chunk = new CompoundTag(), secs = new CompoundTag();
            byIndex.forEach((index, states) -> {
                CompoundTag section = new CompoundTag();
                section.put("block_states", STATES.encodeStart(NbtOps.INSTANCE, states).result().orElseThrow());
                secs.put(Integer.toString(index), section);
            });
            chunk.put("sections", secs);
            chunk.put("block_entities", entities.getOrDefault(key, new ListTag()));
            chunks.put(key, chunk);
        });
        plotTag.put("chunks", chunks);
        tag.put("plot", plotTag);
        return new SubLevelData(tag);
    }

    private static String chunkKey(LevelPlot plot, int x, int z) {
        long lx = (x >> 4) - plot.chunkX, lz = (z >> 4) - plot.chunkZ;
        return Long.toString((lx & 0xFFFF_FFFFL) | lz << 32);
    }

    /** The data, or null when it has no id, pose or plot slot. */
    public static SubLevelData fromData(CompoundTag tag) {
        CompoundTag plot = tag.getCompound("plot");
        return tag.hasUUID("uuid") && tag.contains("pose", Tag.TAG_COMPOUND) && plot.contains("plot_x")
                && plot.contains("plot_z") ? new SubLevelData(tag.copy()) : null;
    }

    /** Brings the sub-level back at its saved slot with its id, pose and blocks; null if the slot or id is taken. */
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        CompoundTag tag = data.fullTag(), plotTag = tag.getCompound("plot");
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        int px = plotTag.getInt("plot_x"), pz = plotTag.getInt("plot_z"), side = 1 << container.getLogSideLength();
        UUID id = tag.getUUID("uuid");
        if (px < 0 || pz < 0 || px >= side || pz >= side
                || (plotTag.contains("log_size") ? plotTag.getInt("log_size") : 7) != ServerSubLevelContainer.LOG_SIZE
                || container.getSubLevel(px, pz) != null || container.getSubLevel(id) != null) return null;
        ServerSubLevel sub = container.create(id, px, pz, SableNBTUtils.readPose3d(tag.getCompound("pose")));
        if (tag.contains("display_name")) sub.setName(tag.getString("display_name"));
        sub.latestLinearVelocity.set(SableNBTUtils.vec(tag.getCompound("linear_velocity")));
        sub.latestAngularVelocity.set(SableNBTUtils.vec(tag.getCompound("angular_velocity")));
        LevelPlot plot = sub.getPlot();
        CompoundTag chunks = plotTag.getCompound("chunks");
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (String key : chunks.getAllKeys()) {
            long packed = Long.parseLong(key);
            int cx = plot.chunkX + (int) (packed & 0xFFFF_FFFFL), cz = plot.chunkZ + (int) (packed >>> 32);
            CompoundTag sections = chunks.getCompound(key).getCompound("sections");
            for (String index : sections.getAllKeys()) {
                PalettedContainer<BlockState> states = STATES.parse(NbtOps.INSTANCE,
                        sections.getCompound(index).getCompound("block_states")).result().orElse(null);
                if (states == null) continue;
                int baseY = ((level.getMinBuildHeight() >> 4) + Integer.parseInt(index)) << 4;
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            BlockState state = states.get(x, y, z);
                            if (state.isAir()) continue;
                            level.setBlock(at.set(cx * 16 + x, baseY + y, cz * 16 + z), state, FLAGS);
                            plot.include(at);
                        }
            }
        }
        for (String key : chunks.getAllKeys())
            for (Tag t : chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND)) {
                CompoundTag bt = (CompoundTag) t;
                BlockEntity be = level.getBlockEntity(new BlockPos(bt.getInt("x"), bt.getInt("y"), bt.getInt("z")));
                if (be != null) be.loadWithComponents(bt, null);
            }
        container.add(sub);
        return sub;
    }
}

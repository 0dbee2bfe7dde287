/* Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): a server world with scheduled block ticks,
   players and entities, saved data, and its blocks, block entities and pending ticks saved to <levelDir>/blocks.dat. */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class ServerLevel extends Level {
    private record Tick(BlockPos pos, Block block, long due) {}

    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Tick> ticks = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        folder = dimension == OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        dataStorage = new DimensionDataStorage(folder.resolve("data"));
        loadBlocks();
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public List<ServerPlayer> players() { return players; }

    // Scheduled ticks: one pending tick per position and block, as in the game.
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        for (Tick t : ticks) if (t.block == block && t.pos.equals(pos)) return;
        ticks.add(new Tick(pos.immutable(), block, gameTime + delay));
    }

    /** One game tick: advances the game time, fires the block ticks now due (in scheduling order), drops gone entities. */
    public void tickBlocks() {
        gameTime++;
        List<Tick> due = new ArrayList<>();
        ticks.removeIf(t -> t.due <= gameTime && due.add(t));
        for (Tick t : due) {
            BlockState s = getBlockState(t.pos);
            if (s.is(t.block)) s.tick(this, t.pos, random);
        }
        entities.removeIf(e -> !e.isAlive() || e.level() != this);
        players.removeIf(p -> p.level() != this);
    }

    // Entities (players are kept apart, in players()).
    public boolean addFreshEntity(Entity e) {
        if (e instanceof ServerPlayer p) { if (!players.contains(p)) players.add(p); }
        else if (!entities.contains(e)) entities.add(e);
        // This stub always returns true, even for a duplicate; the game returns false when an
        // entity with the same UUID is already loaded.
        return true;
    }

    public boolean tryAddFreshEntityWithPassengers(Entity e) {
        // Only this entity's UUID is checked here; the game also refuses when any passenger's UUID
        // is already loaded.
        for (Entity x : allEntities()) if (x.getUUID().equals(e.getUUID())) return false;
        addFreshEntity(e);
        for (Entity p : e.getIndirectPassengers()) addFreshEntity(p);
        return true;
    }

    public List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (e != except && e.isAlive() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    /** Posts ExplosionEvent.Detonate with the solid blocks in the radius, then removes the ones left in the list. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        Explosion ex = new Explosion(this, x, y, z, radius);
        List<Entity> hit = getEntities(source, new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius), e -> true);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, ex, hit));
        // The interaction argument is ignored: listed blocks are removed even for
        // ExplosionInteraction.NONE, which in the game breaks no blocks, and no drops spawn.
        for (BlockPos p : new ArrayList<>(ex.getToBlow())) removeBlock(p, false);
        return ex;
    }

    // Saving: data storage + blocks.
    public void save() {
        dataStorage.save();
        saveBlocks();
    }

    private Path blocksFile() { return folder.resolve("blocks.dat"); }

    /**
     * Blocks, block entities and pending ticks go to one compressed NBT file per level, not to the
     * game's region files.
     */
    private void saveBlocks() {
        CompoundTag root = new CompoundTag();
        root.putLong("time", gameTime);
        Map<BlockState, Integer> ids = new HashMap<>();
        ListTag palette = new ListTag();
        long[] cells = new long[blocks.size()];
        int[] states = new int[blocks.size()];
        int i = 0;
        for (var e : blocks.long2ObjectEntrySet()) {
            Integer id = ids.get(e.getValue());
            if (id == null) {
                ids.put(e.getValue(), id = palette.size());
                palette.add(BlockState.CODEC.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
            }
            cells[i] = e.getLongKey();
            states[i++] = id;
        }
        root.put("palette", palette);
        root.putLongArray("cells", cells);
        root.putIntArray("states", states);
        ListTag bes = new ListTag();
        for (BlockEntity be : blockEntities.values()) bes.add(be.saveWithFullMetadata(registryAccess()));
        root.put("block_entities", bes);
        ListTag pending = new ListTag();
        for (Tick t : ticks) {
            CompoundTag tt = new CompoundTag();
            tt.putLong("pos", t.pos.asLong());
            tt.putString("block", BuiltInRegistries.BLOCK.getKey(t.block).toString());
            tt.putLong("due", t.due);
            pending.add(tt);
        }
        root.put("ticks", pending);
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(root, blocksFile());
        } catch (IOException e) {
            throw new UncheckedIOException("writing " + blocksFile(), e);
        }
    }

    private void loadBlocks() {
        if (!Files.exists(blocksFile())) return;
        Blocks.AIR.getClass(); // vanilla blocks registered before saved states are read
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(blocksFile(), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + blocksFile(), e);
        }
        gameTime = root.getLong("time");
        ListTag palette = root.getList("palette", Tag.TAG_COMPOUND);
        long[] cells = root.getLongArray("cells");
        int[] states = root.getIntArray("states");
        for (int i = 0; i < cells.length; i++) {
            BlockState s = BlockState.CODEC.parse(NbtOps.INSTANCE, palette.get(states[i])).result().orElse(Blocks.AIR.defaultBlockState());
            if (!s.isAir()) blocks.put(cells[i], s);
        }
        ListTag bes = root.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag t = bes.getCompound(i);
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), t, registryAccess());
            if (be != null) setBlockEntity(be);
        }
        ListTag pending = root.getList("ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag t = pending.getCompound(i);
            ticks.add(new Tick(BlockPos.of(t.getLong("pos")), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t.getString("block"))), t.getLong("due")));
        }
    }
}

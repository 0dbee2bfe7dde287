/* Stand-in for Minecraft's MinecraftServer (net.minecraft.server): a world folder, two levels, players, commands and a tick loop. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class MinecraftServer implements Executor {
    static {
        Items.AIR.getClass(); // vanilla items registered before any lookup
    }

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean dedicated = true;
    private boolean stopped;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    /** One game tick: each level's scheduled ticks and tick events, then the queued tasks. */
    public void tick() {
        for (ServerLevel level : levels.values()) {
            level.tickBlocks();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        // Tasks queued while these run wait for the next tick.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            r.run();
        }
    }

    /** Queues a task for the end of the next tick (from any thread). */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public Commands getCommands() { return commands; }

    /** The console: permission 4. */
    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.console(this); }

    public boolean isDedicatedServer() { return dedicated; }

    /** Host member: false when a client is attached (integrated server). */
    public void setDedicatedServer(boolean d) { dedicated = d; }

    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
    }

    public void stop() {
        if (stopped) return;
        saveAll();
        stopped = true;
    }
}

/* Stand-in for the NeoForge loader and the dedicated server's start (not a library class): loads the mod once per JVM
   as FML would, starts a server on a world folder, and (main) ticks it 20 times a second running console commands. */
package net.neoforged.fml.loading;

import fr.cynolia.skyport.Skyport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInServer {
    private static IEventBus modBus;
    private static ModContainer container;

    private StandInServer() {}

    /** Loads the mod on the first call, then starts a new server on the world folder, ready to tick. */
    public static synchronized MinecraftServer boot(Path world, boolean client) {
        if (container == null) load(client);
        else if (client && !FMLEnvironment.dist.isClient())
            throw new IllegalStateException("The mod was loaded for a dedicated server in this JVM");
        MinecraftServer server = new MinecraftServer(world);
        server.setDedicatedServer(!client);
        ModConfigSpec spec = container.getConfig(ModConfig.Type.SERVER);
        if (spec != null) spec.load(world.resolve("serverconfig").resolve(ModConfig.Type.SERVER.fileName(container.getModId())));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }

    private static void load(boolean client) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        // vanilla content first, as the game bootstraps it before mods
        if (Blocks.AIR == null || Items.AIR == null) throw new IllegalStateException("vanilla registries not filled");
        // then the other mods' blocks (Create, Loconautics, Sable's joints: registered as their classes load), so saved worlds find them
        if (com.simibubi.create.AllBlocks.TRACK.get() == null || com.lycoris.loconautics.LoconauticsBlocks.KNUCKLE == null
                || dev.ryanhcode.sable.api.block.JointBlockEntity.BEARING == null)
            throw new IllegalStateException("Create / Loconautics / Sable blocks not registered");
        modBus = BusBuilder.builder().build();
        container = new ModContainer(Skyport.class.getAnnotation(Mod.class).value());
        new Skyport(modBus, container);
        for (var key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB))
            modBus.post(new RegisterEvent(key));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (client) ClientLoad.run(modBus);
    }

    /** Client loading events, in their own class so a dedicated boot loads no client class. */
    private static final class ClientLoad {
        static void run(IEventBus bus) {
            bus.post(new FMLClientSetupEvent());
            bus.post(new RegisterGuiLayersEvent());
            bus.post(new RegisterKeyMappingsEvent());
        }

        static void attach(MinecraftServer server) {
            Minecraft.getInstance().attach(server.getPlayerList().join(server.getLevel(Level.OVERWORLD), "Dev", 4));
        }
    }

    /** Args: world folder (default run/world); --client attaches a client to a player "Dev". Console lines run as commands; "stop" saves and exits. */
    public static void main(String[] args) throws Exception {
        boolean client = Arrays.asList(args).contains("--client");
        Path world = Path.of(Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst().orElse("run/world"));
        MinecraftServer server = boot(world, client);
        if (client) ClientLoad.attach(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // console gone: stop below
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started on " + world.toAbsolutePath() + (client ? " with a client" : "") + "; type a command, or stop");
        long next = System.nanoTime();
        while (true) {
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                line = line.strip();
                if (line.equals("stop")) {
                    server.stop();
                    System.out.println("Saved; stopped");
                    System.exit(0);
                }
                if (!line.isEmpty()) command(server, line);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            else next = System.nanoTime();
        }
    }

    private static void command(MinecraftServer server, String line) {
        CommandSourceStack source = server.createCommandSourceStack();
        try {
            server.getCommands().performPrefixedCommand(source, line);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        source.messages.forEach(c -> System.out.println(c.getString()));
    }
}

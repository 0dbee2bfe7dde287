/*
 * Mod entry point, built by the loader with the mod event bus and container. It attaches the
 * deferred registers, registers the server config, and hooks network setup onto the mod bus. It
 * then puts gameplay handlers and commands on the game bus, and runs client setup only on a
 * client.
 */
package fr.cynolia.skyport;

import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.atc.Protection;
import fr.cynolia.skyport.client.ClientSetup;
import fr.cynolia.skyport.cmd.SkyportCommand;
import fr.cynolia.skyport.net.Net;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(Skyport.MODID)
public final class Skyport {
    /**
     * Used as the namespace for every registry id. It must match the translation key prefix that
     * Txt writes out literally.
     */
    public static final String MODID = "create_garage";
    public static final Logger LOG = LoggerFactory.getLogger("CreateSkyport");

    public Skyport(IEventBus bus, ModContainer container) {
        Reg.register(bus);
        // A SERVER config is loaded per world, so SkyConfig values cannot be read until a server
        // has started.
        container.registerConfig(ModConfig.Type.SERVER, SkyConfig.SPEC);
        bus.addListener(Net::register);

        // gameplay event handlers and commands
        NeoForge.EVENT_BUS.register(Atc.class);
        // Registering a class rather than an instance subscribes its static event methods.
        NeoForge.EVENT_BUS.register(Protection.class);
        NeoForge.EVENT_BUS.addListener(SkyportCommand::register);

        // Without this check, client-only classes would load on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            ClientSetup.init(bus);
        }
    }
}

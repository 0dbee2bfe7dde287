/*
 * Checks that the mod loads the way the game loads it. One test boots a client Game with a written
 * server config and checks block, item and block-entity registrations, the creative tab's item
 * order and the config value. The same test also checks the payload directions, the GUI layer
 * order, the request key mapping and the Ponder plugin. The other test starts a dedicated server
 * in a separate JVM, feeds it console commands and checks its class-loading log for client
 * classes.
 */
package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import fr.cynolia.skyport.client.SkyportPonder;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Blocks;
import net.createmod.ponder.foundation.PonderIndex;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the mod loads as the game loads it. */
class LoadingTest {
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Skyport.MODID, path);
    }

    @Test
    void loadsEveryRegistrationOnAClientBoot(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("serverconfig"));
        // A range of 300 is written here so the assertion on DEFAULT_RANGE proves the file was
        // read.
        Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), "[atc]\ndefaultRange = 300\n");
        new Game(dir);

        List<String> blocks = List.of("site_control", "place", "transponder", "entry_kiosk", "asop_terminal",
                "hangar_door", "hangar_lift", "door_signal");
        for (String b : blocks) {
            // Looking up an unknown id in the block registry gives AIR, so not getting AIR shows
            // the block is registered.
            assertNotSame(Blocks.AIR, BuiltInRegistries.BLOCK.get(id(b)), b);
            // Each of these blocks also has an item registered under the same id.
            assertEquals(id(b), BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.get(id(b))), b);
        }
        assertEquals(id("zone_tool"), BuiltInRegistries.ITEM.getKey(Reg.ZONE_TOOL.get()));
        assertSame(Reg.PLACE_BE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("place")));
        assertSame(Reg.TRANSPONDER_BE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("transponder")));
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        assertEquals(List.of("site_control", "place", "zone_tool", "hangar_door", "door_signal", "hangar_lift",
                        "transponder", "entry_kiosk", "asop_terminal"),
                tab.displayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());

        assertEquals(300, SkyConfig.DEFAULT_RANGE.get());

        // Payload ids are split by direction: the true list goes to the server and the false list
        // to the client.
        Map<Boolean, List<String>> payloads = PayloadRegistrar.payloads().stream().collect(Collectors.partitioningBy(
                PayloadRegistrar.Entry::toServer, Collectors.mapping(e -> e.type().id().getPath(), Collectors.toList())));
        assertTrue(payloads.get(true).containsAll(List.of("edit_site", "key_request", "admin_action")), payloads.toString());
        assertTrue(payloads.get(false).containsAll(List.of("site_view", "hud", "admin_view")), payloads.toString());

        // Client: GUI layers in order, the request key, the Ponder plugin.
        Minecraft mc = Minecraft.getInstance();
        // The key set is compared as a list, so the order of the layers is checked too.
        assertEquals(List.of(id("hud"), id("parking_warning"), id("zone_editor")), List.copyOf(mc.guiLayers.keySet()));
        assertTrue(mc.options.keyMappings.stream().anyMatch(k -> k.getName().equals("key.create_garage.request")));
        assertTrue(PonderIndex.plugins().stream().anyMatch(p -> p instanceof SkyportPonder));
    }

    @Test
    void startsAsADedicatedServerWithoutClientClasses(@TempDir Path dir) throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        // The child JVM runs on the same classpath with -verbose:class, which prints every class
        // it loads.
        Process p = new ProcessBuilder(java, "-verbose:class", "-cp", System.getProperty("java.class.path"),
                StandInServer.class.getName(), dir.toString()).redirectErrorStream(true).start();
        // Closing stdin after stop means the server reads no further input.
        p.getOutputStream().write("skyport list\nstop\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        // The world is new, so the list command has nothing to report.
        assertTrue(out.contains("Nothing to list"), out);
        // Starting the server creates the config file when it does not exist yet.
        assertTrue(Files.exists(dir.resolve("serverconfig/create_garage-server.toml")));
        assertFalse(out.contains("net.minecraft.client."), "a client class was loaded");
        assertFalse(out.contains("fr.cynolia.skyport.client."), "a client class of the mod was loaded");
    }
}

package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.client.AdminScreen;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lwjgl.glfw.GLFW;

/** Jobs 17 and 18: the /skyport command and the admin screen. */
class CommandAndAdminTest {

    /** A site with an ASOP terminal and one 13x13 stone pad H1, built by a player; ships land on it by their transponder. */
    static final class Port {
        static final BlockPos SITE = new BlockPos(0, 64, 10), TERMINAL = new BlockPos(2, 64, 10), PLACE = new BlockPos(6, 64, 0);
        final Game game;
        final SkyportData data;
        final CommandSourceStack console;

        Port(Game game, ServerPlayer builder) {
            this.game = game;
            for (int x = -6; x <= 6; x++)
                for (int z = -6; z <= 6; z++) game.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            game.level.setBlock(SITE.below(), Blocks.STONE.defaultBlockState(), 3);
            game.level.setBlock(TERMINAL.below(), Blocks.STONE.defaultBlockState(), 3);
            game.place(off(builder), SITE, Reg.SITE_CONTROL_ITEM.get());
            game.place(builder, TERMINAL, Reg.ASOP_TERMINAL_ITEM.get());
            game.place(builder, PLACE, Reg.PLACE_ITEM.get());
            data = SkyportData.get(game.level);
            console = game.server.createCommandSourceStack();
        }

        /** Players join on the pad: step off it, next to the terminal. */
        static ServerPlayer off(ServerPlayer p) {
            p.teleportTo(0.5, 64, 8.5);
            return p;
        }

        /** A 3x1x3 iron ship with the owner's transponder on it, its centre block at (x, y, z). */
        ServerSubLevel ship(ServerPlayer owner, String name, double x, double y, double z) {
            ServerSubLevel ship = SubLevelContainer.getContainer(game.level).allocate(null);
            ship.setName(name);
            BlockPos o = ship.getPlot().getCenterBlock();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) game.level.setBlock(o.offset(dx, 0, dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
            game.click(owner, o, Direction.UP);
            RigidBodyHandle.of(ship).teleport(new Vector3d(x, y, z), new Quaterniond());
            return ship;
        }

        static BlockPos transponder(ServerSubLevel ship) {
            return ship.getPlot().getCenterBlock().above();
        }

        /** The owner calls the tower from the transponder of a ship sitting on the pad; it parks. */
        Reservation land(ServerPlayer owner, String name) {
            ServerSubLevel ship = ship(owner, name, 0, 64, 0);
            BlockPos tp = transponder(ship);
            Atc.transponderUse(game.level, tp, game.level.getBlockState(tp), owner, false);
            game.ticks(60);
            Reservation r = data.byShip(ship.getUniqueId());
            assertEquals(ResState.PARKED, r.state);
            return r;
        }

        /** Nobody aboard: the tower has the ASOP store it after the auto-store delay. */
        StoredShip autoStored(Reservation r) {
            UUID ship = r.ship;
            game.ticks(20 * SkyConfig.AUTO_STORE_SECONDS.get() + 60);
            return data.storedHolding(ship);
        }

        /** Runs a command line; returns what it answered. */
        List<String> run(CommandSourceStack src, String line) {
            int before = src.messages.size();
            game.server.getCommands().performPrefixedCommand(src, line);
            return src.messages.subList(before, src.messages.size()).stream().map(Component::getString).toList();
        }

        List<String> run(String line) {
            return run(console, line);
        }
    }

    static List<String> chat(ServerPlayer p) {
        return p.chat.stream().map(Component::getString).toList();
    }

    @Test
    void listFreeAndImpoundFindPlacesByNameForOperatorsOnly(@TempDir Path dir) {
        Game game = new Game(dir);
        ServerPlayer pilot = game.join("Pilot", 0);
        CommandSourceStack console = game.server.createCommandSourceStack();
        assertEquals(0, game.server.getCommands().performPrefixedCommand(console, "/skyport list"));
        assertEquals("Nothing to list", console.messages.getLast().getString());

        Port port = new Port(game, pilot);
        // Not an operator: the tree is not there for him.
        assertEquals(List.of("Unknown or incomplete command: skyport list"), port.run(pilot.createCommandSourceStack(), "/skyport list"));

        port.land(pilot, "Alpha");
        assertEquals(List.of("■ 0, 64, 10 at 0, 64, 10, range 256, armistice No",
                "   • H1: Air and ground, M 13x13x13, Parked - Alpha (Pilot)"), port.run("/skyport list"));

        assertEquals(List.of("No place named H9"), port.run("/skyport free H9"));
        assertEquals(List.of("H1 freed"), port.run("/skyport free h1"));
        assertTrue(port.data.byPlace.isEmpty());
        assertEquals("[ATC] An admin freed H1", chat(pilot).getLast());
        assertEquals(List.of("H1 is already free"), port.run("/skyport free H1"));

        // The freed ship still sits on H1: impound adopts it and, nobody aboard, stores it at once.
        assertEquals(List.of("Impound ordered on H1"), port.run("/skyport impound H1"));
        StoredShip s = port.data.stored.values().iterator().next();
        assertTrue(s.impounded);
        assertEquals("Alpha", s.shipName);
        assertTrue(SableBridge.intersecting(game.level, port.data.places.get(Port.PLACE).aabb()).isEmpty());
        assertEquals(List.of("Nothing on H1"), port.run("/skyport impound H1"));
    }

    @Test
    void storedWaiveAndRecoverFindShipsByIdPrefix(@TempDir Path dir) {
        Game game = new Game(dir);
        ServerPlayer pilot = game.client("Pilot", 0);
        Port port = new Port(game, pilot);
        assertEquals(List.of("Nothing to list"), port.run("/skyport stored"));

        port.land(pilot, "Alpha");
        port.run("/skyport impound H1");
        List<String> listed = port.run("/skyport stored");
        assertEquals(1, listed.size());
        String prefix = listed.getFirst().substring(0, 8);
        assertEquals(prefix + " Alpha (Pilot) 10 blocks at 0, 64, 10 [impounded]", listed.getFirst());
        StoredShip s = port.data.stored.values().iterator().next();
        assertTrue(s.id.toString().startsWith(prefix));

        assertEquals(List.of("No impounded vehicle z"), port.run("/skyport waive z"));
        assertEquals(List.of("Fee waived for Alpha"), port.run("/skyport waive " + prefix.substring(0, 3)));
        assertFalse(s.impounded);
        // Only impounded ships are waived.
        assertEquals(List.of("No impounded vehicle " + prefix), port.run("/skyport waive " + prefix));

        // The pilot calls it back at the terminal; once delivered, stored lists it among recent deliveries.
        PacketDistributor.sendToServer(new Net.AsopAction(Port.TERMINAL, 1, s.id, null));
        game.ticks(20 * SkyConfig.DELIVERY_SECONDS.get() + 40);
        assertTrue(port.data.recent.containsKey(s.id));
        assertEquals(List.of(prefix + " Alpha (Pilot) recently delivered"), port.run("/skyport stored"));

        // Recover refuses while the delivered ship is in the world, and takes it back once it is lost.
        assertEquals(List.of("No recent delivery " + prefix), port.run("/skyport recover " + prefix));
        ServerSubLevel delivered = SableBridge.find(game.level, s.shipId());
        SubLevelContainer.getContainer(game.level).removeSubLevel(delivered, SubLevelRemovalReason.REMOVED);
        assertEquals(List.of("No recent delivery f" + prefix), port.run("/skyport recover f" + prefix));
        assertEquals(List.of("Alpha is back in storage"), port.run("/skyport recover " + prefix.substring(0, 5)));
        assertSame(s, port.data.stored.get(s.id));
        assertTrue(port.data.recent.isEmpty());
    }

    /** Clicks the button labelled label in the row showing name (or anywhere when name is null). */
    static void click(String name, String label) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = mc.renderFrame();
        GuiGraphics.Draw row = name == null ? null : g.find(name);
        GuiGraphics.Draw b = g.draws.stream().filter(d -> label.equals(d.text()) && !d.kind().equals("blit")
                && (row == null || d.y0() >= row.y0() && d.y0() <= row.y0() + 8)).findFirst().orElseThrow(() -> new AssertionError(label + " in " + g.texts()));
        mc.mouseClicked((b.x0() + b.x1()) / 2.0, (b.y0() + b.y1()) / 2.0, 0);
    }

    static List<String> shown() {
        return Minecraft.getInstance().renderFrame().texts();
    }

    @Test
    void adminScreenListsEveryVehicleAndItsButtonsAct(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        ServerPlayer pilot = game.client("Pilot", 0);
        Port port = new Port(game, pilot);
        StoredShip alpha = port.autoStored(port.land(pilot, "Alpha"));
        assertTrue(Files.exists(dir.resolve("data/create_garage/ships/" + alpha.id + ".dat")));
        // Operators only: the console has no screen, the pilot no command, and the server drops his clicks.
        assertEquals(List.of("A player is required to run this command here"), port.run("/skyport admin"));
        assertEquals(List.of("Unknown or incomplete command: skyport admin"), port.run(pilot.createCommandSourceStack(), "/skyport admin"));
        PacketDistributor.sendToServer(new Net.AdminAction(4, alpha.id));
        assertTrue(port.data.stored.containsKey(alpha.id));
        assertTrue(pilot.payloads.stream().noneMatch(p -> p instanceof Net.AdminView));

        UUID bravo = port.land(pilot, "Bravo").ship;
        ServerPlayer admin = Port.off(game.client("Admin", 2));
        port.run(admin.createCommandSourceStack(), "/skyport admin");
        Minecraft mc = Minecraft.getInstance();
        assertInstanceOf(AdminScreen.class, mc.screen);
        List<String> all = shown();
        assertTrue(all.containsAll(List.of("1 stored, 1 parked, 0 impounded, 10 blocks", "Alpha", "Bravo", "Stored", "Parked")), all::toString);

        // Search and filters narrow the rows.
        click(null, "Search...");
        mc.type("BRA");
        assertTrue(shown().contains("Bravo") && !shown().contains("Alpha"));
        for (int i = 0; i < 3; i++) mc.keyPressed(GLFW.GLFW_KEY_BACKSPACE);
        click(null, "Stored");
        assertTrue(shown().contains("Alpha") && !shown().contains("Bravo"));
        click(null, "Impounded");
        assertTrue(shown().contains("No vehicles"));
        click(null, "All");

        // TP: above the place of a parked ship, above the site of a stored one.
        PlaceInfo h1 = port.data.places.get(Port.PLACE);
        click("Bravo", "TP");
        assertEquals(h1.max.getY() + 2, admin.getY());
        assertTrue(h1.aabb().contains(admin.getX(), h1.min.getY(), admin.getZ()));
        click("Alpha", "TP");
        assertEquals(Port.SITE.getCenter().add(0, 2, 0), admin.position());

        // Impound the parked ship (empty: stored at once), then waive its fee.
        click("Bravo", "Impound");
        StoredShip b = port.data.storedHolding(bravo);
        assertTrue(b.impounded);
        assertTrue(shown().contains("2 stored, 0 parked, 1 impounded, 20 blocks"));
        click("Bravo", "Waive fee");
        assertFalse(b.impounded);
        assertTrue(shown().contains("2 stored, 0 parked, 0 impounded, 20 blocks"));

        // Refresh shows a ship parked since; Free releases its place.
        UUID charlie = port.land(pilot, "Charlie").ship;
        assertFalse(shown().contains("Charlie"));
        click(null, "Refresh");
        assertTrue(shown().contains("Charlie"));
        click("Charlie", "Free place");
        assertNull(port.data.byShip(charlie));
        assertFalse(shown().contains("Charlie"));

        // Delete takes two clicks; the ship file goes with the record.
        click("Alpha", "Delete");
        assertTrue(port.data.stored.containsKey(alpha.id));
        click("Alpha", "Sure?");
        assertFalse(port.data.stored.containsKey(alpha.id));
        assertFalse(Files.exists(dir.resolve("data/create_garage/ships/" + alpha.id + ".dat")));
        assertEquals("[ATC] Deleted Alpha of Pilot", chat(admin).getLast());
        assertFalse(shown().contains("Alpha"));
    }
}

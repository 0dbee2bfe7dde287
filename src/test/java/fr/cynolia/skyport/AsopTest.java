/*
 * Runs the ASOP jobs end to end in a Game: storing a parked ship, waiting for an assembly to
 * finish, the terminal list and its 3D preview, calling a ship back to a chosen place, jointed and
 * docked vehicles, and transfers between sites. The static helpers build the world in order. port
 * lays a site, a terminal and a stone pad; ship builds a small sub-level; park fits a transponder
 * and parks the ship; stored runs the store from the terminal screen. draw and press find the
 * rendered screen text and click it as the attached client would, and said and last read the
 * player's chat.
 */
package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.block.JointBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.assemblageprogressif.StagedAssembly;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.net.Preview;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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

/** ASOP jobs through the game: store (and the assembly wait), list and preview, call and delivery, transfer. */
class AsopTest {
    /**
     * PLACE sits at floor height, one below the terminal and site control blocks, so a ship parked
     * on it rests at y 64.
     */
    static final BlockPos PLACE = new BlockPos(0, 63, 0), TERMINAL = new BlockPos(-9, 64, 0), SITE = new BlockPos(-9, 64, 4);

    /**
     * The config file is written before the Game is built, so the server reads it at start; an
     * empty string keeps the defaults.
     */
    static Game boot(Path dir, String config) throws Exception {
        Files.createDirectories(dir.resolve("serverconfig"));
        Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), config);
        return new Game(dir);
    }

    static void put(Game g, ServerPlayer p, BlockPos pos, net.minecraft.world.level.ItemLike item) {
        // Stone is set under the target first, so the item has a block to be placed against.
        g.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        g.place(p, pos, item);
    }

    /** A site control block and an ASOP terminal, then a stone pad 11x11 with a place block in its middle. */
    static void port(Game g, ServerPlayer p, BlockPos site, BlockPos terminal, BlockPos place) {
        // Five blocks on each side of the place gives the 11x11 pad.
        port(g, p, site, terminal, place, 5, 5, 5, 5);
    }

    /** The pad spans x from place - w to place + e, z from place - n to place + s. */
    static void port(Game g, ServerPlayer p, BlockPos site, BlockPos terminal, BlockPos place, int w, int e, int n, int s) {
        if (site != null) put(g, p, site, Reg.SITE_CONTROL_ITEM.get());
        if (terminal != null) put(g, p, terminal, Reg.ASOP_TERMINAL_ITEM.get());
        // The centre (0, 0) is skipped because the place block goes there last, and put also lays
        // stone under it.
        for (int x = -w; x <= e; x++)
            for (int z = -n; z <= s; z++)
                if (x != 0 || z != 0) g.level.setBlock(place.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        put(g, p, place, Reg.PLACE_ITEM.get());
    }

    /** A 3x5 deck of planks with a barrel on its far end; its plot corner lands at (x, y, z). */
    static ServerSubLevel ship(Game g, double x, double y, double z) {
        // A fresh sub-level is allocated and built in plot coordinates from its centre block, then
        // its rigid body is moved so that corner sits at (x, y, z).
        ServerSubLevel s = SubLevelContainer.getContainer(g.level).allocate(null);
        BlockPos o = s.getPlot().getCenterBlock();
        for (int dx = 0; dx < 3; dx++)
            for (int dz = 0; dz < 5; dz++) g.level.setBlock(o.offset(dx, 0, dz), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
        // The barrel sits one up on the last row of the deck, at plot offset (1, 1, 4), where the
        // store and preview tests look for it.
        g.level.setBlock(o.offset(1, 1, 4), Blocks.BARREL.defaultBlockState(), 3);
        RigidBodyHandle.of(s).teleport(new Vector3d(x, y, z), new Quaterniond());
        return s;
    }

    /** The owner puts a transponder on the ship's first plank, asks the tower from its panel, and the ship sits still until parked. */
    static void park(Game g, ServerPlayer p, ServerSubLevel s) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        g.click(p, s.getPlot().getCenterBlock(), Direction.UP);
        // The transponder lands on top of the clicked plank, so its panel is addressed at the
        // centre block plus one; action 5 calls the tower.
        PacketDistributor.sendToServer(new Net.TransponderAction(s.getPlot().getCenterBlock().above(), 5, ""));
        // 80 ticks give the still ship time to be parked.
        g.ticks(80);
    }

    /** The usual world: a port, the owner at its terminal (client attached), a ship parked on H1. */
    static ServerSubLevel parked(Game g, ServerPlayer p) {
        // The owner stands one block off the terminal at (-9, 64, 0), close enough to use it.
        p.teleportTo(-8, 64, 1);
        port(g, p, SITE, TERMINAL, PLACE);
        // With its corner at (-1, 64, -2), the 3x5 deck lies over the place block at (0, 63, 0).
        ServerSubLevel s = ship(g, -1, 64, -2);
        park(g, p, s);
        assertEquals(ResState.PARKED, SkyportData.get(g.level).byShip(s.getUniqueId()).state);
        return s;
    }

    /** Parked, then stored from the terminal's screen. */
    static StoredShip stored(Game g, ServerPlayer p) {
        parked(g, p);
        g.use(p, TERMINAL);
        press("Store");
        // The test world starts with no stored ships, so the first record is the one just made.
        return SkyportData.get(g.level).stored.values().iterator().next();
    }

    static GuiGraphics.Draw draw(String text) {
        // Only text draws count; blit draws are skipped. The result is null when no such text is
        // on the current frame.
        return Minecraft.getInstance().renderFrame().draws.stream()
                .filter(d -> text.equals(d.text()) && !d.kind().equals("blit")).findFirst().orElse(null);
    }

    /** Clicks the screen text as a player would. */
    static void press(String text) {
        GuiGraphics.Draw d = draw(text);
        assertNotNull(d, text);
        // Presses at the centre of the text's box and then releases there, since the screen may
        // act on either event.
        double x = (d.x0() + d.x1()) / 2.0, y = (d.y0() + d.y1()) / 2.0;
        Minecraft.getInstance().screen.mouseClicked(x, y, 0);
        Minecraft.getInstance().screen.mouseReleased(x, y, 0);
    }

    static String last(ServerPlayer p) {
        // Returns an empty string when the player has no chat yet, so it is safe to use in
        // assertion messages.
        return p.chat.isEmpty() ? "" : p.chat.get(p.chat.size() - 1).getString();
    }

    static boolean said(ServerPlayer p, String text) {
        return p.chat.stream().map(Component::getString).anyMatch(s -> s.contains(text));
    }

    @Test
    void storeTakesTheParkedShipOutOfTheWorld(@TempDir Path dir) throws Exception {
        // maxBlocks is 20, just above the 17 blocks of the standard ship.
        Game g = boot(dir, "[asop]\nmaxBlocks = 20\n");
        ServerPlayer p = g.client("Owner", 0);
        ServerSubLevel s = parked(g, p);
        BlockPos o = s.getPlot().getCenterBlock();

        // Another player at the terminal has nothing to store there.
        ServerPlayer other = g.client("Other", 0);
        other.teleportTo(-8, 64, -1);
        g.use(other, TERMINAL);
        assertNotNull(draw("No vehicle to store here"));
        // A store request sent straight to the server brings the same refusal into the other
        // player's chat.
        PacketDistributor.sendToServer(new Net.AsopAction(TERMINAL, 0, new UUID(0, 0)));
        assertTrue(said(other, "No vehicle to store here"));

        // Too big with five more blocks built on: refused with the count.
        Minecraft.getInstance().attach(p);
        // The standard ship counts 17 blocks: 15 planks, the barrel and the transponder. Five more
        // stones make 22, which is over the limit of 20, so the store is refused and the ship
        // stays.
        for (int i = 0; i < 5; i++) g.level.setBlock(o.offset(2, 1, i), Blocks.STONE.defaultBlockState(), 3);
        g.use(p, TERMINAL);
        assertNotNull(draw("Store " + SableBridge.name(s) + " here"), "the screen offers the parked ship");
        press("Store");
        assertTrue(said(p, "Too big to store: 22 / 20 blocks"), () -> last(p));
        assertFalse(s.isRemoved());

        for (int i = 0; i < 5; i++) g.level.setBlock(o.offset(2, 1, i), Blocks.AIR.defaultBlockState(), 3);
        press("Store");
        SkyportData data = SkyportData.get(g.level);
        assertEquals(1, data.stored.size());
        StoredShip st = data.stored.values().iterator().next();
        assertTrue(said(p, st.shipName + " stored at"));
        // The stored record keeps the 17 blocks, a 3x2x5 size and the owner.
        assertEquals(List.of(17, 3, 2, 5, p.getUUID()), List.of(st.blocks, st.sx, st.sy, st.sz, st.owner));
        // The ship's blocks are written to a file named by the record id under
        // data/create_garage/ships.
        assertTrue(Files.isRegularFile(dir.resolve("data/create_garage/ships/" + st.id + ".dat")));
        assertTrue(s.isRemoved());
        assertNull(SableBridge.find(g.level, s.getUniqueId()));
        // Both the deck and the barrel are gone from the plot.
        assertTrue(g.level.getBlockState(o).isAir() && g.level.getBlockState(o.offset(1, 1, 4)).isAir());
        assertTrue(data.byPlace.isEmpty(), "the place is free again");
        assertNotNull(draw("Stored vehicles (1)"), "the screen is refreshed with the stored ship");
    }

    @Test
    void storeWaitsForTheAssemblyToFinish(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer p = g.client("Owner", 0);
        ServerSubLevel s = parked(g, p);
        // Starting a staged assembly keeps the store pending; finish is in the finally block so
        // the assembly is closed even if an assertion fails.
        StagedAssembly.start(s);
        try {
            g.use(p, TERMINAL);
            press("Store");
            g.ticks(100);
            assertFalse(s.isRemoved());
            // While the ship is assembling, the store is only flagged to happen later.
            assertTrue(SkyportData.get(g.level).byShip(s.getUniqueId()).storeWhenEmpty);
        } finally {
            StagedAssembly.finish(s);
        }
        // Once the assembly finishes, one second of ticks is enough for the flagged store to run.
        g.ticks(20);
        assertTrue(s.isRemoved());
        assertEquals(1, SkyportData.get(g.level).stored.size());
    }

    @Test
    void terminalListsStoredShipsAndShowsTheirPreview(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer p = g.client("Owner", 0);
        StoredShip st = stored(g, p);
        // The screen left open by stored() is closed, so using the terminal opens a fresh list.
        Minecraft.getInstance().setScreen(null);

        g.use(p, TERMINAL);
        assertNotNull(draw(st.shipName));
        // Each card's second line is the size, the block count and the site name.
        assertNotNull(draw("3x2x5 - 17 blocks - " + st.siteName));
        // The card's picture is asked from the server, built from the ship file, and comes back.
        Preview.Model model = null;
        // Polls up to 100 times: a rendered frame asks for the preview, a tick lets the server
        // answer, and a short sleep separates the polls. The loop stops at the first Preview.Model
        // payload.
        for (int i = 0; i < 100 && model == null; i++) {
            Minecraft.getInstance().renderFrame();
            g.ticks(1);
            Thread.sleep(5);
            model = p.payloads.stream().filter(Preview.Model.class::isInstance).map(Preview.Model.class::cast).findFirst().orElse(null);
        }
        assertNotNull(model);
        assertEquals(List.of(st.id, 3, 2, 5), List.of(model.id(), model.sx(), model.sy(), model.sz()));
        List<Preview.Dot> dots = model.bodies().get(0).dots();
        // Dots use plot-relative coordinates, so the barrel shows at (1, 1, 4); the transponder
        // dot carries a tag.
        assertTrue(dots.stream().anyMatch(d -> d.state().is(Blocks.BARREL) && d.x() == 1 && d.y() == 1 && d.z() == 4), dots.toString());
        assertTrue(dots.stream().anyMatch(d -> d.state().is(Reg.TRANSPONDER.get()) && d.tag() != null));
        // Clicking the card opens the 3D view.
        GuiGraphics.Draw badge = Minecraft.getInstance().renderFrame().draws.stream()
                .filter(d -> "S".equals(d.text())).findFirst().orElseThrow();
        // The click lands 10 pixels left of and 5 above the "S" badge, on the card itself.
        Minecraft.getInstance().screen.mouseClicked(badge.x0() - 10, badge.y0() - 5, 0);
        // The 3D view shows the owner's name where the list shows the site.
        assertNotNull(draw("3x2x5 - 17 blocks - Owner"));
        assertNotNull(draw("Back"));

        // Another player is told nothing of someone else's ship.
        ServerPlayer other = g.client("Other", 0);
        other.teleportTo(-8, 64, -1);
        g.use(other, TERMINAL);
        assertNotNull(draw("Stored vehicles (0)"));
    }

    @Test
    void callDeliversTheShipToTheChosenPlaceOnceClear(@TempDir Path dir) throws Exception {
        // Delivery and the blocking delay are cut to 2 seconds so the test runs in a few seconds
        // of ticks.
        Game g = boot(dir, "[asop]\ndeliverySeconds = 2\n[impound]\nblockSeconds = 2\n");
        ServerPlayer p = g.client("Owner", 0);
        StoredShip st = stored(g, p);
        // A second pad, H2, centred at z 16, with no site control or terminal of its own.
        port(g, p, null, null, new BlockPos(0, 63, 16));
        SkyportData data = SkyportData.get(g.level);

        // Someone else calling it is refused.
        ServerPlayer other = g.client("Other", 0);
        other.teleportTo(-8, 64, -1);
        // The other player's client sends the call, and the server refuses it because he is not
        // the owner.
        PacketDistributor.sendToServer(new Net.AsopAction(TERMINAL, 1, st.id, null));
        assertTrue(said(other, "Only the owner can do that. Owner"), () -> last(other));
        assertTrue(data.byPlace.isEmpty());

        // A walker stands where the ship is to appear, on H2.
        other.teleportTo(0.5, 64, 16.5);
        Minecraft.getInstance().attach(p);
        g.use(p, TERMINAL);
        press("Map");
        press("H2");
        assertNotNull(draw("Chosen: H2"));
        press("Call here");
        Reservation r = preparing(data, st);
        assertEquals(new BlockPos(0, 63, 16), r.place);
        assertEquals(ResState.PREPARING, r.state);
        assertTrue(said(p, "Preparing " + st.shipName + ": ready in 2 s at H2"));
        assertNotNull(Minecraft.getInstance().renderFrame().find("Preparing: "), "the list shows the countdown");

        g.ticks(60);
        assertTrue(other.payloads.stream().anyMatch(Net.Warn.class::isInstance), "the walker is warned");
        assertTrue(said(other, "You were moved out of the way of " + st.shipName + " at H2"));
        // H2 covers z 11 to 21, so being moved off it means ending up outside that range, with a
        // block to spare.
        assertTrue(other.getZ() < 10 || other.getZ() > 22, "moved off H2: " + other.position());
        g.ticks(20);
        assertEquals(ResState.READY, r.state);
        assertTrue(said(p, st.shipName + " delivered to H2: board within 5 min"));
        assertTrue(data.stored.isEmpty());
        // The delivered record moves from stored to recent as the same object.
        assertSame(st, data.recent.get(st.id));

        ServerSubLevel back = SableBridge.find(g.level, r.ship);
        assertNotNull(back);
        BlockPos o = back.getPlot().getCenterBlock();
        assertSame(Blocks.BARREL, g.level.getBlockState(o.offset(1, 1, 4)).getBlock());
        // The transponder is restored one block above the plot centre and keeps its owner.
        assertEquals(p.getUUID(), ((TransponderBlockEntity) g.level.getBlockEntity(o.above())).owner);
        // Centred on H2 (x -5..5, z 11..21), on its floor.
        var box = SableBridge.worldBox(back);
        // The delivered ship is centred on the H2 place block at (0, 63, 16), which is block
        // centre (0.5, 16.5), and rests just above the floor at y 64.
        assertEquals(0.5, box.getCenter().x, 1e-6);
        assertEquals(16.5, box.getCenter().z, 1e-6);
        assertEquals(64.05, box.minY, 1e-6);
    }

    @Test
    void storeTakesAJointedVehicleWholeAndRefusesADockedOne(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "[asop]\ndeliverySeconds = 2\n");
        ServerPlayer p = g.client("Owner", 0);
        p.teleportTo(-8, 64, 1);
        port(g, p, SITE, TERMINAL, PLACE);
        ServerSubLevel s = ship(g, -1, 64, -2);
        // A one-block rotor above the deck, jointed to it: a bearing on the deck and its head on the rotor link the two.
        ServerSubLevel rotor = SubLevelContainer.getContainer(g.level).allocate(null);
        RigidBodyHandle.of(rotor).teleport(new Vector3d(0, 66, -1), new Quaterniond());
        joint(g, JointBlockEntity.BEARING, rotor.getPlot().getCenterBlock(), s);
        // Each side has a bearing linked to the other, so the store treats deck and rotor as one
        // vehicle.
        joint(g, JointBlockEntity.BEARING, s.getPlot().getCenterBlock().offset(1, 1, 1), rotor);
        park(g, p, s);
        g.use(p, TERMINAL);
        press("Store");

        SkyportData data = SkyportData.get(g.level);
        StoredShip st = data.stored.values().iterator().next();
        assertTrue(s.isRemoved() && rotor.isRemoved(), "both parts leave the world");
        assertEquals(2, st.parts.size());
        assertEquals(2, fr.cynolia.skyport.data.ShipFiles.read(g.level, st.id).size());
        // Two bearings add to the 17 blocks to make 19, and the rotor raises the height from 2 to
        // 3.
        assertEquals(List.of(19, 3, 3, 5), List.of(st.blocks, st.sx, st.sy, st.sz), "the bounds cover the rotor");

        PacketDistributor.sendToServer(new Net.AsopAction(TERMINAL, 1, st.id, null));
        g.ticks(80);
        assertEquals(ResState.READY, data.byShip(s.getUniqueId()).state);
        ServerSubLevel back = SableBridge.find(g.level, s.getUniqueId()), top = SableBridge.find(g.level, rotor.getUniqueId());
        assertNotNull(top, "the rotor is delivered with the deck");
        // After delivery, the rotor sits 2 blocks above the deck, the same offset it had before
        // the store.
        assertEquals(SableBridge.worldBox(back).minY + 2, SableBridge.worldBox(top).minY, 1e-6);
        // chain returns the deck first and then the rotor joined to it.
        assertEquals(List.of(back, top), fr.cynolia.skyport.sable.ShipVault.chain(back));

        // A docking connector holding another ship: refused, and neither ship moves.
        ServerSubLevel moored = ship(g, 20, 64, 20);
        // A docking connector on the delivered deck, linked to a separate ship, makes the store
        // refuse.
        joint(g, JointBlockEntity.DOCKING_CONNECTOR, back.getPlot().getCenterBlock().offset(2, 1, 0), moored);
        g.use(p, TERMINAL);
        press("Store");
        assertTrue(said(p, st.shipName + " is docked: undock it first"), () -> last(p));
        assertFalse(back.isRemoved() || moored.isRemoved());

        // Someone standing on the rotor, lifted well clear of the deck, is still aboard: the store waits.
        RigidBodyHandle.of(top).teleport(new Vector3d(0, 72, -1), new Quaterniond());
        ServerPlayer crew = g.join("Crew", 0);
        var rotorBox = SableBridge.worldBox(top);
        crew.teleportTo(rotorBox.getCenter().x, rotorBox.maxY, rotorBox.getCenter().z);
        g.use(p, TERMINAL);
        press("Store");
        assertTrue(said(p, st.shipName + " will be stored once everyone is off"), () -> last(p));
    }

    /** The host makes a joint: its block at pos, linked to the other sub-level. */
    static void joint(Game g, net.minecraft.world.level.block.Block block, BlockPos pos, ServerSubLevel other) {
        // The block is set first, then its block entity is linked to the other sub-level.
        g.level.setBlock(pos, block.defaultBlockState(), 3);
        ((JointBlockEntity) g.level.getBlockEntity(pos)).link(other);
    }

    static Reservation preparing(SkyportData data, StoredShip st) {
        // Finds the reservation that is preparing the delivery of this stored ship and fails the
        // test when there is none.
        Reservation r = fr.cynolia.skyport.atc.Asop.preparing(data, st.id);
        assertNotNull(r);
        return r;
    }

    @Test
    void transferMovesAStoredShipToAnotherSite(@TempDir Path dir) throws Exception {
        // One second per 500 blocks; the far site is exactly 500 blocks east, so the transfer
        // takes 1 second.
        Game g = boot(dir, "[asop]\ntransferSecondsPer500Blocks = 1\n");
        ServerPlayer p = g.client("Owner", 0);
        StoredShip st = stored(g, p);
        BlockPos farSite = SITE.offset(500, 0, 0), farTerminal = TERMINAL.offset(500, 0, 0);
        port(g, p, farSite, farTerminal, PLACE.offset(500, 0, 0));

        // Here it is already.
        PacketDistributor.sendToServer(new Net.AsopAction(TERMINAL, 2, st.id));
        assertTrue(said(p, st.shipName + " is already at " + st.siteName));

        // The owner walks to the far terminal so he can use it.
        p.teleportTo(farTerminal.getX() + 1, 64, 1);
        g.use(p, farTerminal);
        assertNotNull(draw("3x2x5 - at " + st.siteName));
        press("Transfer here");
        String far = SkyportData.get(g.level).sites.get(farSite).display();
        assertTrue(said(p, st.shipName + " moves from " + st.siteName + " to " + far + " in 1 s"), () -> last(p));
        assertNotNull(draw("3x2x5 - going to " + far));
        // Sleeps past the 1-second transfer, then ticks, so arrival is checked after both wall
        // time and a second of game ticks.
        Thread.sleep(1100);
        g.ticks(20);
        assertTrue(said(p, st.shipName + " arrived at " + far));
        // The same stored record now points at the far site, which offers Call in place of
        // Transfer.
        assertEquals(farSite, st.site);
        g.use(p, farTerminal);
        assertNotNull(draw("Call"));
    }
}

/*
 * Runs the landing flow end to end inside a booted Game. The helpers write a server config, lay a
 * stone pad under a place block and build a plank ship sub-level that they teleport. They also
 * seat the pilot on a pig aboard and click a transponder onto the deck. Each test then moves the
 * ship between ticks and checks the reservation in SkyportData, the place block's OPEN state and
 * comparator output, and the chat or action-bar translation keys. Client-side steps go through the
 * Minecraft instance: key presses, panel buttons, HUD lines, drawn text, particles and line
 * vertices.
 */
package fr.cynolia.skyport;

import static fr.cynolia.skyport.AsopTest.draw;
import static fr.cynolia.skyport.AsopTest.press;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.block.EntryKioskBlock;
import fr.cynolia.skyport.block.PlaceBlock;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.client.GuidanceClient;
import fr.cynolia.skyport.client.HudLayer;
import fr.cynolia.skyport.client.TransponderScreen;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Transponder, landing request and reservation lifecycle, entry kiosk, HUD, guidance and warnings, run as the game runs them. */
class LandingTest {
    /** A pad's place block; the 9x9 stone pad around it gives the zone x -4..4, y 64..72, z -4..4. */
    static final BlockPos PAD = new BlockPos(0, 64, 0);

    /**
     * The config file is written before the Game is built, so the server finds these settings when
     * it starts. An empty string gives a file with no settings in it.
     */
    static Game boot(Path dir, String config) throws Exception {
        Files.createDirectories(dir.resolve("serverconfig"));
        Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), config);
        return new Game(dir);
    }

    /** A stone pad (2r+1 square) under the place block the player puts in its middle. */
    static void pad(Game g, ServerPlayer p, BlockPos place, int r) {
        // Flag 3 on setBlock both updates neighbours and sends the change to clients. With r = 4,
        // x and z run from -4 to 4 at y 63, the floor under the 9x9 zone described on PAD.
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) g.level.setBlock(place.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        g.place(p, place, Reg.PLACE_ITEM.get());
    }

    /** A 3x1x3 deck of planks; its plot corner lands at (x, y, z). */
    static ServerSubLevel ship(Game g, double x, double y, double z) {
        // The deck is set at the plot's center block in plot space. move then places the rigid
        // body in the world, so world positions come only from the teleport.
        ServerSubLevel s = SubLevelContainer.getContainer(g.level).allocate(null);
        BlockPos o = s.getPlot().getCenterBlock();
        for (int dx = 0; dx < 3; dx++)
            for (int dz = 0; dz < 3; dz++) g.level.setBlock(o.offset(dx, 0, dz), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
        // The new plot has not been placed yet, so the caller's coordinates set where the deck
        // ends up.
        move(s, x, y, z);
        return s;
    }

    /** Moves the ship, and the entities aboard (with their riders) by the same offset. */
    static void move(ServerSubLevel s, double x, double y, double z, Entity... aboard) {
        Vector3d at = s.logicalPose().position();
        // The offset is taken from the pose before the teleport, so entities aboard keep their
        // spot on deck. For example, moving the ship from x 80 to x 30 shifts each passed entity
        // by -50 in x.
        double dx = x - at.x, dy = y - at.y, dz = z - at.z;
        // The identity quaternion also clears any rotation, so the deck always ends up level.
        RigidBodyHandle.of(s).teleport(new Vector3d(x, y, z), new Quaterniond());
        for (Entity e : aboard) e.setPos(e.getX() + dx, e.getY() + dy, e.getZ() + dz);
    }

    /** The player sits in a seat on the ship's deck (a driver). */
    static Entity seat(Game g, ServerPlayer p, ServerSubLevel s) {
        // A pig is used as the seat. It is placed at the center of the ship's bounding box, one
        // block above its bottom, so it stands on the deck.
        Entity pig = EntityType.PIG.create(g.level);
        var c = s.boundingBox().toMojang().getCenter();
        pig.setPos(c.x, s.boundingBox().toMojang().minY + 1, c.z);
        g.level.addFreshEntity(pig);
        p.startRiding(pig);
        return pig;
    }

    /**
     * Clicking the top face of the plot's center block puts the transponder on the block above it.
     * The tests read the transponder from that position.
     */
    static void transponder(Game g, ServerPlayer p, ServerSubLevel s) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        g.click(p, s.getPlot().getCenterBlock(), Direction.UP);
    }

    /** Translation keys (without the mod prefix) of the messages. */
    static List<String> keys(List<Component> messages) {
        // Components are walked depth first, siblings included, so the keys come out in the order
        // they appear in each message.
        List<String> out = new ArrayList<>();
        for (Component c : messages) collect(c, out);
        return out;
    }

    private static void collect(Component c, List<String> out) {
        // The create_garage.atc key is dropped and the mod prefix is stripped, so a message reads
        // as, for example, transponder.registered.
        if (c.getContents() instanceof TranslatableContents t && !t.getKey().equals("create_garage.atc"))
            out.add(t.getKey().replace("create_garage.", ""));
        for (Component s : c.getSiblings()) collect(s, out);
    }

    /**
     * Presses L, the key this client uses for the landing request. The tick afterwards lets the
     * client act on the press and send the request.
     */
    static void pressRequestKey() {
        Minecraft mc = Minecraft.getInstance();
        mc.keyPressed(GLFW.GLFW_KEY_L);
        mc.tick();
    }

    /**
     * Returns null when the ship has no reservation; the tests rely on that null after a cancel or
     * departure.
     */
    static Reservation res(Game g, ServerSubLevel s) {
        return SkyportData.get(g.level).byShip(s.getUniqueId());
    }

    /** Clicks the screen's n-th text box, empties it and types the text. */
    static void type(int box, String text) {
        // Clicks one pixel inside the widget's top-right corner to focus it. Forty backspaces then
        // clear up to 40 old characters before the new text is typed.
        Minecraft mc = Minecraft.getInstance();
        AbstractWidget w = mc.screen.children().get(box);
        mc.mouseClicked(w.getX() + w.getWidth() - 1, w.getY() + 1, 0);
        for (int i = 0; i < 40; i++) mc.keyPressed(GLFW.GLFW_KEY_BACKSPACE);
        mc.type(text);
    }

    /** The pilot's pad, then their ship with their transponder, far out at (x, 70, -1), the pilot seated. */
    static ServerSubLevel flying(Game g, ServerPlayer pilot, double x) {
        pad(g, pilot, PAD, 4);
        ServerSubLevel s = ship(g, x, 70, -1);
        seat(g, pilot, s);
        transponder(g, pilot, s);
        // Chat is cleared after registration, so each test sees only the messages that follow its
        // own actions.
        pilot.chat.clear();
        return s;
    }

    @Test
    void transponderRegistersAShipAndItsPanelManagesIt(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer ann = g.client("Ann", 0), bob = g.join("Bob", 0);
        g.level.setBlock(new BlockPos(30, 63, 30), Blocks.STONE.defaultBlockState(), 3);
        // Placed on the ground rather than on a ship, the transponder is refused with only an
        // action-bar key.
        g.place(ann, new BlockPos(30, 64, 30), Reg.TRANSPONDER_ITEM.get());
        assertEquals(List.of("transponder.not_on_vehicle"), keys(ann.actionBar));

        pad(g, ann, PAD, 4);
        ServerSubLevel s = ship(g, 20, 64, -1);
        // With the plot corner at (20, 64, -1), this puts Ann standing on top of the deck.
        ann.teleportTo(21, 65, 0);
        transponder(g, ann, s);
        BlockPos tp = s.getPlot().getCenterBlock().above();
        TransponderBlockEntity be = (TransponderBlockEntity) g.level.getBlockEntity(tp);
        assertEquals(ann.getUUID(), be.owner);
        assertTrue(keys(ann.chat).containsAll(List.of("transponder.registered", "transponder.kind_default")));

        // Someone else's transponder on Ann's ship is refused, taken off and given back.
        bob.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        // Bob clicks another deck block two blocks over, so his block would sit at (2, 1, 2) from
        // the plot center.
        g.click(bob, s.getPlot().getCenterBlock().offset(2, 0, 2), Direction.UP);
        assertTrue(g.level.getBlockState(s.getPlot().getCenterBlock().offset(2, 1, 2)).isAir());
        assertTrue(bob.getInventory().items.stream().anyMatch(i -> i.is(Reg.TRANSPONDER_ITEM.get())));
        assertEquals(List.of("transponder.taken"), keys(bob.chat));

        g.use(ann, tp);
        assertInstanceOf(TransponderScreen.class, Minecraft.getInstance().screen);
        // Box 0 holds the ship's name, box 1 a crew member and box 2 the new owner, as the steps
        // below use them.
        type(0, "Falcon");
        press("Rename");
        assertEquals("Falcon", s.getName());
        press("Ground");
        assertEquals(VehicleKind.GROUND, g.level.getBlockState(tp).getValue(TransponderBlock.KIND));
        type(1, "Bob");
        press("Add");
        assertEquals(List.of("Bob"), List.copyOf(be.crew.values()));
        // The "x" button removes the crew entry that was just added.
        press("x");
        assertTrue(be.crew.isEmpty());

        // Call the tower, then cancel: the ship is close, so it goes straight to approach.
        press("Call the tower");
        assertEquals(ResState.APPROACH, res(g, s).state);
        press("Cancel request");
        assertNull(res(g, s));
        assertTrue(keys(ann.chat).contains("cancelled"));

        type(2, "Bob");
        press("Give");
        assertEquals(ann.getUUID(), be.owner);
        // Give alone leaves the owner unchanged; the ownership moves only on the second press,
        // labelled "Confirm?".
        press("Confirm?");
        assertEquals(bob.getUUID(), be.owner);
        assertTrue(keys(bob.chat).contains("transponder.received"));

        // Ann is no longer owner nor crew: her panel has no crew controls and the server refuses her.
        assertNull(draw("Add"));
        // Codes 2 and 5 are sent straight from the client, skipping the panel. The last two chat
        // keys show the server refuses the first as not owner and the second as not crew, and no
        // reservation appears.
        PacketDistributor.sendToServer(new Net.TransponderAction(tp, 2, "Ann"));
        PacketDistributor.sendToServer(new Net.TransponderAction(tp, 5, ""));
        assertEquals(List.of("transponder.not_owner", "transponder.not_crew"), keys(ann.chat.subList(ann.chat.size() - 2, ann.chat.size())));
        assertNull(res(g, s));
    }

    @Test
    void requestKeyLandsAndDepartsAShip(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer lia = g.client("Lia", 0);
        ServerSubLevel s = flying(g, lia, 80);
        Entity seat = lia.getVehicle();

        // At x 80 the ship is far out, so the request only gets ASSIGNED and the pad stays closed.
        pressRequestKey();
        Reservation r = res(g, s);
        assertEquals(ResState.ASSIGNED, r.state);
        // The comparator reads 2 while the place is assigned, 3 on approach, 4 once parked and 1
        // when the place is free again.
        assertEquals(2, Atc.comparator(g.level, PAD));
        assertFalse(g.level.getBlockState(PAD).getValue(PlaceBlock.OPEN));

        // The seat is passed in so the pilot moves with the ship. Ten ticks at x 30 are enough for
        // the server to move it to APPROACH and open the pad.
        move(s, 30, 70, -1, seat);
        g.ticks(10);
        assertEquals(ResState.APPROACH, r.state);
        assertTrue(g.level.getBlockState(PAD).getValue(PlaceBlock.OPEN));
        assertEquals(3, Atc.comparator(g.level, PAD));

        // A corner at (-1, 64, -1) puts the 3x3 deck over x and z -1..1, in the middle of the pad.
        // After 50 ticks there the ship counts as PARKED.
        move(s, -1, 64, -1, seat);
        g.ticks(50);
        assertEquals(ResState.PARKED, r.state);
        assertFalse(g.level.getBlockState(PAD).getValue(PlaceBlock.OPEN));
        assertEquals(4, Atc.comparator(g.level, PAD));

        // Pressing the same key while parked asks to depart instead of requesting a place.
        pressRequestKey();
        assertEquals(ResState.DEPARTING, r.state);
        assertTrue(g.level.getBlockState(PAD).getValue(PlaceBlock.OPEN));
        // At y 90 the ship is above the zone's top of 72, so the reservation ends and the pad
        // closes.
        move(s, -1, 90, -1, seat);
        g.ticks(10);
        assertNull(res(g, s));
        assertEquals(1, Atc.comparator(g.level, PAD));
        assertFalse(g.level.getBlockState(PAD).getValue(PlaceBlock.OPEN));
        assertEquals(List.of("assigned", "approach_nodoor", "landed_nodoor", "autostore_hint", "departure_cleared_nodoor", "departed"),
                keys(lia.chat));

        // Off the ship, the key only says so.
        lia.stopRiding();
        // Once Ann is off the ship and away from it, pressing the key only gives a notice on the
        // action bar.
        lia.teleportTo(200, 64, 200);
        g.ticks(10);
        pressRequestKey();
        assertEquals("key.not_aboard", keys(lia.actionBar).getLast());
    }

    @Test
    void autoApproachAssignsTheFreePlaceASlowShipClosesIn(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer ann = g.client("Ann", 0);
        ServerSubLevel s = flying(g, ann, 24);
        // The ship moves 2 blocks closer every 10 ticks, starting at x 22. The loop stops at the
        // first reservation or after x 12, so the assertion checks the place given at the first
        // distance where one was granted.
        for (int x = 22; x > 10 && res(g, s) == null; x -= 2) {
            move(s, x, 70, -1, ann.getVehicle());
            g.ticks(10);
        }
        assertEquals(PAD, res(g, s).place);
        assertTrue(keys(ann.chat).contains("assigned"));
    }

    @Test
    void entryKioskGivesAStillShipAPlaceAndPulses(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer ann = g.join("Ann", 0);
        pad(g, ann, PAD, 4);
        BlockPos kiosk = new BlockPos(0, 64, 20);
        g.place(ann, kiosk, Reg.ENTRY_KIOSK_ITEM.get());   // Ann looks south: the kiosk faces north
        assertTrue(SkyportData.get(g.level).kiosks.contains(kiosk));
        g.use(ann, kiosk);
        // Using the kiosk reports how many ground places are free; here there is one pad.
        assertEquals("[ATC] Spatioport Ann: 1 free ground places", ann.chat.getLast().getString());

        // The ship sits still at z 15, near the kiosk at z 20. Forty ticks let the kiosk give it a
        // ground place.
        ServerSubLevel s = ship(g, -1, 64, 15);
        g.ticks(40);
        Reservation r = res(g, s);
        assertEquals(kiosk, r.kiosk);
        assertEquals(VehicleKind.GROUND, r.kind);
        assertTrue(g.level.getBlockState(kiosk).getValue(EntryKioskBlock.POWERED));
        g.use(ann, kiosk);
        assertEquals("[ATC] Spatioport Ann: 0 free ground places", ann.chat.getLast().getString());
        // After 100 more ticks the kiosk's POWERED state has gone back to false, so the signal is
        // only a pulse.
        g.ticks(100);
        assertFalse(g.level.getBlockState(kiosk).getValue(EntryKioskBlock.POWERED));
    }

    @Test
    void hudShowsTheReservationAndTheArmistice(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer hal = g.client("Hal", 0);
        ServerSubLevel s = flying(g, hal, 80);
        pressRequestKey();
        // The ticks let the server send the HUD lines to the client.
        g.ticks(20);
        assertEquals(List.of("ATC Spatioport Hal", "Place H1 (M, Aircraft)", "Assigned  179 s", "81 m"),
                HudLayer.lines.stream().map(Component::getString).toList());
        List<String> drawn = Minecraft.getInstance().renderFrame().texts();
        assertTrue(drawn.containsAll(List.of("ATC Spatioport Hal", "Place H1 (M, Aircraft)", "81 m")), drawn.toString());

        // Hidden behind the transponder panel, where the pilot cancels: one empty update clears the HUD, then nothing more is sent.
        g.use(hal, s.getPlot().getCenterBlock().above());
        assertFalse(Minecraft.getInstance().renderFrame().texts().contains("81 m"));
        press("Cancel request");
        g.ticks(20);
        assertTrue(HudLayer.lines.isEmpty());
        // HudLines payloads are counted before and after 40 idle ticks. An equal count shows that,
        // once cleared, the HUD gets no further updates.
        long sent = hal.payloads.stream().filter(p -> p instanceof Net.HudLines).count();
        g.ticks(40);
        assertEquals(sent, hal.payloads.stream().filter(p -> p instanceof Net.HudLines).count());

        // The site's owner turns its armistice on; entering and leaving it shows on the action bar.
        hal.stopRiding();
        // This puts Hal inside the pad's zone, so turning the armistice on takes effect where he
        // stands.
        hal.teleportTo(2, 64, 2);
        PacketDistributor.sendToServer(new Net.EditSite(PAD, "Port", 256, true, 64, true, 24, false));
        g.ticks(20);
        assertEquals("armistice.enter", keys(hal.actionBar).getLast());
        assertTrue(HudLayer.lines.getLast().getString().startsWith("Armistice zone"));
        // Moving far outside the site makes the action bar report that Hal has left the armistice.
        hal.teleportTo(200, 64, 0);
        g.ticks(20);
        assertEquals("armistice.leave", keys(hal.actionBar).getLast());
    }

    @Test
    void guidanceDrawsTheWayAndWarningsShowUntilTheirDeadline(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer gus = g.client("Gus", 0);
        ServerSubLevel s = flying(g, gus, 80);
        pressRequestKey();
        Minecraft mc = Minecraft.getInstance();
        // The guidance zone is the place's own bounding box. The ground flag is false because the
        // ship uses the default aircraft kind.
        assertEquals(SkyportData.get(g.level).places.get(PAD).aabb(), GuidanceClient.current.zone());
        assertFalse(GuidanceClient.current.ground());
        // Particles are cleared first, so the counts below cover only the four client ticks that
        // follow.
        mc.level.particles.clear();
        for (int i = 0; i < 4; i++) mc.tick();
        // The always-visible particles are counted only at y 73 and above, just over the zone's
        // top of 72.
        assertEquals(24, mc.level.particles.stream().filter(p -> p.alwaysVisible() && p.y() >= 73).count());
        assertTrue(mc.level.particles.stream().anyMatch(p -> !p.alwaysVisible()));
        // Vertex counts are kept per render type. A larger lines count after a frame shows the
        // outline was drawn.
        var lines = mc.renderBuffers().bufferSource().vertices;
        int before = lines.getOrDefault(RenderType.lines(), 0);
        mc.renderFrame();
        assertTrue(lines.getOrDefault(RenderType.lines(), 0) > before);

        // Cancelled from the panel: the guidance goes, and with it the outline.
        g.use(gus, s.getPlot().getCenterBlock().above());
        press("Cancel request");
        // Closing the screen lets the frame below render without the panel in the way.
        mc.setScreen(null);
        assertNull(GuidanceClient.current);
        before = lines.getOrDefault(RenderType.lines(), 0);
        mc.renderFrame();
        assertEquals(before, lines.getOrDefault(RenderType.lines(), 0));

        int sounds = mc.getSoundManager().played.size();
        // The last argument is the deadline. No game ticks run during the 1.1 s sleep, so the
        // warning disappears on wall-clock time alone. The warning also plays exactly one sound.
        Net.warn(gus, List.of(Component.literal("Move your ship"), Component.literal("Tow in 30 s")), 1);
        assertTrue(mc.renderFrame().texts().containsAll(List.of("Move your ship", "Tow in 30 s")));
        assertEquals(sounds + 1, mc.getSoundManager().played.size());
        Thread.sleep(1100);
        assertFalse(mc.renderFrame().texts().contains("Move your ship"));
    }

}

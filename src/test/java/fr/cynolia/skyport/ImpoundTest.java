package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 10 job 5: impound (overstay, squat with warnings, ordered impound, towing, fee). */
class ImpoundTest {
    // ---- a world to impound in (also used by ProtectionTest)

    /** Boots on a fresh world whose server config file holds these lines. */
    static Game world(Path dir, String config) throws Exception {
        Files.createDirectories(dir.resolve("serverconfig"));
        Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), config);
        return new Game(dir);
    }

    /** A 9x9 stone pad at y 63 from (x0, z0) and the place block on its corner (zone (x0,64,z0)..(x0+8,72,z0+8)). */
    static PlaceInfo pad(Game g, ServerPlayer owner, int x0, int z0) {
        for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++)
            g.level.setBlock(new BlockPos(x0 + x, 63, z0 + z), Blocks.STONE.defaultBlockState(), 3);
        BlockPos at = new BlockPos(x0, 64, z0);
        g.place(owner, at, Reg.PLACE_ITEM.get());
        return SkyportData.get(g.level).places.get(at);
    }

    /** A 3x1x3 stone ship whose plot corner lands at (x, 64, z); with a transponder placed by cardOwner when given. */
    static ServerSubLevel ship(Game g, double x, double z, ServerPlayer cardOwner) {
        ServerSubLevel ship = SubLevelContainer.getContainer(g.level).allocate(null);
        BlockPos o = ship.getPlot().getCenterBlock();
        for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++)
            g.level.setBlock(o.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
        RigidBodyHandle.of(ship).teleport(new Vector3d(x, 64, z), new Quaterniond());
        if (cardOwner != null) {
            cardOwner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
            g.click(cardOwner, o.offset(1, 0, 1), Direction.UP);
        }
        return ship;
    }

    /**
     * The pilot (client attached) stands on the ship, presses the request key, lands and walks off to (x, 64, z).
     * The key has a 10-tick cooldown per player id that outlives a server: each test uses its own pilot name.
     */
    static Reservation land(Game g, ServerPlayer pilot, ServerSubLevel ship, double x, double z) {
        var c = SableBridge.worldBox(ship).getCenter();
        pilot.teleportTo(c.x, 65, c.z);
        PacketDistributor.sendToServer(new Net.KeyRequest());
        g.ticks(60);
        pilot.teleportTo(x, 64, z);
        Reservation r = SkyportData.get(g.level).byShip(ship.getUniqueId());
        assertNotNull(r, pilot.chat.stream().map(Component::getString).toList() + " " + pilot.actionBar.stream().map(Component::getString).toList());
        assertEquals(ResState.PARKED, r.state);
        return r;
    }

    /** The player sits on a seat aboard the ship (a driver). */
    static void seat(Game g, ServerPlayer p, ServerSubLevel ship) {
        Entity seat = EntityType.BOAT.create(g.level);
        var c = SableBridge.worldBox(ship).getCenter();
        seat.setPos(c.x, 65, c.z);
        g.level.addFreshEntity(seat);
        p.startRiding(seat);
    }

    /** Translation key of a message (the last part of an [ATC] line), or its text. */
    static String key(Component c) {
        Component k = c.getSiblings().isEmpty() ? c : c.getSiblings().getLast();
        return k.getContents() instanceof TranslatableContents t ? t.getKey().replace("create_garage.", "") : k.getString();
    }

    static List<String> keys(List<Component> msgs) {
        return msgs.stream().map(ImpoundTest::key).toList();
    }

    static StoredShip storedOf(Game g, UUID ship) {
        return SkyportData.get(g.level).stored.values().stream().filter(s -> ship.equals(s.shipId())).findFirst().orElse(null);
    }

    static CommandSourceStack run(Game g, ServerPlayer p, String command) {
        CommandSourceStack src = p.createCommandSourceStack();
        g.server.getCommands().performPrefixedCommand(src, command);
        return src;
    }

    // ---- jobs

    @Test
    void overstayImpoundsTheEmptyShipWithItsFeeAndABlockerIsTowed(@TempDir Path dir) throws Exception {
        Game g = world(dir, "[parking]\nautoStoreSeconds = 0\n[asop]\ndeliverySeconds = 2\n"
                + "[impound]\nmaxParkingHours = 1\nfeeCount = 3\nblockSeconds = 2\n");
        ServerPlayer owner = g.client("Overstayer", 0);
        g.place(owner, new BlockPos(-10, 64, 0), Reg.SITE_CONTROL_ITEM.get());
        PlaceInfo h1 = pad(g, owner, 0, 0);
        ServerSubLevel ship = ship(g, 3, 3, owner);
        Reservation r = land(g, owner, ship, 30, 30);

        g.ticks(100); // parked for less than the hour: stays
        assertSame(r, SkyportData.get(g.level).byPlace.get(h1.pos));
        assertNull(storedOf(g, ship.getUniqueId()));

        r.parkedAtMillis -= 2 * 3_600_000L; // parked two hours ago (wall clock)
        g.ticks(20);
        StoredShip s = storedOf(g, ship.getUniqueId());
        assertNotNull(s);
        assertTrue(s.impounded);
        assertEquals(3, s.fee);
        assertEquals("overstay", s.reason);
        assertEquals(owner.getUUID(), s.owner);
        assertNull(SableBridge.find(g.level, ship.getUniqueId()), "the ship left the world");
        assertNull(SkyportData.get(g.level).byPlace.get(h1.pos), "the place is free");
        assertTrue(owner.chat.stream().anyMatch(m -> m.getString().contains("impounded from H1") && m.getString().contains("Fee: 3 x")),
                keys(owner.chat).toString());

        // Calling it back from a terminal costs the fee: refused without it, taken from the inventory with it.
        BlockPos terminal = new BlockPos(-5, 64, 0);
        g.place(owner, terminal, Reg.ASOP_TERMINAL_ITEM.get());
        owner.teleportTo(-4, 64, 1);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PacketDistributor.sendToServer(new Net.AsopAction(terminal, 1, s.id));
        assertEquals("impound.fee_missing", key(owner.chat.getLast()));
        assertTrue(s.impounded);
        owner.getInventory().items.set(0, new ItemStack(Items.EMERALD, 5));
        PacketDistributor.sendToServer(new Net.AsopAction(terminal, 1, s.id));
        assertEquals(2, owner.getInventory().items.get(0).getCount());
        assertFalse(s.impounded);
        Reservation back = SkyportData.get(g.level).byPlace.get(h1.pos);
        assertEquals(ResState.PREPARING, back.state);

        // A known vehicle standing where it is to appear is towed once BLOCK_SECONDS are over; then it is delivered.
        ServerPlayer blockerOwner = g.join("Blocker", 0);
        ServerSubLevel blocker = ship(g, 3, 3, blockerOwner);
        g.ticks(30);
        assertTrue(blockerOwner.payloads.stream().anyMatch(p -> p instanceof Net.Warn w && keys(w.lines()).contains("clear.move_vehicle")),
                "its owner is told to move it");
        g.ticks(70);
        StoredShip b = storedOf(g, blocker.getUniqueId());
        assertTrue(b.impounded);
        assertEquals("blocking", b.reason);
        assertEquals(ResState.READY, back.state);
        assertNotNull(SableBridge.find(g.level, ship.getUniqueId()));
    }

    @Test
    void orderedImpoundWaitsUntilTheShipIsEmptyAndAdoptsAnUnreservedShip(@TempDir Path dir) throws Exception {
        Game g = world(dir, "[parking]\nautoStoreSeconds = 0\n");
        ServerPlayer owner = g.client("Orderly", 0);
        ServerPlayer op = g.join("Op", 2);
        g.place(owner, new BlockPos(-10, 64, 0), Reg.SITE_CONTROL_ITEM.get());
        PlaceInfo h1 = pad(g, owner, 0, 0);
        ServerSubLevel ship = ship(g, 3, 3, owner);
        Reservation r = land(g, owner, ship, 4.5, 4.5); // stays aboard

        assertEquals("cmd.impounded", key(run(g, op, "/skyport impound H1").messages.getLast()));
        assertTrue(r.impoundWhenEmpty);
        assertEquals("impound.ordered", key(owner.chat.getLast()));
        g.ticks(40);
        assertNotNull(SableBridge.find(g.level, ship.getUniqueId()), "nothing is stored while someone is aboard");
        owner.teleportTo(30, 64, 30);
        g.ticks(40);
        StoredShip s = storedOf(g, ship.getUniqueId());
        assertTrue(s.impounded);
        assertEquals("admin", s.reason);
        assertEquals(0, s.fee);

        // Nothing left on H1: the command says so.
        assertEquals("cmd.nothing_there", key(run(g, op, "/skyport impound H1").messages.getLast()));
        // An unreserved vehicle with no transponder on the place is adopted and impounded at once.
        ServerSubLevel stray = ship(g, 4, 4, null);
        run(g, op, "/skyport impound H1");
        StoredShip t = storedOf(g, stray.getUniqueId());
        assertTrue(t.impounded);
        assertNull(t.owner);
        assertNull(SkyportData.get(g.level).byPlace.get(h1.pos));
    }

    @Test
    void squattersAreWarnedThenImpoundedOrTowedOffAReservation(@TempDir Path dir) throws Exception {
        Game g = world(dir, "[atc]\nautoApproach = false\n[parking]\nautoStoreSeconds = 0\n[impound]\nsquatMinutes = 1\n");
        ServerPlayer owner = g.client("Parker", 0);
        ServerPlayer other = g.join("Other", 0);
        g.place(owner, new BlockPos(-10, 64, 0), Reg.SITE_CONTROL_ITEM.get());
        // h3: Parker's ship parked under a reservation.
        PlaceInfo h3 = pad(g, owner, 40, 0);
        ServerSubLevel parked = ship(g, 41, 1, owner);
        Reservation r3 = land(g, owner, parked, 4.5, -20);
        PlaceInfo h1 = pad(g, owner, 0, 0), h2 = pad(g, owner, 20, 0);
        // h1: Other's ship with a transponder, flown in (Other is its known pilot), no reservation.
        ServerSubLevel squatter = ship(g, 3, 3, other);
        seat(g, other, squatter);
        g.ticks(20);
        other.teleportTo(4.5, 64, -20);
        // h2: a vehicle nobody is known for; h3: a known vehicle beside the parked one.
        ServerSubLevel stray = ship(g, 23, 3, null);
        ServerSubLevel blocker = ship(g, 45, 5, other);
        other.payloads.clear();

        g.ticks(700);
        assertEquals("impound.warn", key(other.chat.getLast()), "warned at half time");
        assertTrue(other.payloads.stream().anyMatch(p -> p instanceof Net.Warn w
                && keys(w.lines()).containsAll(List.of("warn.title", "warn.no_reservation", "warn.countdown"))));
        assertTrue(other.payloads.stream().anyMatch(p -> p instanceof Net.Warn w
                && keys(w.lines()).contains("warn.reserved")), "the blocker is told h3 is reserved");
        assertNull(storedOf(g, squatter.getUniqueId()));

        g.ticks(600);
        StoredShip s = storedOf(g, squatter.getUniqueId());
        assertTrue(s.impounded);
        assertEquals("squat", s.reason);
        assertEquals(other.getUUID(), s.owner);
        assertNull(SkyportData.get(g.level).byPlace.get(h1.pos));
        // The blocker was towed; h3 is back with its own reservation.
        StoredShip b = storedOf(g, blocker.getUniqueId());
        assertTrue(b.impounded);
        assertEquals("squat", b.reason);
        assertSame(r3, SkyportData.get(g.level).byPlace.get(h3.pos));
        assertEquals(ResState.PARKED, r3.state);
        assertNotNull(SableBridge.find(g.level, parked.getUniqueId()));
        // A vehicle nobody is known for is never impounded.
        assertNotNull(SableBridge.find(g.level, stray.getUniqueId()));
        assertNull(storedOf(g, stray.getUniqueId()));
        assertNull(SkyportData.get(g.level).byPlace.get(h2.pos));
    }
}

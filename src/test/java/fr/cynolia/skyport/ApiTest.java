/*
 * Checks that GarageApi reads vehicles and sites from the world data and that GarageEvent reaches
 * listeners on NeoForge.EVENT_BUS. Each test boots a Game in a temp folder and builds the
 * CommandAndAdminTest.Port site with one pad, H1. It then drives ships through landing, parking,
 * storing, calling, impounding, waiving and transferring, using transponder and terminal packets,
 * /skyport commands and game ticks. After each step it compares what the API or the collected
 * events report.
 */
package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.CommandAndAdminTest.Port;
import fr.cynolia.skyport.api.GarageApi;
import fr.cynolia.skyport.api.GarageApi.State;
import fr.cynolia.skyport.api.GarageApi.Vehicle;
import fr.cynolia.skyport.api.GarageEvent;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: GarageApi answers from the world data, GarageEvent reaches listeners on the game bus. */
class ApiTest {
    /**
     * A second site, 1000 blocks east of Port.SITE, that serves as the transfer destination; 1000
     * blocks is two steps of 500, so its transfer time is twice the configured seconds per 500
     * blocks.
     */
    static final BlockPos FAR = new BlockPos(1000, 64, 10);

    /**
     * Fails with the whole list printed unless the list holds exactly one vehicle, then returns
     * that vehicle.
     */
    static Vehicle only(List<Vehicle> list) {
        assertEquals(1, list.size(), list::toString);
        return list.getFirst();
    }

    @Test
    void vehiclesFollowAShipThroughEveryStateForItsOwnerAndCrew(@TempDir Path dir) {
        Game game = new Game(dir);
        ServerPlayer owner = game.client("Owner", 0);
        // Both extra players join and are stepped off the pad, so neither stands in the ship's way
        // nor counts as aboard.
        ServerPlayer mate = Port.off(game.join("Mate", 0)), stranger = Port.off(game.join("Stranger", 0));
        Port port = new Port(game, owner);
        game.place(owner, FAR, Reg.SITE_CONTROL_ITEM.get());

        // Far out, the owner adds his mate to the crew and calls the tower from the transponder panel.
        ServerSubLevel ship = port.ship(owner, "Alpha", 0, 64, 120);
        // The owner stands just south of the ship, which sits at z 120, so the panel actions below
        // come from beside it.
        owner.teleportTo(0.5, 64, 116.5);
        BlockPos tp = Port.transponder(ship);
        // Panel action 2 with a name adds that player to the crew, and action 5 calls the tower,
        // as the comment above says.
        PacketDistributor.sendToServer(new Net.TransponderAction(tp, 2, "Mate"));
        PacketDistributor.sendToServer(new Net.TransponderAction(tp, 5, ""));
        Vehicle v = only(GarageApi.vehicles(owner));
        // Size reads 3x2x3, the 3x3 iron deck plus the transponder on top; blocks stays 0 while
        // the ship is in the world and seconds is -1 when no countdown runs.
        assertEquals(List.of(ship.getUniqueId(), "Alpha", "Owner", 3, 2, 3, 0, Level.OVERWORLD, State.ARRIVING, "H1", Port.SITE, -1, List.of("Mate")),
                List.of(v.id(), v.name(), v.owner(), v.x(), v.y(), v.z(), v.blocks(), v.dimension(), v.state(), v.where(), v.site(), v.seconds(), v.crew()));
        // The crew member gets the same record, and a player who is neither owner nor crew gets
        // none.
        assertEquals(v, only(GarageApi.vehicles(mate)));
        assertTrue(GarageApi.vehicles(stranger).isEmpty());

        // The ship is moved onto H1 at the pad's centre and the owner steps off, so 60 ticks are
        // enough for it to reach PARKED.
        RigidBodyHandle.of(ship).teleport(new Vector3d(0, 64, 0), new Quaterniond());
        Port.off(owner);
        game.ticks(60);
        assertEquals(State.PARKED, only(GarageApi.vehicles(owner)).state());

        StoredShip s = port.autoStored(port.data.byShip(ship.getUniqueId()));
        v = only(GarageApi.vehicles(mate));
        // Once stored, where shows the site's coordinates, and blocks counts 10: nine iron plus
        // the transponder.
        assertEquals(List.of(s.id, State.STORED, 10, "0, 64, 10", -1, 0, "item.minecraft.emerald", List.of("Mate")),
                List.of(v.id(), v.state(), v.blocks(), v.where(), v.seconds(), v.fee(), v.feeItem(), v.crew()));

        // Called back: preparing for the delivery delay, then ready until the pickup deadline.
        PacketDistributor.sendToServer(new Net.AsopAction(Port.TERMINAL, 1, s.id, null));
        v = only(GarageApi.vehicles(owner));
        assertEquals(List.of(State.PREPARING, "H1", SkyConfig.DELIVERY_SECONDS.get()), List.of(v.state(), v.where(), v.seconds()));
        // Ticks run at 20 per second, so this covers the delivery delay with 40 ticks to spare.
        game.ticks(20 * SkyConfig.DELIVERY_SECONDS.get() + 40);
        v = only(GarageApi.vehicles(owner));
        assertEquals(State.READY, v.state());
        // The pickup countdown starts at PICKUP_MINUTES times 60 seconds; the test allows up to 5
        // seconds to have passed.
        assertTrue(v.seconds() > 60 * SkyConfig.PICKUP_MINUTES.get() - 5 && v.seconds() <= 60 * SkyConfig.PICKUP_MINUTES.get(), v::toString);

        port.run("/skyport impound H1");
        assertEquals(State.IMPOUNDED, only(GarageApi.vehicles(owner)).state());
        // Impounding stores the ship again under a new record, so the record is looked up again;
        // waive takes the first 8 characters of its id.
        s = port.data.storedHolding(ship.getUniqueId());
        port.run("/skyport waive " + s.id.toString().substring(0, 8));

        // Transfers: the time grows with the distance; only an existing site is a destination.
        assertEquals(Math.round(SkyConfig.TRANSFER_SECONDS.get() * 1000 / 500.0), GarageApi.transferSeconds(Port.SITE, FAR));
        // With no origin site, the transfer time is 0.
        assertEquals(0, GarageApi.transferSeconds(null, FAR));
        assertTrue(GarageApi.transfersEnabled());
        // One block east of FAR has no site, so the transfer is refused there and accepted at FAR
        // itself.
        assertFalse(GarageApi.transfer(owner, Level.OVERWORLD, s.id, FAR.east()));
        assertTrue(GarageApi.transfer(owner, Level.OVERWORLD, s.id, FAR));
        v = only(GarageApi.vehicles(owner));
        // During the transfer, where still shows the origin site and transferTo shows the
        // destination.
        assertEquals(List.of(State.TRANSFER, "0, 64, 10", "1000, 64, 10"), List.of(v.state(), v.where(), v.transferTo()));
        assertTrue(v.seconds() > GarageApi.transferSeconds(Port.SITE, FAR) - 5, v::toString);
    }

    @Test
    void sitesAndEventsReachAListenerOnTheGameBus(@TempDir Path dir) throws Exception {
        // The server config is written before the Game starts. It turns automatic approach off,
        // makes transfers take 0 seconds per 500 blocks so they finish at once, and sets the squat
        // delay to 1 minute.
        Path config = dir.resolve("serverconfig/create_garage-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[atc]\nautoApproach = false\n[asop]\ntransferSecondsPer500Blocks = 0\n[impound]\nsquatMinutes = 1\n");
        Game game = new Game(dir);
        ServerPlayer owner = game.client("Owner", 0);
        Port port = new Port(game, owner);
        game.place(owner, FAR, Reg.SITE_CONTROL_ITEM.get());
        // This site block is set straight into the Nether without a player placing it, and sites
        // still lists it with the same range of 256.
        game.server.getLevel(Level.NETHER).setBlock(new BlockPos(5, 64, 5), Reg.SITE_CONTROL.get().defaultBlockState(), 3);
        assertEquals(Set.of(new GarageApi.Site(Level.OVERWORLD, Port.SITE, "0, 64, 10", 256),
                        new GarageApi.Site(Level.OVERWORLD, FAR, "1000, 64, 10", 256),
                        new GarageApi.Site(Level.NETHER, new BlockPos(5, 64, 5), "5, 64, 5", 256)),
                Set.copyOf(GarageApi.sites(game.server)));

        List<String> got = new ArrayList<>();
        // Each event becomes one line of kind, player (the owner shown as "Owner"), vehicle and
        // place, so the order of events can be compared as a whole.
        Consumer<GarageEvent> listener = e -> got.add(e.kind() + " " + (e.player().equals(owner.getUUID()) ? "Owner" : e.player()) + " " + e.vehicle() + " @ " + e.where());
        // A listener that fails never stops the job that posted.
        Consumer<GarageEvent> failing = e -> { throw new IllegalStateException("listener failure"); };
        NeoForge.EVENT_BUS.addListener(listener);
        // The failing listener runs at LOWEST priority, after the recording one; the store below
        // must still finish despite the exception it throws.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, failing);
        try {
            StoredShip s = port.autoStored(port.land(owner, "Alpha"));
            assertNotNull(s);
            assertTrue(port.data.byPlace.isEmpty());
            // It is removed after the first event, so only STORED passes through it.
            NeoForge.EVENT_BUS.unregister(failing);
            PacketDistributor.sendToServer(new Net.AsopAction(Port.TERMINAL, 1, s.id, null));
            game.ticks(20 * SkyConfig.DELIVERY_SECONDS.get() + 40);
            port.run("/skyport impound H1");
            s = port.data.storedHolding(s.shipId());
            port.run("/skyport waive " + s.id.toString().substring(0, 8));
            assertTrue(GarageApi.transfer(owner, Level.OVERWORLD, s.id, FAR));
            // With 0 seconds per 500 blocks, the transfer is done as soon as it is accepted, and
            // the same record already points at FAR.
            assertEquals(FAR, s.site);

            // A squatter on H1 with its pilot seated aboard: warned at half the squat delay.
            ServerSubLevel bravo = port.ship(owner, "Bravo", 0, 64, 0);
            Entity seat = EntityType.BOAT.create(game.level);
            seat.setPos(0.5, 64.5, 0.5);
            game.level.addFreshEntity(seat);
            owner.startRiding(seat);
            // The squat delay is 1 minute, or 1200 ticks, so the warning comes at 600; 200 ticks
            // are added as spare, and the squatting ship is never given a reservation.
            game.ticks(60 * 20 / 2 + 200);
            assertNull(port.data.byShip(bravo.getUniqueId()));
        } finally {
            // Both listeners come off the shared bus even when an assertion fails, so later tests
            // get no extra events.
            NeoForge.EVENT_BUS.unregister(listener);
            NeoForge.EVENT_BUS.unregister(failing);
        }
        assertEquals(List.of("STORED Owner Alpha @ 0, 64, 10", "DELIVERED Owner Alpha @ H1", "IMPOUNDED Owner Alpha @ 0, 64, 10",
                "TRANSFERRED Owner Alpha @ 1000, 64, 10", "IMPOUND_WARNING Owner Bravo @ H1"), got);

        // Transfers are not offered to other mods when any site can call any ship.
        game.server.stop();
        // A restart with anySite set: transfers stay on in the config but are not offered through
        // the API.
        Files.writeString(config, "[asop]\nanySite = true\n");
        new Game(dir);
        assertTrue(SkyConfig.transfers());
        assertFalse(GarageApi.transfersEnabled());
    }
}

/*
 * Tests rail places and trains made of Create track, Loconautics cars and Sable sub-levels. It
 * checks that track under a pad makes a rail place, and that coupled cars share one reservation,
 * one speed and one set of drivers. A parked train is stored through the ASOP terminal as one
 * entry and delivered back onto the track, or refused or rolled back. Helpers build the pad and
 * track, spawn cars as sub-levels registered as SableTrain with a carriage on the track graph, and
 * couple them by knuckles. They call the tower through a transponder and park the train before
 * opening the terminal, so later steps are driven by press with button labels. The train registry
 * is static and is cleared after every test.
 */
package fr.cynolia.skyport;

import static fr.cynolia.skyport.AsopTest.press;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.lycoris.loconautics.LoconauticsBlocks;
import com.lycoris.loconautics.common.strand.RemovedSubLevels;
import com.lycoris.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.lycoris.loconautics.content.knuckle.KnuckleBlockEntity;
import com.lycoris.loconautics.content.steelcable.SteelCableStrand;
import com.lycoris.loconautics.content.steelcable.SteelCableStrandManager;
import com.lycoris.loconautics.trainphysics.SableTrain;
import com.lycoris.loconautics.trainphysics.rail.RailCarriage;
import com.lycoris.loconautics.trainphysics.state.SableTrainRegistry;
import com.lycoris.loconautics.trainphysics.state.SableTrainStore;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.ShipFiles;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.sable.SableBridge;
import fr.cynolia.skyport.sable.ShipVault;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: trains (Loconautics) on rail places: detection, one vehicle of several cars, storing and putting back on track. */
class TrainTest {
    /**
     * SableTrainRegistry is static. Without this, trains registered by one test would stay visible
     * in the next.
     */
    @AfterEach
    void forgetTrains() {
        SableTrainRegistry.clear();
    }

    /** A stone pad x0..x0+4, z 0..11 at y 63, a straight track along Z at x0+2 (z 0..len-1), and the player's place block on it. */
    static PlaceInfo railPlace(Game g, ServerPlayer p, int x0, int len) {
        // The pad covers x0 to x0+4 and z 0 to 11 at y 63, which is 12 blocks long on Z.
        for (int x = x0; x <= x0 + 4; x++)
            for (int z = 0; z <= 11; z++) g.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        // ZO track runs along Z at x0+2. For example, len 12 gives the 12 blocks of track reported
        // on detection, while len 3 is under half the pad and refused.
        for (int z = 0; z < len; z++) g.level.setBlock(new BlockPos(x0 + 2, 64, z),
                AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.ZO), 3);
        // The place block sits on the pad corner at (x0, 64, 0), which is also the key for the
        // place in SkyportData.places.
        g.place(p, new BlockPos(x0, 64, 0), Reg.PLACE_ITEM.get());
        return SkyportData.get(g.level).places.get(new BlockPos(x0, 64, 0));
    }

    /** A registered car 3 wide, 2 high, 4 long on the track at x 1..4, its back at z; forward +Z, or -Z when backwards. */
    static ServerSubLevel car(Game g, int n, int z, boolean backwards, boolean bogey) {
        // The sub-level id is (0, n) and the train id is (1, n), so each car and train can be
        // found again by number after storage.
        ServerSubLevel sub = SubLevelContainer.getContainer(g.level).allocate(new UUID(0, n));
        BlockPos o = sub.getPlot().getCenterBlock();
        for (int dx = 0; dx < 3; dx++)
            for (int dy = 0; dy < 2; dy++)
                for (int dz = 0; dz < 4; dz++) g.level.setBlock(o.offset(dx, dy, dz), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
        // The bogey goes under the middle of the car at (1, 0, 1), on the Z axis like the track.
        if (bogey) g.level.setBlock(o.offset(1, 0, 1), AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.Z), 3);
        // Teleporting to x 1 puts the car's 3-wide body over x 1 to 4, centred on the track block
        // at x 2.
        RigidBodyHandle.of(sub).teleport(new Vector3d(1, 65, z), new Quaterniond());
        // The graph location is taken at z+2, the middle of the 4-long car. The axis direction
        // sets which way the car faces.
        TrackGraphLocation loc = TrackGraphHelper.getGraphLocationAt(g.level, new BlockPos(2, 64, z + 2),
                backwards ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE, new Vec3(0, 0, 1));
        Vec3 up = new Vec3(0, 1, 0);
        // The car's carriage and its optional bogey both start at the same track location.
        SableTrainRegistry.register(new SableTrain(new UUID(1, n), g.level, new SableTrain.Car(sub.getUniqueId(), RailCarriage.at(loc, up, 1, 0),
                bogey ? List.of(new SableTrain.Bogey(new BlockPos(1, 0, 1), RailCarriage.at(loc, up, 1, 0))) : List.of(), null, null), false));
        return sub;
    }

    /** A knuckle at a's front holding b, and (unless loose) one at b's back holding a. */
    static void couple(Game g, ServerSubLevel a, ServerSubLevel b, boolean loose) {
        // Offset z 3 is a's last plank row, its front. Offset z 0 is b's first row.
        knuckle(g, a.getPlot().getCenterBlock().offset(1, 1, 3), b);
        if (!loose) knuckle(g, b.getPlot().getCenterBlock().offset(1, 1, 0), a);
    }

    static void knuckle(Game g, BlockPos at, ServerSubLevel partner) {
        // The block must exist before its block entity can be fetched and coupled to the partner's
        // id.
        g.level.setBlock(at, LoconauticsBlocks.KNUCKLE.defaultBlockState(), 3);
        ((KnuckleBlockEntity) g.level.getBlockEntity(at)).couple(partner.getUniqueId());
    }

    /** The player puts a transponder on the car's roof, opens it and calls the tower. */
    static void callTower(Game g, ServerPlayer p, ServerSubLevel car) {
        // Offset y 1 is the top plank row. Clicking its UP face puts the transponder just above,
        // and roof.above() is where the transponder is then opened.
        BlockPos roof = car.getPlot().getCenterBlock().offset(1, 1, 1);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        g.click(p, roof, Direction.UP);
        g.use(p, roof.above());
        press("Call the tower");
    }

    /** Two coupled cars on the rail place, a facing +Z at z 2..6 and b facing -Z at z 6..10, parked; the player at the ASOP terminal. */
    static ServerSubLevel[] parkedTrain(Game g, ServerPlayer p, boolean bBogey, int ids) {
        // ids offsets the car numbers so separate worlds in one test never reuse sub-level or
        // train ids.
        railPlace(g, p, 0, 12);
        // a spans z 2 to 6 and b spans z 6 to 10, meeting at z 6.
        ServerSubLevel a = car(g, ids + 1, 2, false, true), b = car(g, ids + 2, 6, true, bBogey);
        couple(g, a, b, false);
        callTower(g, p, a);
        g.ticks(100);
        // The chat is passed as the failure message so a refused request shows why.
        assertEquals(ResState.PARKED, SkyportData.get(g.level).byShip(a.getUniqueId()).state, chat(p));
        // The player is moved beside the terminal spot, west of the pad. Placing and then using it
        // opens the screen that press acts on.
        p.teleportTo(-3.5, 64, 2.5);
        g.place(p, new BlockPos(-3, 64, 0), Reg.ASOP_TERMINAL_ITEM.get());
        g.use(p, new BlockPos(-3, 64, 0));
        return new ServerSubLevel[]{a, b};
    }

    static Game game(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("serverconfig"));
        // The config is written before Game boots. The tests check for a delivery right after
        // pressing Call, with no ticks in between.
        Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), "[asop]\ndeliverySeconds = 0\n");
        return new Game(dir);
    }

    static String chat(ServerPlayer p) {
        // Joins the player's chat into one string, for contains checks and assertion messages.
        return String.join("\n", p.chat.stream().map(Component::getString).toList());
    }

    /**
     * Looks the car up again by id, because stored and delivered cars are different objects. It
     * returns null when the car is not in the world.
     */
    static ServerSubLevel live(Game g, ServerSubLevel car) {
        return (ServerSubLevel) SubLevelContainer.getContainer(g.level).getSubLevel(car.getUniqueId());
    }

    @Test
    void railPlaceIsDetectedAndACoupledTrainIsOneVehicle(@TempDir Path dir) throws Exception {
        Game g = game(dir);
        ServerPlayer p = g.client("Driver", 0);
        PlaceInfo place = railPlace(g, p, 0, 12);
        assertEquals(PlaceType.RAIL, place.type);
        // The pad is 5 by 12. All 12 track blocks are counted.
        assertTrue(chat(p).contains("Rail place detected: 5x12x12 (M), 12 blocks of track"), chat(p));
        // Refused: three blocks of track are under half the 12-block pad.
        p.chat.clear();
        // A second pad at x 20 with only 3 track blocks is left unmarked as rail and reports
        // nothing about rail.
        assertNotEquals(PlaceType.RAIL, railPlace(g, p, 20, 3).type);
        assertFalse(chat(p).contains("Rail place"), chat(p));

        ServerSubLevel a = car(g, 1, 2, false, true), b = car(g, 2, 6, true, true);
        couple(g, a, b, false);
        assertSame(SableBridge.vehicle(a), SableBridge.vehicle(b));
        // The box spans both cars: a over z 2 to 6 and b over z 6 to 10.
        assertEquals(new AABB(1, 65, 2, 4, 67, 10), SableBridge.worldBox(b));
        callTower(g, p, a);
        Reservation r = SkyportData.get(g.level).byShip(a.getUniqueId());
        assertNotNull(r, chat(p));
        // Looking up b's vehicle returns the same reservation, so one request books the whole
        // train.
        assertSame(r, SkyportData.get(g.level).byShip(SableBridge.vehicle(b).getUniqueId()));
        assertEquals(VehicleKind.RAIL, r.kind);
        assertEquals(place.pos, r.place);
        // The length is 8, from two 4-long cars. The height is 3, from 2 rows of planks plus the
        // transponder on a's roof.
        assertEquals(List.of(3, 3, 8), List.of(r.sx, r.sy, r.sz));

        // Speed: the train's own (blocks per tick × 20), else the body's when derailed.
        SableTrain tb = SableTrainRegistry.bySubLevel(b.getUniqueId());
        tb.speed = -0.5;
        // Worked example: a speed of -0.5 blocks per tick times 20 gives 10, with the sign
        // dropped.
        assertEquals(10.0, SableBridge.speed(b), 1e-9);
        tb.derailed = true;
        b.latestLinearVelocity.set(0, 0, 0.25);
        // Once derailed, the body's velocity is returned as it stands, with no ×20.
        assertEquals(0.25, SableBridge.speed(b), 1e-9);
        // Drivers: whoever holds an analog controller on any car drives the whole train.
        BlockPos lever = b.getPlot().getCenterBlock().offset(0, 1, 2);
        g.level.setBlock(lever, LoconauticsBlocks.ANALOG_CONTROLLER.defaultBlockState(), 3);
        // A controller with no user yields no drivers.
        assertTrue(SableBridge.drivers(g.level, a).isEmpty());
        ((AnalogControllerBlockEntity) g.level.getBlockEntity(lever)).setCurrentUser(p.getUUID());
        // Asking from a still returns the player who holds b's controller.
        assertEquals(List.of(p), SableBridge.drivers(g.level, a));
    }

    @Test
    void parkedTrainIsStoredWithItsCarRecordsAndDeliveredBackOnTrack(@TempDir Path dir) throws Exception {
        Game g = game(dir);
        ServerPlayer p = g.client("Driver", 0);
        ServerSubLevel[] cars = parkedTrain(g, p, true, 0);
        press("Store");
        SkyportData data = SkyportData.get(g.level);
        // The whole consist is one stored entry.
        assertEquals(1, data.stored.size(), chat(p));
        UUID stored = data.stored.keySet().iterator().next();
        assertTrue(SableTrainRegistry.all().isEmpty());
        // Both cars are removed from the world when the train is stored.
        for (ServerSubLevel car : cars) assertNull(live(g, car));
        // Each car's record, tagged with its order in the consist and whether it faces against the nose.
        Map<UUID, CompoundTag> rails = new HashMap<>();
        // Each stored part carries its car's rail record under create_garage_rail, keyed here by
        // car id.
        for (ShipVault.Part part : ShipFiles.read(g.level, stored)) rails.put(part.id(), part.data().getCompound("create_garage_rail"));
        CompoundTag ra = rails.get(cars[0].getUniqueId()), rb = rails.get(cars[1].getUniqueId());
        assertEquals(new UUID(1, 1), ra.getUUID("Id"));
        assertEquals(new UUID(1, 2), rb.getUUID("Id"));
        // The two orders are adjacent, one apart.
        assertEquals(1, Math.abs(ra.getInt("GarageOrder") - rb.getInt("GarageOrder")));
        // a faces +Z and b faces -Z, so exactly one of them is marked reversed.
        assertNotEquals(ra.getBoolean("GarageReversed"), rb.getBoolean("GarageReversed"));

        press("Call");
        assertTrue(chat(p).contains(" delivered to H1"), chat(p));
        assertTrue(data.stored.isEmpty());
        // Both trains back under their ids, each car seated on the place's track, side by side, each facing the
        // other as before (the whole consist may come back turned around).
        double[] at = new double[2], facing = new double[2];
        for (int i = 0; i < 2; i++) {
            ServerSubLevel car = live(g, cars[i]);
            assertNotNull(car);
            SableTrain t = SableTrainRegistry.bySubLevel(car.getUniqueId());
            assertEquals(new UUID(1, i + 1), t.id());
            assertEquals(SableTrain.Residency.EMBODIED, t.residency());
            assertFalse(RemovedSubLevels.contains(car.getUniqueId()));
            AABB box = car.boundingBox().toMojang();
            // x 2.5 is the centre of the track block at x 2. minY 65 is one block above the track
            // at y 64.
            assertEquals(2.5, box.getCenter().x, 1e-6);
            assertEquals(65, box.minY, 1e-6);
            // Each carriage sits at the centre of its car along the track.
            assertEquals(box.getCenter().z, t.car().carriage().position, 1e-6);
            at[i] = box.getCenter().z;
            // Each car's forward vector, turned by the car's orientation, gives its facing along Z
            // as ±1.
            facing[i] = car.logicalPose().orientation().transform(new Vector3d(t.car().carriage().forward)).z;
        }
        // The centres are 4 apart, the length of one car, so the cars touch as before and both
        // stay on the pad.
        assertEquals(4, Math.abs(at[1] - at[0]), 1e-6);
        assertTrue(Math.min(at[0], at[1]) >= 2 && Math.max(at[0], at[1]) <= 10, at[0] + " " + at[1]);
        // Car a faces toward b and b faces toward a, whichever end of the pad each lands on.
        assertEquals(Math.signum(at[1] - at[0]), facing[0], 1e-6);
        assertEquals(Math.signum(at[0] - at[1]), facing[1], 1e-6);
        // The delivered vehicle's reservation on the place is READY.
        assertEquals(ResState.READY, data.byPlace.get(new BlockPos(0, 64, 0)).state);
    }

    @Test
    void trainsHeldByCablesOrWithUnloadedCarsAreRefused(@TempDir Path dir) throws Exception {
        String held = "is held by a cable, hose or loose coupling: cannot store";
        // Three separate worlds, in subfolders w0 to w2. k picks which obstacle is added to an
        // otherwise storable train.
        for (int k = 0; k < 3; k++) {
            // AfterEach runs only once per test, so the static registry is cleared for each new
            // world here.
            SableTrainRegistry.clear();
            Game g = game(dir.resolve("w" + k));
            ServerPlayer p = g.client("Driver", 0);
            ServerSubLevel[] cars = parkedTrain(g, p, true, 10 * k);
            p.chat.clear();
            if (k == 0) {
                // A steel cable from a car to something else.
                SteelCableStrandManager.get(g.level).add(new SteelCableStrand(cars[1].getUniqueId(), UUID.randomUUID()));
            } else if (k == 1) {
                // A third car coupled behind b, then unloaded: the consist is not whole.
                ServerSubLevel c = car(g, 10 * k + 3, 10, false, true);
                couple(g, cars[1], c, false);
                // The third car is unloaded rather than removed, so the consist reads as
                // incomplete.
                SubLevelContainer.getContainer(g.level).removeSubLevel(c, SubLevelRemovalReason.UNLOADED);
            } else {
                // A car whose knuckle holds b while b does not hold it: a loose coupling.
                ServerSubLevel d = car(g, 10 * k + 3, 10, true, true);
                // Only d's knuckle holds b, and b holds nothing back, so the coupling is
                // one-sided.
                knuckle(g, d.getPlot().getCenterBlock().offset(1, 1, 0), cars[1]);
            }
            press("Store");
            // The unloaded-car case has its own message; the cable and loose cases share the held
            // message.
            assertTrue(chat(p).contains(k == 1 ? "some connected cars are not loaded" : held), k + ": " + chat(p));
            assertTrue(SkyportData.get(g.level).stored.isEmpty());
            // After a refusal, both cars are still in the world and still registered as trains.
            for (ServerSubLevel car : cars) assertNotNull(SableTrainRegistry.bySubLevel(live(g, car).getUniqueId()));
        }
    }

    @Test
    void aCarThatCannotBeRebuiltRollsTheWholeDeliveryBack(@TempDir Path dir) throws Exception {
        Game g = game(dir);
        ServerPlayer p = g.client("Driver", 0);
        // b is built without a bogey. Storing still succeeds, but calling the train back fails.
        ServerSubLevel[] cars = parkedTrain(g, p, false, 0);
        press("Store");
        SkyportData data = SkyportData.get(g.level);
        assertEquals(1, data.stored.size(), chat(p));
        UUID stored = data.stored.keySet().iterator().next();
        p.chat.clear();
        press("Call");
        // The delivery reports that storage failed instead of a delivery to H1.
        assertTrue(chat(p).contains("Storage failed"), chat(p));
        // Nothing is left of the half-built consist: no car in the world, no train registered or persisted.
        for (ServerSubLevel car : cars) assertNull(live(g, car));
        assertTrue(SableTrainRegistry.all().isEmpty());
        // No persisted record is left for the first train's id, (1, 1).
        assertFalse(SableTrainStore.get(g.server).records().containsKey(new UUID(1, 1)));
        // The vehicle stays stored, its file and plot slots kept, and the place is free again.
        assertTrue(data.stored.containsKey(stored));
        List<ShipVault.Part> parts = ShipFiles.read(g.level, stored);
        assertEquals(2, parts.size());
        assertTrue(ShipVault.slotsFree(g.level, parts));
        var container = SubLevelContainer.getContainer(g.level);
        // Each part's plot slot stays marked as taken in the container's occupancy.
        for (ShipVault.Part part : parts) assertTrue(container.getOccupancy().get(container.getIndex(part.plotX(), part.plotZ())));
        // The failed delivery leaves no reservation on any place.
        assertTrue(data.byPlace.isEmpty());
    }
}

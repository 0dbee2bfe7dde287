package fr.cynolia.skyport;

import static fr.cynolia.skyport.AsopTest.press;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.block.DoorSignalBlock;
import fr.cynolia.skyport.block.HangarDoorBlock;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10-12: hangar doors, door signals and hangar lifts. */
class DoorsAndLiftsTest {
    static final BlockPos PLACE = new BlockPos(8, 64, 8), TERMINAL = new BlockPos(1, 64, 8);
    static final BlockPos LIFT = new BlockPos(4, 55, 4), HATCH = new BlockPos(4, 63, 4);

    /**
     * A closed room x ox..ox+9, y 64..68, z 0..9 in a stone shell, a 4x4 door (z 3..6, y 64..67) in its
     * west wall and, when asked, a 4x4 hatch (x ox+3..ox+6, z 3..6) in its floor at y 63.
     */
    static void hangar(Game g, ServerPlayer p, int ox, boolean hatch) {
        for (int x = ox - 1; x <= ox + 10; x++)
            for (int z = -1; z <= 10; z++)
                for (int y = 63; y <= 69; y++)
                    if (y == 63 || y == 69 || x == ox - 1 || x == ox + 10 || z == -1 || z == 10)
                        g.level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        for (int y = 64; y <= 67; y++)
            for (int z = 3; z <= 6; z++) {
                g.level.removeBlock(new BlockPos(ox - 1, y, z), false);
                g.place(p, new BlockPos(ox - 1, y, z), Reg.HANGAR_DOOR_ITEM.get());
            }
        if (hatch) for (int x = ox + 3; x <= ox + 6; x++)
            for (int z = 3; z <= 6; z++) {
                g.level.removeBlock(new BlockPos(x, 63, z), false);
                g.place(p, new BlockPos(x, 63, z), Reg.HANGAR_DOOR_ITEM.get());
            }
    }

    /** The player boards the ship and presses the request key. */
    static void request(ServerPlayer p, ServerSubLevel ship) {
        AABB b = SableBridge.worldBox(ship);
        p.teleportTo(b.getCenter().x, b.maxY, b.getCenter().z);
        PacketDistributor.sendToServer(new Net.KeyRequest());
    }

    /** Lands the ship in the hangar at ox and leaves it, parked. */
    static ServerSubLevel parked(Game g, ServerPlayer p, int ox) {
        ServerSubLevel ship = LandingTest.ship(g, ox + 3, 64, 3);
        request(p, ship);
        g.ticks(60);
        var res = SkyportData.get(g.level).byShip(ship.getUniqueId());
        assertEquals(ResState.PARKED, res == null ? null : res.state, () -> p.chat.stream().map(Component::getString).toList().toString());
        p.teleportTo(TERMINAL.getX() + 1.5, 64, TERMINAL.getZ() + 0.5);
        return ship;
    }

    static BlockState at(Game g, BlockPos pos) {
        return g.level.getBlockState(pos);
    }

    static boolean open(Game g, BlockPos pos) {
        return at(g, pos).getValue(HangarDoorBlock.OPEN);
    }

    static int stage(Game g, BlockPos pos) {
        return at(g, pos).getValue(HangarDoorBlock.STAGE);
    }

    static double bottom(ServerSubLevel ship) {
        return SableBridge.worldBox(ship).minY;
    }

    static String last(List<Component> messages) {
        return messages.get(messages.size() - 1).getString();
    }

    static PlaceInfo place(Game g, BlockPos pos) {
        return SkyportData.get(g.level).places.get(pos);
    }

    // ---- job 10: hangar doors

    @Test
    void doorGroupOpensOnRedstoneRowByRowAndClosesWhenItGoes(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.join("Builder", 0);
        // a 3 wide, 3 high door wall (x 0..2, y 64..66) and a lone door touching its corner only diagonally
        for (int y = 64; y <= 66; y++)
            for (int x = 0; x <= 2; x++) g.place(p, new BlockPos(x, y, 0), Reg.HANGAR_DOOR_ITEM.get());
        BlockPos lone = new BlockPos(3, 67, 0), low = new BlockPos(0, 64, 0), mid = new BlockPos(1, 65, 0),
                top = new BlockPos(2, 66, 0);
        g.place(p, lone, Reg.HANGAR_DOOR_ITEM.get());
        assertTrue(at(g, low).getValue(HangarDoorBlock.BOTTOM) && !at(g, low).getValue(HangarDoorBlock.TOP));
        assertFalse(at(g, low).getCollisionShape(g.level, low).isEmpty());

        BlockPos power = new BlockPos(2, 64, 1);   // touches one bottom door only
        g.level.setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        g.ticks(2);   // bottom row folding: stage 2 keeps the upper half
        assertEquals(2, stage(g, low));
        assertFalse(open(g, low));
        assertEquals(0.5, at(g, low).getCollisionShape(g.level, low).toAabbs().get(0).minY, 1e-9);
        g.ticks(3);   // bottom row open, middle row starts
        assertTrue(open(g, low) && open(g, new BlockPos(2, 64, 0)));
        assertTrue(at(g, low).getCollisionShape(g.level, low).isEmpty());
        assertEquals(1, stage(g, mid));
        assertEquals(0, stage(g, top));
        g.ticks(7);   // 3 rows x 4 units at 1 unit a tick
        for (int y = 64; y <= 66; y++)
            for (int x = 0; x <= 2; x++) assertTrue(open(g, new BlockPos(x, y, 0)), x + "," + y);
        assertFalse(open(g, lone));

        // the signal goes: the top row closes first
        g.level.removeBlock(power, false);
        g.ticks(2);
        assertFalse(open(g, top));
        assertEquals(2, stage(g, top));
        assertTrue(open(g, mid));
        // power comes back mid-way: the animation turns round from where it is
        g.level.setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        g.ticks(1);
        assertEquals(3, stage(g, top));
        g.ticks(1);
        assertTrue(open(g, top));
        g.level.removeBlock(power, false);
        g.ticks(12);
        for (int y = 64; y <= 66; y++)
            for (int x = 0; x <= 2; x++) assertEquals(0, stage(g, new BlockPos(x, y, 0)));
        assertFalse(open(g, low));

        // a door placed into still water is waterlogged
        BlockPos wet = new BlockPos(8, 64, 0);
        g.level.setBlock(wet, Blocks.WATER.defaultBlockState(), 3);
        g.place(p, wet, Reg.HANGAR_DOOR_ITEM.get());
        assertTrue(at(g, wet).getValue(HangarDoorBlock.WATERLOGGED));
        assertSame(Fluids.WATER, at(g, wet).getFluidState().getType());
    }

    @Test
    void doorGroupSearchStopsAtItsCap(@TempDir Path dir) {
        Game g = new Game(dir);
        // one layer of 92 rows of 90 doors joined by one door between rows: 8371 doors in one group
        BlockState door = Reg.HANGAR_DOOR.get().defaultBlockState();
        for (int pass = 0; pass < 2; pass++)   // the rows first, so each placement searches a small group
            for (int z = pass; z <= 182; z += 2)
                for (int x = 0; x < 90; x++)
                    if (pass == 0 || x == (z % 4 == 1 ? 89 : 0)) g.level.setBlock(new BlockPos(x, 100, z), door, 3);
        BlockPos origin = new BlockPos(0, 100, 0);
        List<BlockPos> group = HangarDoorBlock.group(g.level, origin);
        assertEquals(8192, group.size());
        assertEquals(origin, group.get(0));
        assertTrue(HangarDoorBlock.group(g.level, new BlockPos(0, 101, 0)).isEmpty());   // not a door

        // powering it opens the 8192 doors the search reached, the rest stays shut
        g.level.setBlock(new BlockPos(0, 99, 0), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        g.ticks(4);
        int opened = 0;
        for (int z = 0; z <= 182; z++)
            for (int x = 0; x < 90; x++) if (at(g, new BlockPos(x, 100, z)).getBlock() instanceof HangarDoorBlock
                    && open(g, new BlockPos(x, 100, z))) opened++;
        assertEquals(8192, opened);
        assertFalse(open(g, new BlockPos(0, 100, 182)));
    }

    // ---- jobs 10 and 11: a place's door and its door signal follow the reservation

    @Test
    void placeDoorAndDoorSignalFollowTheReservation(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.client("Captain", 0);
        hangar(g, p, 0, false);
        g.place(p, PLACE, Reg.PLACE_ITEM.get());
        assertEquals(new BlockPos(-1, 64, 3), place(g, PLACE).door);
        BlockPos signal = new BlockPos(11, 64, 12), wire = signal.east();
        g.level.setBlock(wire, Blocks.STONE.defaultBlockState(), 3);
        g.place(p, signal, Reg.DOOR_SIGNAL_ITEM.get());
        assertEquals("[ATC] Door signal linked to H1", last(p.chat));
        assertEquals(signal, place(g, PLACE).doorSignal);
        assertFalse(at(g, signal).getValue(DoorSignalBlock.POWERED));

        // a ship outside the door asks for a place: final approach opens the door, bottom row first
        ServerSubLevel ship = LandingTest.ship(g, -10, 64, 3);
        request(p, ship);
        assertEquals(ResState.APPROACH, SkyportData.get(g.level).byShip(ship.getUniqueId()).state);
        assertTrue(at(g, signal).getValue(DoorSignalBlock.POWERED));
        assertTrue(g.level.hasNeighborSignal(wire.east()));   // strong: the stone passes it on
        g.ticks(5);
        assertTrue(open(g, new BlockPos(-1, 64, 5)));
        assertFalse(open(g, new BlockPos(-1, 65, 5)));
        assertEquals(1, stage(g, new BlockPos(-1, 65, 5)));
        g.ticks(11);
        assertTrue(open(g, new BlockPos(-1, 67, 6)));
        g.use(p, signal);
        assertEquals("[ATC] H1: doors open", last(p.actionBar));

        // it flies in and stands still: parked, the door closes and the signal goes off
        LandingTest.move(ship, 3, 64, 3);
        p.teleportTo(4.5, 65, 4.5);
        g.ticks(70);
        assertEquals(ResState.PARKED, SkyportData.get(g.level).byShip(ship.getUniqueId()).state);
        assertFalse(open(g, new BlockPos(-1, 64, 3)));
        assertEquals(0, stage(g, new BlockPos(-1, 64, 3)));
        assertFalse(at(g, signal).getValue(DoorSignalBlock.POWERED));
        assertFalse(g.level.hasNeighborSignal(wire.east()));
        g.use(p, signal);
        assertEquals("[ATC] H1: doors closed", last(p.actionBar));

        // breaking the signal unlinks it
        assertTrue(p.gameMode.destroyBlock(signal));
        assertNull(place(g, PLACE).doorSignal);
    }

    @Test
    void signalLinksTheNearestPlaceInReachOrSaysThereIsNone(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.client("Rigger", 0);
        hangar(g, p, 0, false);
        hangar(g, p, 14, false);
        BlockPos west = PLACE, east = PLACE.offset(14, 0, 0);
        g.place(p, west, Reg.PLACE_ITEM.get());
        g.place(p, east, Reg.PLACE_ITEM.get());
        // both boxes grown by 4 hold x 11, but the west one is nearer
        BlockPos between = new BlockPos(11, 64, 5);
        g.place(p, between, Reg.DOOR_SIGNAL_ITEM.get());
        assertEquals(between, place(g, west).doorSignal);
        assertNull(place(g, east).doorSignal);
        // out of reach of any place: refused, stays unlinked, and using it says so
        BlockPos far = new BlockPos(40, 64, 5);
        g.place(p, far, Reg.DOOR_SIGNAL_ITEM.get());
        assertEquals("[ATC] No place nearby to link", last(p.chat));
        g.use(p, far);
        assertEquals("[ATC] No place nearby to link", last(p.actionBar));
        assertFalse(at(g, far).getValue(DoorSignalBlock.POWERED));
        // broken, then placed again where only the east place reaches: the east place takes it
        assertTrue(p.gameMode.destroyBlock(between));
        assertNull(place(g, west).doorSignal);
        BlockPos near = new BlockPos(27, 64, 5);
        g.place(p, near, Reg.DOOR_SIGNAL_ITEM.get());
        assertEquals(near, place(g, east).doorSignal);
        // an unlinked signal is linked when used
        assertTrue(p.gameMode.destroyBlock(near));
        g.level.setBlock(near, Reg.DOOR_SIGNAL.get().defaultBlockState(), 3);
        assertNull(place(g, east).doorSignal);
        g.use(p, near);
        assertEquals("[ATC] H2: doors closed", last(p.actionBar));
        assertEquals(near, place(g, east).doorSignal);
    }

    // ---- job 12: hangar lift

    @Test
    void liftCarriesAShipDownToStoreAndUpOnDelivery(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("serverconfig"));
        Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), "[asop]\ndeliverySeconds = 0\n");
        Game g = new Game(dir);
        ServerPlayer p = g.client("Pilot", 0);
        hangar(g, p, 0, true);
        g.place(p, PLACE, Reg.PLACE_ITEM.get());
        g.place(p, LIFT, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals("[ATC] Lift linked to H1, 9 blocks below", last(p.chat));
        assertEquals(LIFT, place(g, PLACE).lift);
        assertEquals(HATCH, place(g, PLACE).hatch);   // the hatch door nearest the lift
        g.place(p, TERMINAL, Reg.ASOP_TERMINAL_ITEM.get());
        ServerSubLevel ship = parked(g, p, 0);
        assertFalse(open(g, HATCH));

        // store from the terminal's screen: the ship waits while the hatch opens, then rides down
        g.use(p, TERMINAL);
        press("Store");
        double step = SkyConfig.LIFT_SPEED.get() / 20;
        int held = 0;
        while (!open(g, HATCH)) {
            assertEquals(64, bottom(ship), 1e-9);
            assertEquals(held, stage(g, HATCH));
            g.ticks(1);
            assertTrue(++held <= 4);
        }
        assertEquals(64 - step, bottom(ship), 1e-9);
        g.ticks(53);
        assertEquals(56, bottom(ship), 1e-9);   // the shaft floor, just above the lift
        // arrived: the hatch closes over it, and only then is the ship stored
        while (SableBridge.find(g.level, ship.getUniqueId()) != null) {
            assertTrue(stage(g, HATCH) > 0 || open(g, HATCH));
            g.ticks(1);
        }
        assertFalse(open(g, HATCH));
        assertEquals(1, SkyportData.get(g.level).stored.size());
        assertNull(SkyportData.get(g.level).byPlace.get(PLACE));

        // called back while someone stands over the hatch: the call waits and he is told to step out
        ServerPlayer walker = g.join("Walker", 0);
        walker.teleportTo(5, 64, 5);
        g.use(p, TERMINAL);
        press("Call");
        g.ticks(20);
        assertEquals(ResState.PREPARING, SkyportData.get(g.level).byPlace.get(PLACE).state);
        assertTrue(walker.payloads.stream().anyMatch(w -> w instanceof Net.Warn warn
                && ImpoundTest.keys(warn.lines()).contains("clear.move_player")));
        // once he is off, it comes up the shaft and the hatch closes under it
        walker.teleportTo(TERMINAL.getX() + 1.5, 64, TERMINAL.getZ() + 2.5);
        while (SkyportData.get(g.level).byPlace.get(PLACE).state == ResState.PREPARING) g.ticks(1);
        ServerSubLevel back = SableBridge.find(g.level, SkyportData.get(g.level).byPlace.get(PLACE).ship);
        assertEquals(56, bottom(back), 0.1);
        g.ticks(2);
        assertEquals(56, bottom(back), 0.1);
        assertFalse(open(g, HATCH));
        g.ticks(70);
        assertEquals(64, bottom(back), 0.02);
        assertFalse(open(g, HATCH));
        assertEquals(0, stage(g, HATCH));
        assertEquals(ResState.READY, SkyportData.get(g.level).byPlace.get(PLACE).state);

        // breaking the lift unlinks it and its hatch
        assertTrue(p.gameMode.destroyBlock(LIFT));
        assertNull(place(g, PLACE).lift);
        assertNull(place(g, PLACE).hatch);
        assertFalse(SkyportData.get(g.level).lifts.contains(LIFT));
    }

    @Test
    void liftLinksOnlyUnderAPlaceWithinReach(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.client("Mason", 0);
        // a lift placed before its place is linked when the place's zone is detected
        hangar(g, p, 0, true);
        g.place(p, LIFT, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals("[ATC] No hangar above to link", last(p.chat));
        g.place(p, PLACE, Reg.PLACE_ITEM.get());
        assertEquals(LIFT, place(g, PLACE).lift);
        assertEquals(HATCH, place(g, PLACE).hatch);
        // a second lift right under the floor (gap 1), or outside the footprint, links nothing
        BlockPos close = new BlockPos(1, 63, 1);
        g.level.removeBlock(close, false);
        g.place(p, close, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals("[ATC] No hangar above to link", last(p.chat));
        BlockPos aside = new BlockPos(11, 55, 4);
        g.place(p, aside, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals("[ATC] No hangar above to link", last(p.chat));
        g.use(p, aside);
        assertEquals("[ATC] No hangar above to link", last(p.actionBar));
        assertEquals(LIFT, place(g, PLACE).lift);
        g.use(p, LIFT);
        assertEquals("[ATC] Lift linked to H1, 9 blocks below", last(p.actionBar));
        // a 64-block shaft still links, 65 does not
        BlockPos deep = new BlockPos(5, 0, 5), deeper = new BlockPos(6, -1, 6);
        g.place(p, deeper, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals("[ATC] No hangar above to link", last(p.chat));
        g.place(p, deep, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals(deep, place(g, PLACE).lift);
        assertEquals(new BlockPos(5, 63, 5), place(g, PLACE).hatch);
        // a place without a hatch: linked, but told so
        hangar(g, p, 14, false);
        BlockPos east = PLACE.offset(14, 0, 0), eastLift = LIFT.offset(14, 0, 0);
        g.place(p, east, Reg.PLACE_ITEM.get());
        g.place(p, eastLift, Reg.HANGAR_LIFT_ITEM.get());
        assertEquals("[ATC] H2 has no hatch", last(p.chat));
        assertEquals(eastLift, place(g, east).lift);
        assertNull(place(g, east).hatch);
    }

    @Test
    void rideEndsOnlyOnceTheHatchIsShutAndIsSkippedWhenTheShaftIsBlocked(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.client("Keeper", 0);
        hangar(g, p, 0, true);
        g.place(p, PLACE, Reg.PLACE_ITEM.get());
        g.place(p, LIFT, Reg.HANGAR_LIFT_ITEM.get());
        g.place(p, TERMINAL, Reg.ASOP_TERMINAL_ITEM.get());
        ServerSubLevel ship = parked(g, p, 0);
        g.use(p, TERMINAL);
        press("Store");
        g.ticks(20);
        // someone powers the hatch during the ride: at the bottom the ship waits for it to shut
        BlockPos power = new BlockPos(6, 62, 6);
        g.level.setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        g.ticks(60);
        assertEquals(56, bottom(ship), 1e-9);
        assertTrue(open(g, HATCH));
        assertNotNull(SableBridge.find(g.level, ship.getUniqueId()));
        assertTrue(SkyportData.get(g.level).stored.isEmpty());
        g.level.removeBlock(power, false);
        g.ticks(5);
        assertNull(SableBridge.find(g.level, ship.getUniqueId()));
        assertEquals(1, SkyportData.get(g.level).stored.size());

        // a block in the shaft under the ship: no ride, the ship is stored where it stands
        g.level.setBlock(new BlockPos(5, 58, 5), Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel second = parked(g, p, 0);
        g.use(p, TERMINAL);
        press("Store");
        assertNull(SableBridge.find(g.level, second.getUniqueId()));
        assertEquals(2, SkyportData.get(g.level).stored.size());
        assertFalse(open(g, HATCH));
    }
}

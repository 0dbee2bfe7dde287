/*
 * Tests the storage layer the delivery jobs use. ShipVault captures a ship, takes it out of the
 * world and restores it turned; ShipFiles keeps its parts on disk; ShipBlocks decodes the parts
 * into cells and a solid bitset; Clearance tests a landing spot against the world; Asop delivers a
 * stored ship to a chosen place, including after a restart and when the place stays blocked. Every
 * test uses the same hull: a 3x5 deck with a transponder at (0,1,0) and a barrel at (1,1,4), 17
 * blocks in all, bounded by 0..2 along X, 0..1 along Y and 0..4 along Z. The shared helpers (ship,
 * boot, stored, port, said, last, press, PLACE, SITE, TERMINAL) come from AsopTest.
 */
package fr.cynolia.skyport;

import static fr.cynolia.skyport.AsopTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.atc.Asop;
import fr.cynolia.skyport.atc.Clearance;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.ShipFiles;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.sable.SableBridge;
import fr.cynolia.skyport.sable.ShipBlocks;
import fr.cynolia.skyport.sable.ShipVault;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the ASOP jobs rest on: capture and restore, ship files, decoding, clearance and place choice. */
class ShipVaultTest {

    /** The usual ship with its transponder, registered to the player. */
    static ServerSubLevel registered(Game g, ServerPlayer p) {
        // Holds a transponder and clicks the top face of the plot centre, which places the card at
        // the centre's block above. That click is what ties the ship to the player, as the owner
        // checks on the restored card show.
        ServerSubLevel s = ship(g, 100, 80, 100);
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        g.click(p, s.getPlot().getCenterBlock(), net.minecraft.core.Direction.UP);
        return s;
    }

    @Test
    void captureRemoveAndRestoreTurnedKeepBlocksAndBlockEntities(@TempDir Path dir) throws Exception {
        Game g = new Game(dir);
        ServerPlayer p = g.join("Owner", 0);
        ServerSubLevel s = registered(g, p);
        BlockPos o = s.getPlot().getCenterBlock();
        ServerSubLevelContainer c = SubLevelContainer.getContainer(g.level);
        // Plot slot of the ship, kept so the test can check it stays occupied while the ship is
        // stored.
        int slot = c.getIndex(s.getPlot().plotX, s.getPlot().plotZ);

        ShipVault.Capture cap = ShipVault.capture(g.level, s);
        assertEquals(17, cap.blocks());
        // Bounds are inclusive min and max in plot blocks, six values. The hull spans 3 blocks
        // along X, 2 along Y and 5 along Z from the plot centre.
        assertArrayEquals(new int[]{o.getX(), o.getY(), o.getZ(), o.getX() + 2, o.getY() + 1, o.getZ() + 4}, cap.bounds());
        assertEquals(1, cap.parts().size());
        // The captured part carries no linear velocity.
        assertFalse(cap.parts().get(0).data().contains("linear_velocity"));
        assertFalse(ShipVault.tied(cap));

        // The ship file keeps the whole part; the record keeps a light copy.
        ShipFiles.write(g.level, s.getUniqueId(), cap.parts());
        List<ShipVault.Part> read = ShipFiles.read(g.level, s.getUniqueId());
        assertEquals(cap.parts().get(0).data(), read.get(0).data());
        // The light copy keeps the part but drops its data, leaving null.
        assertNull(ShipFiles.light(cap.parts()).get(0).data());

        ShipVault.remove(g.level, cap);
        assertTrue(s.isRemoved());
        assertTrue(g.level.getBlockState(o).isAir());
        // Removal frees the blocks and the sub-level, but the slot stays marked, so nothing else
        // can take the plot the stored ship will return to.
        assertTrue(c.getOccupancy().get(slot), "the stored ship keeps its plot slot");
        // slotsFree is true here even though the slot is occupied, because the ship is out of the
        // world. It turns false once the restored ship is back.
        assertTrue(ShipVault.slotsFree(g.level, read));
        assertFalse(ShipVault.inWorld(g.level, s.getUniqueId()));

        // One quarter turn: the 3x5 hull lies 5 along X, 3 along Z, centred on (10.5, 20.5), bottom at 70.05.
        ServerSubLevel back = ShipVault.restore(g.level, read, cap.bounds(), 10.5, 70, 20.5, 1);
        assertNotNull(back);
        assertEquals(s.getUniqueId(), back.getUniqueId());
        assertTrue(back.logicalPose().orientation().equals(new Quaterniond().rotateY(Math.PI / 2), 1e-9));
        AABB box = SableBridge.worldBox(back);
        assertArrayEquals(new double[]{5, 3, 10.5, 20.5, 70.05},
                new double[]{box.getXsize(), box.getZsize(), box.getCenter().x, box.getCenter().z, box.minY}, 1e-9);
        // The blocks come back at their old plot offsets, so the turn lives only in the pose, not
        // in the plot contents.
        assertSame(Blocks.BARREL, g.level.getBlockState(o.offset(1, 1, 4)).getBlock());
        assertSame(Blocks.SPRUCE_PLANKS, g.level.getBlockState(o.offset(2, 0, 4)).getBlock());
        TransponderBlockEntity tp = (TransponderBlockEntity) g.level.getBlockEntity(o.above());
        assertEquals(p.getUUID(), tp.owner);
        assertEquals("Owner", tp.ownerName);
        // The restoring mark is gone once restore has returned.
        assertFalse(ShipVault.RESTORING.contains(s.getUniqueId()));

        // A second copy is refused while the first is in the world; nothing is made.
        int before = c.getAllSubLevels().size();
        assertFalse(ShipVault.slotsFree(g.level, read));
        // Refused because the same id is already in the world. The assertion after it checks that
        // no sub-level was left behind.
        assertNull(ShipVault.restore(g.level, read, cap.bounds(), 30.5, 70, 30.5, 0));
        assertEquals(before, c.getAllSubLevels().size());
    }

    @Test
    void shipBlocksDecodeCellsAndFillTheSolidVolume(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.join("Owner", 0);
        ServerSubLevel s = registered(g, p);
        ShipVault.Capture cap = ShipVault.capture(g.level, s);
        // The parts are decoded against the capture bounds. One part gives one body.
        List<ShipBlocks.Body> bodies = ShipBlocks.read(cap.parts(), cap.bounds(), g.level.getMinBuildHeight());
        assertEquals(1, bodies.size());
        List<ShipBlocks.Cell> cells = bodies.get(0).cells();
        assertEquals(17, cells.size());
        // Cell coordinates are counted from the bounds minimum, so the barrel is at (1,1,4).
        assertTrue(cells.stream().anyMatch(x -> x.x() == 1 && x.y() == 1 && x.z() == 4 && x.state().is(Blocks.BARREL)));
        ShipBlocks.Cell tp = cells.stream().filter(x -> x.state().is(Reg.TRANSPONDER.get())).findFirst().orElseThrow();
        assertEquals(List.of(0, 1, 0), List.of(tp.x(), tp.y(), tp.z()));
        // The cell tag carries the block entity data, including the owner UUID. The tag text is
        // the failure message.
        assertEquals(p.getUUID(), tp.tag().getUUID("owner"), tp.tag().toString());

        // Deck filled; on top only the transponder (0,1,0) and the barrel (1,1,4).
        BitSet solid = ShipBlocks.solid(bodies, cap.bounds());
        assertEquals(17, solid.cardinality());
        // x 1, z 4, y 1 is the barrel.
        assertTrue(solid.get(1 + 3 * (4 + 5)));
        // x 2, z 2, y 1 is the top layer where nothing stands.
        assertFalse(solid.get(2 + 3 * (2 + 5)));

        // A hollow ring with a post: the hole is filled between the walls, the post down to the ring.
        BlockPos o = s.getPlot().getCenterBlock();
        // Clears the whole deck, leaving only the card and the barrel above.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 5; z++) g.level.setBlock(o.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 3);
        // Lays a ring of 12 stones one level below: every cell except x 1 with z from 1 to 3,
        // which leaves a three-block hole down the middle.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 5; z++)
            if (x != 1 || z == 0 || z == 4) g.level.setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        ShipVault.Capture ring = ShipVault.capture(g.level, s);
        int[] b = ring.bounds();
        // The bounds now start one lower, so the ring is y 0, the empty deck level y 1 and the
        // card and barrel y 2.
        assertArrayEquals(new int[]{o.getX(), o.getY() - 1, o.getZ(), o.getX() + 2, o.getY() + 1, o.getZ() + 4}, b);
        BitSet filled = ShipBlocks.solid(ShipBlocks.read(ring.parts(), b, g.level.getMinBuildHeight()), b);
        // x 1, z 2, y 0 is in the ring's hole.
        assertTrue(filled.get(1 + 3 * 2), "middle of the ring");
        // x 0, z 0, y 1 is the empty level between the ring and the card above it.
        assertTrue(filled.get(3 * (5 * 1)), "between the ring and the transponder");
        // x 2, z 2, y 2 stays empty: the fill does not add cells above the hull's content.
        assertFalse(filled.get(2 + 3 * (2 + 5 * 2)));
    }

    @Test
    void clearanceCountsOnlyBlocksInTheHull(@TempDir Path dir) {
        Game g = new Game(dir);
        ServerPlayer p = g.join("Owner", 0);
        ServerSubLevel s = registered(g, p);
        ShipVault.Capture cap = ShipVault.capture(g.level, s);
        StoredShip st = new StoredShip();
        st.parts = cap.parts();
        st.bounds = cap.bounds();
        // Centred on (0.5, 0.5) at y 90: hull cell (u, y, v) is world (u - 1, 90 + y, v - 2).
        assertTrue(Clearance.check(g.level, st, 0.5, 90, 0.5, 0).clear());
        // Shows that the check follows the hull's own cells, not its bounding box.
        BlockPos beside = new BlockPos(1, 91, 0);       // cell (2, 1, 2): inside the box, not in the hull
        g.level.setBlock(beside, Blocks.STONE.defaultBlockState(), 3);
        assertTrue(Clearance.check(g.level, st, 0.5, 90, 0.5, 0).clear());
        BlockPos barrel = new BlockPos(0, 91, 2);       // cell (1, 1, 4): the barrel
        g.level.setBlock(barrel, Blocks.STONE.defaultBlockState(), 3);
        // The result reports the first blocking position and the state found there.
        Clearance.Result r = Clearance.check(g.level, st, 0.5, 90, 0.5, 0);
        assertEquals(barrel, r.blocked());
        assertSame(Blocks.STONE, r.state().getBlock());
        // Turned a quarter, the hull no longer reaches that spot.
        assertTrue(Clearance.check(g.level, st, 0.5, 90, 0.5, 1).clear());
    }

    @Test
    void deliveryTakesTheFreeChosenPlaceTurnedToFit(@TempDir Path dir) throws Exception {
        // With a delivery time of 0, the retrieve below reaches READY without any ticks.
        Game g = boot(dir, "[asop]\ndeliverySeconds = 0\n");
        ServerPlayer p = g.client("Owner", 0);
        StoredShip st = stored(g, p);
        SkyportData data = SkyportData.get(g.level);
        // H2: 7 along X, 4 along Z, where the 3x5 hull only fits turned.
        BlockPos h2 = new BlockPos(0, 63, 16);
        port(g, p, null, null, h2, 3, 3, 1, 2);
        BlockPos far = PLACE.offset(600, 0, 0);
        // A second place with its own site, 600 blocks east.
        port(g, p, SITE.offset(600, 0, 0), null, far);

        Asop.retrieve(g.level, p, TERMINAL, st.id, far);
        assertTrue(said(p, "Place H3 is not available"), () -> last(p));
        g.level.setBlock(new BlockPos(0, 64, 16), Blocks.STONE.defaultBlockState(), 3);
        Asop.retrieve(g.level, p, TERMINAL, st.id, h2);
        // The message names the block's translation key and its coordinates.
        assertTrue(said(p, "H2 is blocked by block.minecraft.stone at 0, 64, 16"), () -> last(p));
        // A blocked delivery makes no reservation and leaves the ship in the stock.
        assertTrue(data.byPlace.isEmpty());
        assertTrue(data.stored.containsKey(st.id));

        g.level.setBlock(new BlockPos(0, 64, 16), Blocks.AIR.defaultBlockState(), 3);
        // The low bit of the turn is set, so an odd number of quarter turns lays the 5-long hull
        // along the 7-long side of H2.
        assertEquals(1, st.turnFor(data.places.get(h2)) & 1);
        Asop.retrieve(g.level, p, TERMINAL, st.id, h2);
        Reservation r = data.byPlace.get(h2);
        assertEquals(ResState.READY, r.state);
        AABB box = SableBridge.worldBox(SableBridge.find(g.level, r.ship));
        // After the turn the box measures 5 along X and 3 along Z, centred at x 0.5 and z 17
        // inside H2.
        assertArrayEquals(new double[]{5, 3, 0.5, 17}, new double[]{box.getXsize(), box.getZsize(), box.getCenter().x, box.getCenter().z}, 1e-9);

        // Called again while out: unknown in the stock.
        Asop.retrieve(g.level, p, TERMINAL, st.id, null);
        assertTrue(said(p, "Unknown stored vehicle"));
    }

    @Test
    void aStoredShipOutlivesARestart(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "[asop]\ndeliverySeconds = 0\n");
        ServerPlayer p = g.client("Owner", 0);
        StoredShip st = stored(g, p);
        // Slot recorded before the stop, so it can be compared after the reload from the same
        // directory.
        int slot = SubLevelContainer.getContainer(g.level).getIndex(st.parts.get(0).plotX(), st.parts.get(0).plotZ());
        g.server.stop();

        Game again = new Game(dir);
        ServerPlayer back = again.client("Owner", 0);
        back.teleportTo(-8, 64, 1);
        again.ticks(1);
        StoredShip loaded = SkyportData.get(again.level).stored.get(st.id);
        // Name, block count, owner and external flag all survive the save and load.
        assertEquals(List.of(st.shipName, st.blocks, p.getUUID(), true), List.of(loaded.shipName, loaded.blocks, loaded.owner, loaded.external));
        assertTrue(SubLevelContainer.getContainer(again.level).getOccupancy().get(slot), "its plot slot is reserved again");
        again.use(back, TERMINAL);
        // The call goes through the terminal screen, as a player would make it.
        press("Call");
        Reservation r = SkyportData.get(again.level).byPlace.get(PLACE);
        assertEquals(ResState.READY, r.state);
        BlockPos o = SableBridge.find(again.level, r.ship).getPlot().getCenterBlock();
        assertSame(Blocks.BARREL, again.level.getBlockState(o.offset(1, 1, 4)).getBlock());
        // Half an hour after delivery the recent record and its ship file are dropped.
        Path file = dir.resolve("data/create_garage/ships/" + st.id + ".dat");
        assertTrue(java.nio.file.Files.exists(file));
        // Moves delivery back 31 minutes, which is 1,860,000 ms and past the half-hour, then runs
        // 1200 ticks (60 seconds) so the cleanup can run.
        loaded.deliveredAt -= 31 * 60 * 1000L;
        again.ticks(1200);
        assertTrue(SkyportData.get(again.level).recent.isEmpty());
        assertFalse(java.nio.file.Files.exists(file));
    }

    @Test
    void aDeliveryBlockedTooLongIsCancelledAndTheShipStaysStored(@TempDir Path dir) throws Exception {
        // Delivery takes one second and the impound block time is 0.
        Game g = boot(dir, "[asop]\ndeliverySeconds = 1\n[impound]\nblockSeconds = 0\n");
        ServerPlayer p = g.client("Owner", 0);
        StoredShip st = stored(g, p);
        // With no place given, the delivery goes to PLACE, whose H1 spot is then blocked with
        // stone.
        Asop.retrieve(g.level, p, TERMINAL, st.id, null);
        g.level.setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        // After 200 ticks (10 seconds) the delivery is still preparing and the player is told why.
        g.ticks(200);
        SkyportData data = SkyportData.get(g.level);
        assertEquals(ResState.PREPARING, data.byPlace.get(PLACE).state);
        assertTrue(p.actionBar.stream().anyMatch(c -> c.getString().contains("H1 is blocked by")));
        // 1100 more ticks, 65 seconds in all, and the blocked delivery is given up.
        g.ticks(1100);
        assertTrue(said(p, "H1 stayed blocked: delivery of " + st.shipName + " cancelled"), () -> last(p));
        assertTrue(data.byPlace.isEmpty());
        // The same stored record stays in the stock; no new copy is made.
        assertSame(st, data.stored.get(st.id));
    }
}

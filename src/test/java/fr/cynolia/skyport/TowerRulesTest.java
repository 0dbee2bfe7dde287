/*
 * Checks the tower's rules inside a booted test game, driving the real Atc, transponder and kiosk
 * code and reading back reservation state and the translation keys sent to chat. Each test boots a
 * fresh Game in a temporary directory from a config text and joins players. It builds pads with
 * port, spawns ship sub-levels, then advances ticks and asserts. The helpers boot, ship, pad, res,
 * keys, seat and transponder come from LandingTest's static import. The tests assume 20 ticks per
 * second, so a timeout of 15 seconds is 300 ticks.
 */
package fr.cynolia.skyport;

import static fr.cynolia.skyport.LandingTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.atc.Registration;
import fr.cynolia.skyport.block.EntryKioskBlock;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the tower's jobs rest on: place choice, the reservation's state machine, rights, kinds, kiosks. */
class TowerRulesTest {
    /**
     * Keys into SkyportData.places and sites. Both pads share one site, which the tests look up
     * through SMALL. The tests address the SMALL pad as H1 and the BIG pad as H2 in /skyport free
     * commands.
     */
    static final BlockPos SMALL = new BlockPos(0, 64, 0), BIG = new BlockPos(20, 64, 0);

    /** Ann's two pads: H1 (3x6x3) and H2 (9x9x9), one virtual site. */
    static SkyportData port(Game g, ServerPlayer ann) {
        // SMALL is built first and BIG second. The last pad argument is 1 for H1 and 4 for H2,
        // which gives the two pad sizes.
        pad(g, ann, SMALL, 1);
        pad(g, ann, BIG, 4);
        return SkyportData.get(g.level);
    }

    /**
     * The loop starts at dy 1 and leaves the plot's centre block to ship. For example, height 10
     * stacks stone at dy 1 to 9, so the ship is taller than the 9-high H2 and is refused there
     * with why.small.
     */
    static ServerSubLevel tall(Game g, double x, double y, double z, int height) {
        ServerSubLevel s = ship(g, x, y, z);
        for (int dy = 1; dy < height; dy++) g.level.setBlock(s.getPlot().getCenterBlock().offset(0, dy, 0), Blocks.STONE.defaultBlockState(), 3);
        return s;
    }

    @Test
    void pickPlaceTakesTheBestFreeFittingPlaceAndExplainsRefusals(@TempDir Path dir) throws Exception {
        // The cap of 1 is what later turns away Ann's third ship with too_many, because her first
        // request already holds H1.
        Game g = boot(dir, "[atc]\nmaxPlacesPerPlayer = 1\n");
        ServerPlayer ann = g.join("Ann", 0), bob = g.join("Bob", 0);
        SkyportData d = port(g, ann);
        SiteInfo site = d.sites.get(SMALL);
        PlaceInfo small = d.places.get(SMALL), big = d.places.get(BIG);
        UUID ship = UUID.randomUUID();
        // Smallest fitting place; kind and size filters; unknown kinds never get water places.
        assertSame(small, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, null, 0));
        // pickPlace takes kind, then sizes x, y, z. A height of 7 is over H1's 6, so only H2 fits
        // and the usual smallest-first choice is skipped.
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 7, 3, ann.getUUID(), ship, null, 0));
        // With H1 made ground-only, an AIR ship of any size falls through to H2.
        small.type = PlaceType.GROUND;
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, null, 0));
        big.type = PlaceType.WATER;
        // At this point only H2 could fit the height, and it is water-only. A null kind is refused
        // it, while an explicit WATER kind gets it.
        assertNull(Atc.pickPlace(g.level, d, site, null, 3, 7, 3, ann.getUUID(), ship, null, 0));
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.WATER, 3, 7, 3, ann.getUUID(), ship, null, 0));
        // Both places are reset to accept every kind for the rest of the test.
        small.type = big.type = PlaceType.BOTH;
        // A place private to Bob; the ship's usual place first; by gap to an approaching ship, within range.
        small.reservedFor = bob.getUUID();
        // H1 is private to Bob, so Ann is sent to H2. Bob, as the holder, still gets the smaller
        // H1.
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, null, 0));
        assertSame(small, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, bob.getUUID(), ship, null, 0));
        small.reservedFor = null;
        // A recorded usual place for this ship at this site beats the smaller H1.
        d.usual.put(SkyportData.usualKey(ship, site.pos), BIG);
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, null, 0));
        d.usual.clear();
        // The box sits about 10 blocks past BIG on X and about 30 from SMALL. With a range of 24,
        // only H2 is in reach, even though H1 is smaller. Shifted 40 blocks further, both pads are
        // out of range and nothing is picked.
        AABB nearBig = new AABB(30, 64, 0, 33, 65, 3);
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, nearBig, 24));
        assertNull(Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, nearBig.move(40, 0, 0), 24));
        // A ship standing in H1 makes it occupied for others, not for itself.
        ServerSubLevel squatter = ship(g, -1, 64, -1);
        // The squatter spawned at (-1, 64, -1) stands inside H1, so H1 counts as occupied for any
        // other ship.
        assertSame(big, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), ship, null, 0));
        assertSame(small, Atc.pickPlace(g.level, d, site, VehicleKind.AIR, 3, 1, 3, ann.getUUID(), squatter.getUniqueId(), null, 0));

        // Requests: the squatter gets H1; the next ship gets H2 (H1 reserved); Ann's cap of 1 refuses a third.
        ServerSubLevel second = ship(g, 40, 70, 40);
        // The squatter now holds H1 under Ann.
        assertEquals(SMALL, Atc.requestLanding(g.level, squatter, VehicleKind.AIR, ann, null, null, null).place);
        // Bob's ship is sent to H2 because H1 is reserved.
        assertEquals(BIG, Atc.requestLanding(g.level, second, VehicleKind.AIR, bob, null, null, null).place);
        ServerSubLevel third = ship(g, 40, 70, 60);
        // Ann already has one reservation, which meets maxPlacesPerPlayer = 1.
        assertNull(Atc.requestLanding(g.level, third, VehicleKind.AIR, ann, null, null, null));
        assertEquals("too_many", keys(ann.chat).getLast());
        ServerPlayer op = g.join("Op", 2);
        assertNull(Atc.requestLanding(g.level, third, VehicleKind.AIR, op, null, null, null));
        // The op holds no reservation, so the refusal is no_place. It is followed by one reason
        // per place in H1, H2 order; both places are reserved here.
        assertEquals(List.of("no_place", "why.reserved", "why.reserved"), keys(op.chat).subList(keys(op.chat).size() - 3, keys(op.chat).size()));
        // Freeing H2 from the server's own command source removes its reservation. The refusal
        // reason for H2 then becomes size.
        g.server.getCommands().performPrefixedCommand(g.server.createCommandSourceStack(), "/skyport free H2");
        ServerSubLevel giant = tall(g, 40, 70, 80, 10);
        assertNull(Atc.requestLanding(g.level, giant, VehicleKind.AIR, op, null, null, null));
        assertEquals(List.of("no_place", "why.reserved", "why.small"), keys(op.chat).subList(keys(op.chat).size() - 3, keys(op.chat).size()));
        // The ship 2000 blocks away has no site near it, so the refusal happens before any place
        // is checked.
        ServerSubLevel away = ship(g, 2000, 70, 0);
        assertNull(Atc.requestLanding(g.level, away, VehicleKind.AIR, op, null, null, null));
        assertEquals("no_site", keys(op.chat).getLast());
    }

    @Test
    void reservationsExpireTimeOutAndEndWithTheirShip(@TempDir Path dir) throws Exception {
        // At 20 ticks per second, the reservation deadline is 300 ticks and the departure deadline
        // is 200 ticks.
        Game g = boot(dir, "[atc]\nreservationTimeoutSeconds = 15\ndepartureTimeoutSeconds = 10\n[parking]\nautoStoreSeconds = 0\n");
        ServerPlayer ann = g.join("Ann", 0);
        SkyportData d = port(g, ann);
        // Unanswered: still assigned just before the deadline, expired just after.
        ServerSubLevel far = ship(g, 100, 70, 0);
        Reservation r = Atc.requestLanding(g.level, far, VehicleKind.AIR, ann, null, null, null);
        // After 290 ticks the reservation is still under the 300-tick deadline. The far ship never
        // approaches, so nothing else moves the state on.
        g.ticks(290);
        assertEquals(ResState.ASSIGNED, r.state);
        // After 320 ticks the deadline has passed. The reservation is dropped and Ann is told it
        // expired.
        g.ticks(30);
        assertNull(res(g, far));
        assertEquals(List.of("assigned", "expired"), keys(ann.chat).subList(keys(ann.chat).size() - 2, keys(ann.chat).size()));

        // A ship that vanishes takes its reservation with it.
        ServerSubLevel gone = ship(g, 100, 70, 20);
        assertNotNull(Atc.requestLanding(g.level, gone, VehicleKind.AIR, ann, null, null, null));
        // Removing the sub-level is enough for the tower to clear the reservation on its next
        // ticks; no command or request is needed.
        SubLevelContainer.getContainer(g.level).removeSubLevel(gone, SubLevelRemovalReason.REMOVED);
        g.ticks(10);
        assertTrue(d.byPlace.isEmpty());

        // Cleared to leave but nobody drives off: back to parked after the departure timeout.
        ServerSubLevel s = ship(g, -1, 64, -1);
        ann.teleportTo(0.5, 65, 0.5);
        r = Atc.requestLanding(g.level, s, VehicleKind.AIR, ann, null, null, null);
        // The ship is already still inside H1, so it reaches PARKED within 50 ticks.
        g.ticks(50);
        assertEquals(ResState.PARKED, r.state);
        Atc.requestDeparture(g.level, d, r, ann);
        assertEquals(ResState.DEPARTING, r.state);
        // 190 ticks is still under the 200-tick departure timeout.
        g.ticks(190);
        assertEquals(ResState.DEPARTING, r.state);
        // At 220 ticks nobody has moved, so the state falls back to PARKED and Ann gets
        // departure_timeout.
        g.ticks(30);
        assertEquals(ResState.PARKED, r.state);
        assertEquals("departure_timeout", keys(ann.chat).getLast());
    }

    @Test
    void parkingNeedsStillnessAndDepartingNeedsRights(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "[parking]\nautoStoreSeconds = 0\n");
        // Ann is joined with g.client so packets can be sent from her side. Bob is a server-only
        // player.
        ServerPlayer ann = g.client("Ann", 0), bob = g.join("Bob", 0);
        SkyportData d = port(g, ann);
        ServerSubLevel s = ship(g, -1, 64, -1);
        // A null kind is accepted at request time. The reservation starts in APPROACH because the
        // ship already stands on the pad.
        Reservation r = Atc.requestLanding(g.level, s, null, ann, null, null, null);
        assertEquals(ResState.APPROACH, r.state);
        s.latestLinearVelocity.set(2, 0, 0);   // held in place (no drift) only counts as still below 1.5
        // At speed 2 the ship never counts as still, so 60 ticks leave it in APPROACH.
        g.ticks(60);
        assertEquals(ResState.APPROACH, r.state);
        s.latestLinearVelocity.set(0, 0, 0);
        // Once its velocity is zero, 50 ticks are enough to reach PARKED.
        g.ticks(50);
        assertEquals(ResState.PARKED, r.state);

        // On a strict site even the owner must ask before flying off; on an open one, driving off clears the departure.
        seat(g, ann, s);
        // The edit is sent from Ann's client with the site's strict flag set. The test later
        // clears that flag directly on the SiteInfo.
        PacketDistributor.sendToServer(new Net.EditSite(SMALL, "", 256, false, 64, false, 24, true));
        s.latestLinearVelocity.set(1, 0, 0);
        g.ticks(60);
        // Moving off while parked on a strict site without asking keeps the ship PARKED and sends
        // strict.takeoff.
        assertEquals(ResState.PARKED, r.state);
        assertEquals("strict.takeoff", keys(ann.chat).getLast());
        d.sites.get(SMALL).strict = false;
        // With strict cleared, the same motion turns into DEPARTING within 20 ticks.
        g.ticks(20);
        assertEquals(ResState.DEPARTING, r.state);

        // Bob, not crew, drives Ann's ship: told once, no departure; his own request is refused too.
        ServerSubLevel other = ship(g, 19, 64, -1);
        Reservation r2 = Atc.requestLanding(g.level, other, null, ann, null, null, null);
        g.ticks(50);
        assertEquals(ResState.PARKED, r2.state);
        // Bob's chat is cleared so the assertions below count exactly the messages this part
        // causes.
        bob.chat.clear();
        seat(g, bob, other);
        other.latestLinearVelocity.set(1, 0, 0);
        g.ticks(60);
        assertEquals(ResState.PARKED, r2.state);
        // Although Bob drives for 60 ticks, he gets the message only once.
        assertEquals(List.of("transponder.not_crew"), keys(bob.chat));
        // An explicit request by a non-crew player is refused with the same key, adding a second
        // message.
        Atc.requestDeparture(g.level, d, r2, bob);
        assertEquals(List.of("transponder.not_crew", "transponder.not_crew"), keys(bob.chat));
    }

    @Test
    void canFlyAndCanManageFollowOwnerCrewAndOperators(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer ann = g.join("Ann", 0), bob = g.join("Bob", 0), cid = g.join("Cid", 0), op = g.join("Op", 2);
        ServerSubLevel s = ship(g, 0, 64, 0);
        // The transponder is set on top of the plot's centre block with Ann as owner. The block
        // entity is read from there.
        transponder(g, ann, s);
        TransponderBlockEntity be = (TransponderBlockEntity) g.level.getBlockEntity(s.getPlot().getCenterBlock().above());
        be.crew.put(bob.getUUID(), "Bob");
        // Registration.of finds this same block entity from the ship.
        assertSame(be, Registration.of(g.level, s));
        // Flying is allowed to the owner, to anyone in crew and to an operator, but not to a
        // stranger.
        assertTrue(be.canFly(ann) && be.canFly(bob) && be.canFly(op) && !be.canFly(cid));
        // Managing is narrower: crew members fly but may not manage.
        assertTrue(be.canManage(ann) && !be.canManage(bob) && be.canManage(op) && !be.canManage(cid));
        // With no owner, even a stranger may fly and manage.
        be.owner = null;
        assertTrue(be.canFly(cid) && be.canManage(cid));
    }

    static Block block(String id) {
        // When the id is absent, a plain Block is registered under it so detectKind finds a block
        // with that id. Later calls with the same id reuse the first registration.
        ResourceLocation rl = ResourceLocation.parse(id);
        return BuiltInRegistries.BLOCK.containsKey(rl) ? BuiltInRegistries.BLOCK.get(rl)
                : Registry.register(BuiltInRegistries.BLOCK, rl, new Block(BlockBehaviour.Properties.of()));
    }

    static ServerSubLevel with(Game g, double x, String... ids) {
        // Each id's block goes one step along Z, at offset (2, 1, i) from the plot centre. With no
        // ids, the ship is left as ship builds it.
        ServerSubLevel s = ship(g, x, 64, 0);
        for (int i = 0; i < ids.length; i++) g.level.setBlock(s.getPlot().getCenterBlock().offset(2, 1, i), block(ids[i]).defaultBlockState(), 3);
        return s;
    }

    @Test
    void kindIsDetectedFromHullPartsAndWater(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer ann = g.join("Ann", 0);
        // A propeller alone gives AIR.
        assertEquals(VehicleKind.AIR, Atc.detectKind(g.level, with(g, 0, "aeronautics:propeller")));
        // Wheel parts alone give GROUND.
        assertEquals(VehicleKind.GROUND, Atc.detectKind(g.level, with(g, 10, "wheels:wheel_mount", "wheels:big_tire")));
        // A wing with wheels still gives AIR.
        assertEquals(VehicleKind.AIR, Atc.detectKind(g.level, with(g, 20, "wheels:wheel_mount", "aeronautics:wing")));
        // A floater gives WATER even next to a propeller.
        assertEquals(VehicleKind.WATER, Atc.detectKind(g.level, with(g, 30, "create_submarine:floater", "aeronautics:propeller")));
        // A hull with none of these parts gets no kind.
        assertNull(Atc.detectKind(g.level, with(g, 40)));
        // Water beside the bare ship spawned at x 50 is enough to make it WATER.
        g.level.setBlock(new BlockPos(51, 64, 1), Blocks.WATER.defaultBlockState(), 3);
        assertEquals(VehicleKind.WATER, Atc.detectKind(g.level, with(g, 50)));

        // The transponder stamps what it detects.
        ServerSubLevel car = with(g, 60, "wheels:wheel_mount");
        transponder(g, ann, car);
        // Placing a transponder runs the detection and writes the result into the block's KIND
        // property.
        assertEquals(VehicleKind.GROUND, g.level.getBlockState(car.getPlot().getCenterBlock().above()).getValue(TransponderBlock.KIND));
        assertEquals("transponder.kind_detected", keys(ann.chat).getLast());
    }

    @Test
    void kioskWatchesTheBoxInFrontAndCoolsDown(@TempDir Path dir) throws Exception {
        Game g = boot(dir, "");
        ServerPlayer ann = g.join("Ann", 0);
        // Worked example for a kiosk at (-3, 64, 0) facing EAST. The box starts half a block past
        // the kiosk on X and runs 6 blocks. It spans 3 blocks either side of the block centre on
        // Z, and y from 63.5 to 67.5.
        assertEquals(new AABB(-2.5, 63.5, -2.5, 3.5, 67.5, 3.5), EntryKioskBlock.detectionBox(new BlockPos(-3, 64, 0), Direction.EAST));
        BlockPos kiosk = new BlockPos(0, 64, 20);
        g.place(ann, kiosk, Reg.ENTRY_KIOSK_ITEM.get());
        g.use(ann, kiosk);
        // Before any pad exists, using the kiosk reports no_site.
        assertEquals("no_site", keys(ann.chat).getLast());
        port(g, ann);

        // A ship moving in the box is left alone; once still, it gets a place.
        ServerSubLevel s = ship(g, -1, 64, 15);
        s.latestLinearVelocity.set(1, 0, 0);
        // While the ship moves at speed 1, the kiosk does not ask for a place.
        g.ticks(60);
        assertNull(res(g, s));
        s.latestLinearVelocity.set(0, 0, 0);
        // The test polls in 10-tick steps, up to 100 ticks, until the kiosk has requested a place.
        for (int i = 0; i < 10 && res(g, s) == null; i++) g.ticks(10);
        assertNotNull(res(g, s));
        // The time of the request is the start of the cooldown.
        long asked = g.level.getGameTime();
        // Freed at once, it waits out the kiosk's 200-tick cooldown before asking again.
        g.server.getCommands().performPrefixedCommand(g.server.createCommandSourceStack(), "/skyport free H1");
        assertNull(res(g, s));
        // The test advances to 185 ticks after that request, still inside the 200-tick cooldown,
        // so nothing is asked.
        g.ticks((int) (asked + 185 - g.level.getGameTime()));
        assertNull(res(g, s));
        // At 215 ticks the cooldown has passed and the kiosk asks again for the same still ship.
        g.ticks(30);
        assertNotNull(res(g, s));
    }
}

package fr.cynolia.skyport;

import static fr.cynolia.skyport.SitesAndPlacesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.net.Net;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under issue 7's jobs: zone detection, site coverage, names, clamping, edit rights, the personal quota. */
class ZoneRulesTest {
    @TempDir Path dir;

    @AfterEach
    void leave() {
        Minecraft.getInstance().detach();
    }

    static void pad(ServerLevel level, int x0, int z0, int x1, int z1) {
        fill(level, x0, 63, z0, x1, 63, z1, Blocks.STONE.defaultBlockState());
    }

    static PlaceInfo placeAt(Game game, ServerPlayer p, BlockPos pos) {
        game.place(p, pos, Reg.PLACE_ITEM.get());
        return data(game).places.get(pos);
    }

    static List<Object> zone(PlaceInfo p) {
        return java.util.Arrays.asList(p.min, p.max, p.enclosed, p.water() ? p.waterY : null, p.type);
    }

    @Test
    void detectionFindsHangarsBasinsAndPadsWithinTheirLimits() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.join("Owner", 0);
        ServerLevel level = game.level;

        // Hangar whose floor is water: enclosed, and a water place.
        hangar(level, new BlockPos(0, 64, 0), new BlockPos(5, 67, 5));
        fill(level, 0, 64, 0, 5, 64, 5, Blocks.WATER.defaultBlockState());
        PlaceInfo wet = placeAt(game, owner, new BlockPos(0, 64, 0));
        assertEquals(List.of(new BlockPos(0, 64, 0), new BlockPos(5, 67, 5), true, 65, PlaceType.WATER), zone(wet));
        assertTrue(told(owner.chat, "Dock detected: 6x4x6 (S), water 1 deep"), owner.chat.toString());
        // A hangar 33 wide is not a closed space within the limit, and its floor is too wide for a pad.
        hangar(level, new BlockPos(100, 64, 0), new BlockPos(132, 66, 4));
        PlaceInfo wide = placeAt(game, owner, new BlockPos(110, 64, 2));
        assertFalse(wide.hasZone());
        assertTrue(told(owner.chat, "No zone found around this place"));
        hangar(level, new BlockPos(200, 64, 0), new BlockPos(231, 66, 4));
        assertTrue(placeAt(game, owner, new BlockPos(210, 64, 2)).enclosed);

        // A basin: the water surface flooded from the block beside it, the box from the bottom to 6 above the surface.
        fill(level, 299, 59, -1, 305, 63, 5, Blocks.STONE.defaultBlockState());
        fill(level, 300, 60, 0, 304, 63, 4, Blocks.WATER.defaultBlockState());
        level.setBlock(new BlockPos(305, 63, 2), Blocks.AIR.defaultBlockState(), 3);
        PlaceInfo dock = placeAt(game, owner, new BlockPos(305, 63, 2));
        assertEquals(List.of(new BlockPos(300, 60, 0), new BlockPos(304, 69, 4), false, 64, PlaceType.WATER), zone(dock));
        assertTrue(told(owner.chat, "Dock detected: 5x10x5 (M), water 4 deep"), owner.chat.toString());
        // A 2x2 pond is no basin: its rim is taken as a pad.
        fill(level, 399, 59, -1, 402, 63, 2, Blocks.STONE.defaultBlockState());
        fill(level, 400, 60, 0, 401, 63, 1, Blocks.WATER.defaultBlockState());
        level.setBlock(new BlockPos(402, 63, 0), Blocks.AIR.defaultBlockState(), 3);
        PlaceInfo pond = placeAt(game, owner, new BlockPos(402, 63, 0));
        assertEquals(java.util.Arrays.asList(new BlockPos(399, 64, -1), new BlockPos(402, 69, 2), false, null, PlaceType.BOTH), zone(pond));

        // Pads: the slab under the block, 6 to 32 high; too narrow or too wide gives no zone.
        pad(level, 500, 0, 504, 4);
        PlaceInfo pad = placeAt(game, owner, new BlockPos(502, 64, 2));
        assertEquals(java.util.Arrays.asList(new BlockPos(500, 64, 0), new BlockPos(504, 69, 4), false, null, PlaceType.BOTH), zone(pad));
        assertTrue(told(owner.chat, "Open pad detected: 5x6x5 (S)"));
        pad(level, 600, 0, 609, 1);
        assertFalse(placeAt(game, owner, new BlockPos(610, 64, 0)).hasZone());
        pad(level, 700, 0, 731, 20);
        assertEquals(new BlockPos(731, 95, 20), placeAt(game, owner, new BlockPos(710, 64, 5)).max);
        pad(level, 800, 0, 832, 20);
        assertFalse(placeAt(game, owner, new BlockPos(810, 64, 5)).hasZone());

    }

    @Test
    void placesJoinTheSiteCoveringThemOrAVirtualOne() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.join("Owner", 0);
        pad(game.level, -2, -2, 2, 2);
        pad(game.level, 18, -2, 22, 2);
        pad(game.level, 998, -2, 1002, 2);
        PlaceInfo a = placeAt(game, owner, new BlockPos(0, 64, 0));
        PlaceInfo b = placeAt(game, owner, new BlockPos(20, 64, 0));
        PlaceInfo far = placeAt(game, owner, new BlockPos(1000, 64, 0));
        var sites = data(game).sites;
        assertEquals(List.of(a.pos, far.pos), List.copyOf(sites.keySet()));
        SiteInfo virtualA = sites.get(a.pos);
        assertEquals(List.of(true, "Spatioport Owner", 256), List.of(virtualA.virtual, virtualA.name, virtualA.range));
        assertSame(virtualA, data(game).siteOf(b));
        assertTrue(told(owner.chat, "Added to the automatic site Spatioport Owner"));

        // A site control absorbs the virtual site it covers, not the far one.
        BlockPos control = new BlockPos(10, 70, 0);
        game.place(owner, control, Reg.SITE_CONTROL_ITEM.get());
        assertEquals(List.of(far.pos, control), List.copyOf(sites.keySet()));
        assertSame(sites.get(control), data(game).siteOf(a));
        assertEquals(List.of("H1", "H2"), data(game).placesOf(sites.get(control)).stream().map(p -> p.name).toList());
        PlaceInfo c = placeAt(game, owner, new BlockPos(0, 64, 2));
        assertTrue(told(owner.chat, "Joined the site 10, 70, 0"), owner.chat.toString());

        // Breaking it brings virtual sites back; breaking the place carrying one moves it to the next place.
        assertTrue(owner.gameMode.destroyBlock(control));
        assertEquals(List.of(far.pos, a.pos), List.copyOf(sites.keySet()));
        assertEquals("", sites.get(a.pos).name);
        assertTrue(owner.gameMode.destroyBlock(a.pos));
        assertEquals(List.of(far.pos, b.pos), List.copyOf(sites.keySet()));
        assertSame(sites.get(b.pos), data(game).siteOf(c));
    }

    @Test
    void placeNamesTakeTheFirstFreeNumberOrTheItemsName() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        pad(game.level, -5, -5, 30, 5);
        PlaceInfo h1 = placeAt(game, owner, new BlockPos(0, 64, 0));
        assertEquals("H2", placeAt(game, owner, new BlockPos(4, 64, 0)).name);
        placeNamed(game, owner, new BlockPos(8, 64, 0), Reg.PLACE_ITEM.get(), "h3");
        assertEquals("H4", placeAt(game, owner, new BlockPos(12, 64, 0)).name);
        assertTrue(owner.gameMode.destroyBlock(h1.pos));
        assertEquals("H1", placeAt(game, owner, new BlockPos(16, 64, 0)).name);

        // An empty name is kept empty: the place shows its coordinates, and the next number stays free.
        PacketDistributor.sendToServer(new Net.EditPlace(new BlockPos(4, 64, 0), " \u00a7\u0007 ", 2, 0, -1));
        PlaceInfo h2 = data(game).places.get(new BlockPos(4, 64, 0));
        assertEquals(List.of("", "4, 64, 0"), List.of(h2.name, h2.display()));
        assertTrue(told(owner.chat, "Place 4, 64, 0 saved"));
        assertEquals("H2", placeAt(game, owner, new BlockPos(20, 64, 0)).name);
    }

    @Test
    void editsAreClampedAndOnlyOwnersOrOperatorsNearbyMayMakeThem() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        pad(game.level, -5, -5, 5, 5);
        BlockPos control = new BlockPos(3, 64, 3);
        game.place(owner, control, Reg.SITE_CONTROL_ITEM.get());
        PlaceInfo place = placeAt(game, owner, new BlockPos(0, 64, 0));
        SiteInfo site = data(game).sites.get(control);

        PacketDistributor.sendToServer(new Net.EditSite(control, "\u00a7\u0007New name far longer than thirty-two", 5, true, 3, false, 1, false));
        assertEquals(List.of("New name far longer than thirty-", 16, 8, 4, false),
                List.of(site.name, site.range, site.armisticeRadius, site.autoRange, site.autoApproach));
        PacketDistributor.sendToServer(new Net.EditSite(control, "Port", 99999, true, 5000, true, 500, true));
        assertEquals(List.of(1024, 1024, 128, true), List.of(site.range, site.armisticeRadius, site.autoRange, site.strict));
        PacketDistributor.sendToServer(new Net.EditPlace(place.pos, "Bay", 7, 0, 9));
        assertEquals(List.of(PlaceType.BOTH, -1), List.of(place.type, place.exitSet));
        PacketDistributor.sendToServer(new Net.EditPlace(place.pos, "Bay", -2, 1, 3));
        assertEquals(List.of(PlaceType.WATER, 3, owner.getUUID()), List.of(place.type, place.exitSet, place.reservedFor));

        // Another player is refused everywhere; from afar nothing happens at all.
        ServerPlayer other = game.client("Other", 0);
        PacketDistributor.sendToServer(new Net.EditSite(control, "Theirs", 64, false, 8, false, 8, false));
        PacketDistributor.sendToServer(new Net.EditPlace(place.pos, "Theirs", 0, 0, -1));
        PacketDistributor.sendToServer(new Net.PlaceAction(place.pos, 0));
        PacketDistributor.sendToServer(new Net.PlaceAction(place.pos, 2));
        PacketDistributor.sendToServer(new Net.ZoneEditSave(place.pos, new BlockPos(0, 64, 0), new BlockPos(2, 66, 2)));
        assertEquals(5, other.chat.stream().filter(c -> c.getString().startsWith("[ATC] Only the owner")).count(), other.chat.toString());
        assertEquals(List.of("Port", "Bay", new BlockPos(-5, 64, -5)), List.of(site.name, place.name, place.min));
        other.teleportTo(40, 64, 40);
        PacketDistributor.sendToServer(new Net.EditSite(control, "Theirs", 64, false, 8, false, 8, false));
        assertEquals(5, other.chat.size());

        // An operator may; a manual zone too big or too far from its block is refused.
        ServerPlayer op = game.client("Op", 2);
        PacketDistributor.sendToServer(new Net.EditSite(control, "Ops", 64, false, 8, false, 8, false));
        assertEquals(List.of("Ops", 64), List.of(site.name, site.range));
        PacketDistributor.sendToServer(new Net.ZoneEditSave(place.pos, new BlockPos(-16, 64, 0), new BlockPos(16, 66, 2)));
        assertTrue(told(op.chat, "Zone too big: at most 32 per side"));
        PacketDistributor.sendToServer(new Net.ZoneEditSave(place.pos, new BlockPos(20, 64, 0), new BlockPos(22, 66, 2)));
        assertTrue(told(op.chat, "The place block must be within 16 blocks of the zone"));
        assertEquals(new BlockPos(-5, 64, -5), place.min);
        PacketDistributor.sendToServer(new Net.ZoneEditSave(place.pos, new BlockPos(2, 66, 2), new BlockPos(-16, 64, 0)));
        assertEquals(List.of(new BlockPos(-16, 64, 0), new BlockPos(2, 66, 2)), List.of(place.min, place.max));
    }

    @Test
    void personalHangarsAreLimitedPerPlayerExceptForOperators() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        pad(game.level, -5, -5, 5, 5);
        PlaceInfo a = placeAt(game, owner, new BlockPos(-3, 64, 0));
        PlaceInfo b = placeAt(game, owner, new BlockPos(3, 64, 0));
        PacketDistributor.sendToServer(new Net.EditPlace(a.pos, "A", 2, 2, -1));
        assertTrue(a.personal);
        PacketDistributor.sendToServer(new Net.EditPlace(b.pos, "B", 2, 2, -1));
        assertFalse(b.personal);
        assertNull(b.reservedFor);
        assertTrue(told(owner.chat, "You already have 1 personal hangars"), owner.chat.toString());
        // Back to public frees the quota.
        PacketDistributor.sendToServer(new Net.EditPlace(a.pos, "A", 2, 0, -1));
        assertEquals(java.util.Arrays.asList(false, null), java.util.Arrays.asList(a.personal, a.reservedFor));
        PacketDistributor.sendToServer(new Net.EditPlace(b.pos, "B", 2, 2, -1));
        assertTrue(b.personal);
        ServerPlayer op = game.client("Op", 2);
        PacketDistributor.sendToServer(new Net.EditPlace(a.pos, "A", 2, 2, -1));
        assertEquals(List.of(true, op.getUUID()), List.of(a.personal, a.reservedFor));
        game.server.stop();

        game = boot(dir, "[hangars]\nmaxPersonalHangars = 0\n");
        ServerPlayer again = game.client("Owner", 0);
        PlaceInfo a2 = data(game).places.get(a.pos);
        PacketDistributor.sendToServer(new Net.EditPlace(a2.pos, "A", 2, 0, -1));
        PacketDistributor.sendToServer(new Net.EditPlace(a2.pos, "A", 2, 2, -1));
        assertFalse(a2.personal);
        assertTrue(told(again.chat, "Personal hangars are disabled"));
    }
}

/*
 * Tests sites, places and zones on both sides at once: a server player acting through Game, and
 * the shared client Minecraft whose screens are driven by finding text in a rendered frame and
 * clicking its rectangle. The helpers make config and terrain (boot, fill, hangar), read messages
 * (told), press screen controls (click, step, retype) and put reservations straight into
 * SkyportData (reserve). Each test gets a fresh temp directory. The restart tests build a second
 * Game on that same directory, so it reads what the first one saved. The client is detached after
 * every test, so no screen carries over.
 */
package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import fr.cynolia.skyport.block.PlaceBlockEntity;
import fr.cynolia.skyport.client.PlaceScreen;
import fr.cynolia.skyport.client.SiteScreen;
import fr.cynolia.skyport.client.ZoneEditScreen;
import fr.cynolia.skyport.client.ZoneRenderer;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.item.ZoneToolItem;

import com.simibubi.create.content.equipment.clipboard.ClipboardCloneable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Issue 7's jobs: site control block, place block, zone tool, zone editor, place block entity, world data. */
class SitesAndPlacesTest {
    /**
     * JUnit gives each test its own directory. boot writes its config there and the restart tests
     * reuse it.
     */
    @TempDir Path dir;

    @AfterEach
    void leave() {
        Minecraft.getInstance().detach();
    }

    // ---- helpers (also used by ZoneRulesTest) ----

    /** A game on a world whose zones are at most 32 per side (keeps the open-air floods short). */
    static Game boot(Path dir, String moreConfig) {
        // The config file has to exist before the Game is made, so it is written first. The extra
        // text is appended after the fixed atc line, so it can open its own sections.
        try {
            Files.createDirectories(dir.resolve("serverconfig"));
            Files.writeString(dir.resolve("serverconfig/create_garage-server.toml"), "[atc]\nmaxZoneSize = 32\n" + moreConfig);
        } catch (java.io.IOException e) {
            // Wrapped as unchecked so the callers need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
        return new Game(dir);
    }

    static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        // Both ends are inclusive. Flag 3 both updates neighbours and sends the change to clients.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), s, 3);
    }

    /** A stone shell around the air inside min..max. */
    static void hangar(ServerLevel level, BlockPos min, BlockPos max) {
        // Fills the box grown by one on every side, then hollows min..max again, leaving a
        // one-block shell. For (2,64,2)..(7,67,7) the room inside is 6x4x6.
        fill(level, min.getX() - 1, min.getY() - 1, min.getZ() - 1, max.getX() + 1, max.getY() + 1, max.getZ() + 1,
                Blocks.STONE.defaultBlockState());
        fill(level, min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ(), Blocks.AIR.defaultBlockState());
    }

    /** The player places a renamed item at pos (on the block below). */
    static void placeNamed(Game game, ServerPlayer p, BlockPos pos, ItemLike item, String name) {
        ItemStack stack = new ItemStack(item);
        // The custom name is what the block takes as its own name.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicks the top face of the block below, so the item lands at pos. Something solid has to
        // be there.
        game.click(p, pos.below(), Direction.UP);
    }

    static SkyportData data(Game game) {
        return SkyportData.get(game.level);
    }

    static boolean told(List<Component> msgs, String text) {
        return msgs.stream().anyMatch(c -> c.getString().contains(text));
    }

    /** Clicks the n-th text drawn exactly as {@code text} in the open screen, through the mouse. */
    static void click(String text, int nth) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = mc.renderFrame();
        for (GuiGraphics.Draw d : g.draws)
            if (text.equals(d.text()) && !d.kind().equals("tooltip") && nth-- == 0) {
                // Left button at the centre of the drawn text's rectangle.
                mc.mouseClicked((d.x0() + d.x1()) / 2.0, (d.y0() + d.y1()) / 2.0, 0);
                return;
            }
        fail("no '" + text + "' in " + g.texts());
    }

    static void click(String text) {
        click(text, 0);
    }

    /** Clicks the "-" or "+" of the stepper under the label. */
    static void step(String label, String sign) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = mc.renderFrame();
        GuiGraphics.Draw l = g.draws.stream().filter(d -> label.equals(d.text())).findFirst().orElseThrow();
        // The sign is taken from draws whose top lies within 20 pixels below the label's top, so
        // steppers are expected just under their label. It throws if there is none.
        GuiGraphics.Draw b = g.draws.stream().filter(d -> sign.equals(d.text()) && d.y0() > l.y0() && d.y0() < l.y0() + 20)
                .findFirst().orElseThrow();
        mc.mouseClicked((b.x0() + b.x1()) / 2.0, (b.y0() + b.y1()) / 2.0, 0);
    }

    /** Clicks into the edit box showing {@code old}, erases it and types {@code text}. */
    static void retype(String old, String text) {
        Minecraft mc = Minecraft.getInstance();
        // Takes the last draw with that text, so the edit box wins over anything with the same
        // text drawn earlier.
        GuiGraphics.Draw d = mc.renderFrame().draws.stream().filter(t -> old.equals(t.text())).reduce((a, b) -> b).orElseThrow();
        // Clicking near the right edge focuses the box. END then puts the cursor after the text,
        // so one backspace per character erases exactly the old value.
        mc.mouseClicked(d.x1() - 1, (d.y0() + d.y1()) / 2.0, 0);
        mc.keyPressed(GLFW.GLFW_KEY_END);
        for (int i = 0; i < old.length(); i++) mc.keyPressed(GLFW.GLFW_KEY_BACKSPACE);
        mc.type(text);
    }

    /** A reservation of the place, as the tower keeps them. */
    static Reservation reserve(Game game, BlockPos place, ServerPlayer owner, ResState state) {
        // Put straight into byPlace with a random ship id and one crew member, so no ship exists
        // behind it.
        Reservation r = new Reservation();
        r.ship = java.util.UUID.randomUUID();
        r.owner = owner.getUUID();
        r.place = place;
        r.state = state;
        r.crew.put(java.util.UUID.randomUUID(), "Mate");
        data(game).byPlace.put(place, r);
        return r;
    }

    // ---- jobs ----

    @Test
    void siteControlBlockMakesASiteEditedFromItsScreenAndBrokenAway() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        BlockPos pos = new BlockPos(2, 64, 2);
        // Stone under the spot so the placing click has a face to hit.
        game.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        placeNamed(game, owner, pos, Reg.SITE_CONTROL_ITEM.get(), "Alpha Port");
        SiteInfo site = data(game).sites.get(pos);
        assertNotNull(site);
        // Defaults: range 256, armistice radius 128, and a real, not virtual, site.
        assertEquals(List.of(256, 128, "Alpha Port", false), List.of(site.range, site.armisticeRadius, site.name, site.virtual));
        assertEquals(owner.getUUID(), site.owner);

        game.use(owner, pos);
        Minecraft mc = Minecraft.getInstance();
        assertInstanceOf(SiteScreen.class, mc.screen);
        retype("Alpha Port", "Beta");
        step("Range", "+");
        step("Range", "+");
        click("Armistice: No");
        step("Armistice radius", "+");
        step("Auto range", "-");
        click("Strict: No");
        click("Save");
        assertNull(mc.screen);
        // Two range steps take 256 to 288, 16 each, and one radius step takes 128 to 136.
        assertEquals(List.of("Beta", 288, true, 136, 22, true, true),
                List.of(site.name, site.range, site.armistice, site.armisticeRadius, site.autoRange, site.strict, site.autoApproach));
        assertTrue(told(owner.chat, "Site Beta saved"), owner.chat.toString());

        // Another player sees the screen, but its Save does nothing.
        game.use(game.client("Other", 0), pos);
        retype("Beta", "Mine");
        click("Save");
        assertInstanceOf(SiteScreen.class, mc.screen);
        assertEquals("Beta", site.name);

        assertTrue(owner.gameMode.destroyBlock(pos));
        assertFalse(data(game).sites.containsKey(pos));
    }

    @Test
    void placeBlockRegistersADetectedPlaceEditedFromItsScreen() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        hangar(game.level, new BlockPos(2, 64, 2), new BlockPos(7, 67, 7));
        // The door stands in the east wall, one past the room's max X of 7.
        game.level.setBlock(new BlockPos(8, 64, 4), Reg.HANGAR_DOOR.get().defaultBlockState(), 3);
        BlockPos pos = new BlockPos(4, 64, 4);
        game.place(owner, pos, Reg.PLACE_ITEM.get());

        PlaceInfo place = data(game).places.get(pos);
        assertEquals("H1", place.name);
        assertEquals(owner.getUUID(), place.owner);
        // The detected zone is exactly the room inside the shell.
        assertEquals(List.of(new BlockPos(2, 64, 2), new BlockPos(7, 67, 7)), List.of(place.min, place.max));
        assertTrue(place.enclosed);
        assertEquals(new BlockPos(8, 64, 4), place.door);
        assertEquals(1, place.doorSide);
        // With no site block around, the place gets a virtual site named after its owner.
        SiteInfo site = data(game).siteOf(place);
        assertTrue(site.virtual);
        assertEquals("Spatioport Owner", site.name);
        assertTrue(told(owner.chat, "Hangar detected: 6x4x6 (S)"), owner.chat.toString());
        assertTrue(told(owner.chat, "Door found: 1 panels"), owner.chat.toString());
        BlockState state = game.level.getBlockState(pos);
        // A free place gives comparator strength 1.
        assertEquals(1, state.getAnalogOutputSignal(game.level, pos));

        // The screen: name, type, access, exit side, then Save.
        game.use(owner, pos);
        Minecraft mc = Minecraft.getInstance();
        assertInstanceOf(PlaceScreen.class, mc.screen);
        retype("H1", "Bay 1");
        click("Ground");
        click("Personal");
        click("Exit: auto...");
        click("Save");
        assertEquals(List.of("Bay 1", PlaceType.GROUND, true, 2), List.of(place.name, place.type, place.personal, place.exitSet));
        // Making the place personal also reserves it for its owner.
        assertEquals(owner.getUUID(), place.reservedFor);
        assertTrue(told(owner.chat, "Bay 1 is now your personal hangar"), owner.chat.toString());
        assertTrue(told(owner.chat, "Place Bay 1 saved"), owner.chat.toString());

        // Re-detect after the door was walled up; Site settings opens the site's screen.
        game.level.setBlock(new BlockPos(8, 64, 4), Blocks.STONE.defaultBlockState(), 3);
        game.use(owner, pos);
        click("Re-detect");
        assertNull(place.door);
        assertTrue(told(owner.chat, "Enclosed, but no door found"));
        assertInstanceOf(PlaceScreen.class, mc.screen);
        click("Site settings");
        assertInstanceOf(SiteScreen.class, mc.screen);
        // lastFrame is the frame renderFrame just drew, used here for the failure text.
        assertTrue(mc.renderFrame().texts().contains("Spatioport Owner"), mc.lastFrame.texts().toString());

        // The comparator follows the reservation; the held place resists its owner; an operator breaks it and its holder is told.
        reserve(game, pos, owner, ResState.PARKED);
        // The comparator now follows the reservation's state.
        assertEquals(ResState.PARKED.comparator, state.getAnalogOutputSignal(game.level, pos));
        assertFalse(owner.gameMode.destroyBlock(pos));
        assertTrue(told(owner.actionBar, "This place is held by a reservation"));
        assertTrue(game.join("Op", 2).gameMode.destroyBlock(pos));
        assertNull(data(game).places.get(pos));
        assertFalse(data(game).byPlace.containsKey(pos));
        // The virtual site is kept at the place block's position, so it goes when the place does.
        assertFalse(data(game).sites.containsKey(pos));
        assertTrue(told(owner.chat, "Place Bay 1 was removed: reservation cancelled"), owner.chat.toString());
    }

    @Test
    void zoneToolSetsCornersAndAppliesThemToAPlace() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        fill(game.level, -8, 63, -8, 8, 63, 8, Blocks.STONE.defaultBlockState());
        BlockPos pos = new BlockPos(1, 64, 1);
        game.place(owner, pos, Reg.PLACE_ITEM.get());
        PlaceInfo place = data(game).places.get(pos);
        ItemStack tool = new ItemStack(Reg.ZONE_TOOL.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, tool);

        // Corner 1 on the clicked face, corner 2 in the air 4 blocks ahead (looking south), sneaking clears them.
        game.click(owner, new BlockPos(-2, 63, 0), Direction.UP);
        // The first corner is the block above the clicked top face.
        assertEquals(new BlockPos(-2, 64, 0), ZoneToolItem.corner(tool, "a").orElseThrow());
        owner.gameMode.useItem(owner, game.level, tool, InteractionHand.MAIN_HAND);
        assertEquals(new BlockPos(0, 65, 4), ZoneToolItem.corner(tool, "b").orElseThrow());
        // The corners are (-2,64,0) and (0,65,4), so the box spans 3 along X, 2 along Y and 5
        // along Z.
        assertTrue(told(owner.actionBar, "Corner 2: 0, 65, 4 (3x2x5, S)"), owner.actionBar.toString());

        // Held: the server sends the zones, the client draws them with the selection.
        game.ticks(25);
        assertTrue(ZoneRenderer.zones.stream().anyMatch(z -> z.name().equals("H1 [L]") && z.box().equals(place.aabb())),
                ZoneRenderer.zones.toString());
        Minecraft mc = Minecraft.getInstance();
        var lines = mc.renderBuffers().bufferSource().vertices;
        int before = lines.getOrDefault(RenderType.lines(), 0);
        mc.renderFrame();
        // Each box outline needs at least 24 line vertices (12 edges of 2 points), once for the
        // selection and once for each zone received.
        assertTrue(lines.getOrDefault(RenderType.lines(), 0) - before >= 24 * (1 + ZoneRenderer.zones.size()));

        owner.setShiftKeyDown(true);
        owner.gameMode.useItem(owner, game.level, tool, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        assertTrue(ZoneToolItem.corner(tool, "a").isEmpty());
        assertTrue(told(owner.actionBar, "Zone corners cleared"));

        // Both corners, then a click on the place block sets its zone.
        game.click(owner, pos, Direction.UP);
        assertTrue(told(owner.chat, "Set both corners first"));
        game.click(owner, new BlockPos(-3, 63, -2), Direction.UP);
        game.click(owner, new BlockPos(3, 68, 4), Direction.UP);
        ServerPlayer other = game.join("Other", 0);
        other.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // Same stack with both corners set, but the place belongs to someone else.
        game.click(other, pos, Direction.UP);
        assertTrue(told(other.chat, "Only the owner"));
        game.click(owner, pos, Direction.UP);
        // The zone from (-3,64,-2) to (3,69,4) is 7x6x7, and a zone set by hand is not enclosed.
        // Applying it clears the corners.
        assertEquals(List.of(new BlockPos(-3, 64, -2), new BlockPos(3, 69, 4), false), List.of(place.min, place.max, place.enclosed));
        assertTrue(told(owner.chat, "Zone of H1 set: 7x6x7 (S)"), owner.chat.toString());
        assertTrue(ZoneToolItem.corner(tool, "a").isEmpty());
        CompoundTag clipboard = new CompoundTag();
        ClipboardCloneable.copy(game.level.registryAccess(), game.level.getBlockEntity(pos), Direction.UP, clipboard);
        // The clipboard keeps the corner relative to the place block: (-3,64,-2) minus (1,64,1)
        // gives (-4,0,-3).
        assertEquals(new BlockPos(-4, 0, -3), net.minecraft.nbt.NbtUtils.readBlockPos(clipboard.getCompound("create_garage:place"), "zoneMin").orElseThrow());

        // Too large a box is refused (MAX_ZONE 32 here).
        game.click(owner, new BlockPos(-8, 63, 0), Direction.UP);
        // X from -8 to 25 makes 34 blocks, over the limit of 32, so the zone keeps its old max.
        game.click(owner, new BlockPos(25, 63, 0), Direction.UP);
        game.click(owner, pos, Direction.UP);
        assertTrue(told(owner.chat, "Zone too big: at most 32 per side"));
        assertEquals(new BlockPos(3, 69, 4), place.max);
    }

    @Test
    void zoneEditorChangesTheZoneFromItsScreen() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.client("Owner", 0);
        hangar(game.level, new BlockPos(2, 64, 2), new BlockPos(7, 67, 7));
        BlockPos pos = new BlockPos(4, 64, 4);
        game.place(owner, pos, Reg.PLACE_ITEM.get());
        PlaceInfo place = data(game).places.get(pos);
        Minecraft mc = Minecraft.getInstance();

        // Facing south: width grows to the west, Forward moves south.
        game.use(owner, pos);
        click("Edit zone");
        assertInstanceOf(ZoneEditScreen.class, mc.screen);
        // Size of the detected room, 6x4x6, facing south.
        assertTrue(mc.renderFrame().texts().contains("Size: 6 x 4 x 6 (S)"), mc.lastFrame.texts().toString());
        step("Width", "+");
        step("Height", "+");
        click("Forward");
        click("Save");
        assertNull(mc.screen);
        // Width + moves min X from 2 to 1 and Height + moves max Y from 67 to 68. Forward then
        // shifts Z from 2..7 to 3..8.
        assertEquals(List.of(new BlockPos(1, 64, 3), new BlockPos(7, 68, 8)), List.of(place.min, place.max));
        assertTrue(told(owner.chat, "Zone of H1 saved: 7x5x6 (S)"), owner.chat.toString());

        // Cancel leaves the zone as it was and sends nothing.
        int sent = owner.payloads.size();
        game.use(owner, pos);
        click("Edit zone");
        step("Depth", "-");
        click("Cancel");
        assertNull(mc.screen);
        // The depth change made before Cancel left max unchanged.
        assertEquals(new BlockPos(7, 68, 8), place.max);
        assertTrue(told(owner.actionBar, "Zone edit cancelled"));

        // A reserved place cannot be edited.
        reserve(game, pos, owner, ResState.ASSIGNED);
        game.use(owner, pos);
        click("Edit zone");
        // The edit screen is refused and the place screen stays open.
        assertInstanceOf(PlaceScreen.class, mc.screen);
        assertTrue(told(owner.chat, "This place is held by a reservation"));
    }

    @Test
    void placeBlockEntityKeepsTheZoneAcrossARestartAndThroughTheClipboard() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.join("Owner", 0);
        hangar(game.level, new BlockPos(2, 64, 2), new BlockPos(7, 67, 7));
        BlockPos pos = new BlockPos(4, 64, 4);
        game.place(owner, pos, Reg.PLACE_ITEM.get());
        PlaceBlockEntity be = (PlaceBlockEntity) game.level.getBlockEntity(pos);
        assertTrue(be.hasZone());
        game.server.stop();

        game = boot(dir, "");
        owner = game.join("Owner", 0);
        be = (PlaceBlockEntity) game.level.getBlockEntity(pos);
        CompoundTag clipboard = new CompoundTag();
        assertTrue(ClipboardCloneable.copy(game.level.registryAccess(), be, Direction.UP, clipboard));
        CompoundTag copied = clipboard.getCompound("create_garage:place");
        // After the reload the saved zone is still there: (2,64,2) minus (4,64,4) gives (-2,0,-2).
        assertEquals(new BlockPos(-2, 0, -2), net.minecraft.nbt.NbtUtils.readBlockPos(copied, "zoneMin").orElseThrow());

        // Pasted on another place block: the same zone around it; another player's paste is refused.
        BlockPos pos2 = new BlockPos(40, 64, 40);
        fill(game.level, 38, 63, 38, 42, 63, 42, Blocks.STONE.defaultBlockState());
        game.place(owner, pos2, Reg.PLACE_ITEM.get());
        PlaceInfo second = data(game).places.get(pos2);
        ServerPlayer other = game.join("Other", 0);
        // The paste by someone other than the owner returns false, and he is told why.
        assertFalse(ClipboardCloneable.paste(game.level.registryAccess(), clipboard, game.level.getBlockEntity(pos2), other, Direction.UP));
        assertTrue(told(other.actionBar, "Only the owner"));
        assertTrue(ClipboardCloneable.paste(game.level.registryAccess(), clipboard, game.level.getBlockEntity(pos2), owner, Direction.UP));
        // The same relative zone is placed around (40,64,40): min (38,64,38) and max (43,67,43),
        // three past the block on each axis.
        assertEquals(List.of(new BlockPos(38, 64, 38), new BlockPos(43, 67, 43)), List.of(second.min, second.max));

        // A place block set with its saved entity (as a structure places it) gets the zone on the next tick.
        BlockPos pos3 = new BlockPos(80, 64, 80);
        game.level.setBlock(pos3, Reg.PLACE.get().defaultBlockState(), 3);
        CompoundTag saved = game.level.getBlockEntity(pos).saveWithFullMetadata(game.level.registryAccess());
        // The block is set first, then the saved entity of the first place is loaded into it.
        game.level.getBlockEntity(pos3).loadWithComponents(saved, game.level.registryAccess());
        PlaceInfo third = data(game).places.get(pos3);
        // The place is registered at once, but it has no zone until a tick has run.
        assertFalse(third.hasZone());
        game.ticks(1);
        // It becomes the third place, H3, with the copied zone moved to (80,64,80).
        assertEquals(List.of("H3", new BlockPos(78, 64, 78), new BlockPos(83, 67, 83)), List.of(third.name, third.min, third.max));
    }

    @Test
    void worldDataIsReadBackTheSameAfterARestart() {
        Game game = boot(dir, "");
        ServerPlayer owner = game.join("Owner", 0);
        hangar(game.level, new BlockPos(2, 64, 2), new BlockPos(7, 67, 7));
        game.place(owner, new BlockPos(4, 64, 4), Reg.PLACE_ITEM.get());
        fill(game.level, 598, 63, 598, 602, 63, 602, Blocks.STONE.defaultBlockState());
        game.place(owner, new BlockPos(600, 64, 600), Reg.PLACE_ITEM.get());
        game.place(owner, new BlockPos(0, 70, 0), Reg.SITE_CONTROL_ITEM.get());
        PlaceInfo h1 = data(game).places.get(new BlockPos(4, 64, 4));
        // Fields set away from their defaults so the round trip covers them.
        h1.personal = true;
        h1.reservedFor = owner.getUUID();
        h1.exitSet = 3;
        h1.learnExit(1, 5);
        reserve(game, new BlockPos(600, 64, 600), owner, ResState.PARKED);
        SkyportData before = data(game);
        before.setDirty();
        // Saved before the stop, so this tag can be compared with what the reloaded data saves.
        CompoundTag saved = before.save(new CompoundTag(), game.level.registryAccess());
        // The site block plus the virtual site made for the far place at 600.
        assertEquals(2, before.sites.size());
        game.server.stop();

        game = boot(dir, "");
        SkyportData after = data(game);
        // A different object, so the data really was read back from disk.
        assertNotSame(before, after);
        // Saving the reloaded data gives the same tag as before.
        assertEquals(saved, after.save(new CompoundTag(), game.level.registryAccess()));
        // The places come back in the order they were made.
        assertEquals(List.of("H1", "H2"), after.places.values().stream().map(p -> p.name).toList());
        assertEquals(ResState.PARKED, after.byPlace.get(new BlockPos(600, 64, 600)).state);
        assertTrue(after.sites.get(new BlockPos(600, 64, 600)).virtual);
    }
}

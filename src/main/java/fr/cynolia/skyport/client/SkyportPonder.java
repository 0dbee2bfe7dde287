/*
 * Builds the Ponder tutorial scenes for the mod's blocks. registerScenes ties each scene method to
 * one or more item ids, and Ponder calls that method to script the scene when it is opened. Every
 * scene uses a 13-wide base plate and follows the same pattern: place blocks with setBlock or
 * setBlocks, then reveal them with showSection or with an independent section that can later be
 * moved or hidden, then alternate animations, outlines and captions. Small static helpers do the
 * repeated work: text pairs a caption with its wait, roll animates door panels tick by tick, and
 * ship, miniShip and pad build props. No state is shared between scenes, and every coordinate is
 * local to the scene's own plate.
 */
package fr.cynolia.skyport.client;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import fr.cynolia.skyport.Reg;
import fr.cynolia.skyport.block.DoorSignalBlock;
import fr.cynolia.skyport.block.EntryKioskBlock;
import fr.cynolia.skyport.block.HangarDoorBlock;
import fr.cynolia.skyport.block.PlaceBlock;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.sable.Loco;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ponder scenes for the mod's blocks. */
public final class SkyportPonder implements PonderPlugin
{
    /**
     * Returns the same namespace that id() uses for every component, so the two literals must
     * change together.
     */
    @Override
    public String getModId()
    {
        return "create_garage";
    }

    /**
     * Every registration uses the "plate" storyboard template and attaches one scene method to the
     * listed component ids. A component listed in several calls, such as place, therefore gets
     * several scenes.
     */
    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper)
    {
        helper.forComponents(id("place"), id("hangar_door")).addStoryBoard("plate", SkyportPonder::hangar);
        helper.forComponents(id("asop_terminal"), id("place")).addStoryBoard("plate", SkyportPonder::asop);
        helper.forComponents(id("transponder"), id("hangar_door")).addStoryBoard("plate", SkyportPonder::flight);
        helper.forComponents(id("entry_kiosk")).addStoryBoard("plate", SkyportPonder::kiosk);
        helper.forComponents(id("site_control"), id("zone_tool")).addStoryBoard("plate", SkyportPonder::site);
        helper.forComponents(id("door_signal"), id("place")).addStoryBoard("plate", SkyportPonder::createDoor);
        helper.forComponents(id("place")).addStoryBoard("plate", SkyportPonder::personal);
        helper.forComponents(id("asop_terminal")).addStoryBoard("plate", SkyportPonder::asopMap);
        helper.forComponents(id("hangar_lift"), id("hangar_door")).addStoryBoard("plate", SkyportPonder::lift);
        helper.forComponents(id("place"), id("transponder")).addStoryBoard("plate", SkyportPonder::port);
        helper.forComponents(id("place"), id("asop_terminal")).addStoryBoard("plate", SkyportPonder::parking);
        // The rail scene is added only when Loco.LOADED is true. The other scenes are always
        // registered.
        if (Loco.LOADED)
        {
            helper.forComponents(id("place"), id("transponder")).addStoryBoard("plate", SkyportPonder::rail);
        }
    }

    /**
     * Builds a component id in the create_garage namespace from a bare path: "place" becomes
     * create_garage:place.
     */
    private static ResourceLocation id(String path)
    {
        return ResourceLocation.fromNamespaceAndPath("create_garage", path);
    }

    /** A Create block by id, else a vanilla stand-in. */
    private static BlockState create(String name, Block fallback)
    {
        // The block registry answers an unknown id with its default entry, air. Air here therefore
        // means the Create block is not present, and the fallback is used instead. The name must
        // be a full namespaced id such as "create:brass_casing".
        Block found = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name));
        return (found == Blocks.AIR ? fallback : found).defaultBlockState();
    }

    /** A Hangar Door panel, flagged as part of the top or bottom row. */
    private static BlockState door(boolean top, boolean bottom)
    {
        // Starts from the default panel state and sets only the two row flags, so OPEN and STAGE
        // keep their defaults until roll or a scene changes them. A single-layer door, such as the
        // lift hatch, passes false for both.
        return Reg.HANGAR_DOOR.get()
            .defaultBlockState()
            .setValue(HangarDoorBlock.TOP, top)
            .setValue(HangarDoorBlock.BOTTOM, bottom);
    }

    /**
     * Shows the caption for ticks, placed near point, and marks a keyframe so the timeline can
     * jump there. It then waits ticks + 10, so the next step starts only after the caption has
     * gone plus a 10-tick gap: text(builder, 70, ...) holds the scene for 80 ticks.
     */
    private static void text(SceneBuilder builder, int ticks, String text, Vec3 point)
    {
        builder.overlay().showText(ticks).text(text).pointAt(point).placeNearTarget().attachKeyFrame();
        builder.idle(ticks + 10);
    }

    /**
     * Plays the door opening (forward) or closing, one step per tick: each row goes
     * through four stages, from the bottom row up, before it counts as open.
     */
    private static void roll(SceneBuilder builder, SceneBuildingUtil util,
        int minX, int maxX, int minY, int maxY, int z, boolean forward)
    {
        // Each row needs four ticks, so a 4-row door (minY 1, maxY 4) has last = 16 steps, one
        // tick each.
        int rows = maxY - minY + 1;
        int last = rows * 4;
        // Forward runs step 1 up to last. Backward runs from last - 1 down to 0, so closing starts
        // at the frame just before fully open and ends with every row closed at stage 0. For rows
        // = 3 that is steps 1..12 to open and 11..0 to close.
        for (int step = forward ? 1 : last - 1; forward ? step <= last : step >= 0; step += forward ? 1 : -1)
        {
            for (int row = 0; row < rows; row++)
            {
                // Row r counts as open once step reaches (r + 1) * 4. At step 5 in a 4-row door,
                // row 0 is open (5 >= 4) and rows 1 to 3 are not.
                final boolean open = step >= (row + 1) * 4;
                // A row that is not yet open gets step - row * 4, clamped at 0. The result stays
                // within 0..3, because open is false only while step < (row + 1) * 4. At step 5,
                // row 1 gets stage 1, rows 2 and 3 get max(0, negative) = 0, and the open row 0 is
                // reset to 0.
                final int stage = open ? 0 : Math.max(0, step - row * 4);
                // Only Hangar Door blocks in the row are changed. Any other block inside the
                // selected range is passed through as it is.
                builder.world().modifyBlocks(
                    util.select().fromTo(minX, minY + row, z, maxX, minY + row, z),
                    state -> state.getBlock() instanceof HangarDoorBlock
                        ? state.setValue(HangarDoorBlock.OPEN, open).setValue(HangarDoorBlock.STAGE, stage)
                        : state, false);
            }
            // One idle tick per step, so opening a 4-row door holds the scene for 16 ticks and a
            // 2-row column for 8.
            builder.idle(1);
        }
    }

    /**
     * Scene for a walled hangar. The structure is shown without its roof. The roof is lifted away
     * to reveal the Place and its zone, then shown again before the door animation. The Terminal
     * and the Site Control are added at the end.
     */
    static void hangar(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("hangar", "Setting up a hangar");
        // A 13 by 13 plate at the origin, so every x and z used in this scene lies within 0..12.
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();
        builder.idle(10);

        BlockState wall = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState trim = Blocks.GRAY_CONCRETE.defaultBlockState();

        // A closed box with a roof and an opening in its north wall.
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 9, 5, 10), wall, false);
        // Hollowing x 4..8, y 1..5, z 5..9 leaves walls one block thick. The roof at y 6 is added
        // separately so it can be shown and hidden on its own.
        builder.world().setBlocks(util.select().fromTo(4, 1, 5, 8, 5, 9), Blocks.AIR.defaultBlockState(), false);
        // The north wall at z 4 gets darker trim on both side columns and along its top row,
        // framing the opening.
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 3, 5, 4), trim, false);
        builder.world().setBlocks(util.select().fromTo(9, 1, 4, 9, 5, 4), trim, false);
        builder.world().setBlocks(util.select().fromTo(4, 5, 4, 8, 5, 4), trim, false);
        // Clearing x 4..8, y 1..4 on z 4 cuts the 5-wide, 4-tall opening that the door panels fill
        // below.
        builder.world().setBlocks(util.select().fromTo(4, 1, 4, 8, 4, 4), Blocks.AIR.defaultBlockState(), false);
        builder.world().setBlocks(util.select().fromTo(3, 6, 4, 9, 6, 10), trim, false);

        // Covers everything except the roof and the opening, so the roof can become an independent
        // section and the panels can appear on their own.
        Selection structure = util.select().fromTo(3, 1, 5, 9, 5, 10)
            .add(util.select().fromTo(3, 1, 4, 3, 5, 4))
            .add(util.select().fromTo(9, 1, 4, 9, 5, 4))
            .add(util.select().fromTo(4, 5, 4, 8, 5, 4));
        builder.world().showSection(structure, Direction.DOWN);
        builder.idle(10);

        // The roof is kept as a link so that it can be hidden to show the inside.
        ElementLink ceiling = builder.world().showIndependentSection(
            util.select().fromTo(3, 6, 4, 9, 6, 10), Direction.DOWN);
        builder.idle(15);
        text(builder, 70, "Build a closed hangar: walls, a roof and a wide opening for your ships.",
            util.vector().blockSurface(new BlockPos(3, 3, 7), Direction.WEST));

        // The 5-wide, 4-tall opening filled with door panels, row by row.
        for (int y = 1; y <= 4; y++)
        {
            // y == 4 flags the top row and y == 1 the bottom row. Rows 2 and 3 get neither flag.
            builder.world().setBlocks(util.select().fromTo(4, y, 4, 8, y, 4),
                door(y == 4, y == 1), false);
        }
        builder.world().showSection(util.select().fromTo(4, 1, 4, 8, 4, 4), Direction.DOWN);
        builder.idle(15);
        text(builder, 80, "Close the opening with Hangar Doors. Panels that touch each other form a single door.",
            util.vector().blockSurface(new BlockPos(6, 2, 4), Direction.NORTH));

        // The main piece : the Place, inside the hangar.
        builder.world().setBlock(new BlockPos(4, 0, 9), Reg.PLACE.get().defaultBlockState(), false);
        // The roof goes up so the Place inside can be seen. It is shown again once the zone has
        // been outlined.
        builder.world().hideIndependentSection(ceiling, Direction.UP);
        builder.idle(15);
        text(builder, 70, "Put a Place inside the hangar, on the floor or set into it.",
            util.vector().topOf(4, 0, 9));
        // The box from (4, 1, 5) to (9, 6, 10) covers exactly the hollowed cells x 4..8, y 1..5, z
        // 5..9.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "zone",
            new AABB(4, 1, 5, 9, 6, 10), 100);
        builder.effects().indicateSuccess(new BlockPos(4, 0, 9));
        text(builder, 90, "It finds the room by itself, up to the walls, the roof and the door, and links"
            + " the door. No zone to draw.",
            util.vector().centerOf(6, 3, 7));
        // The roof returns as a new independent section built from the same selection, because the
        // earlier link has been hidden.
        builder.world().showIndependentSection(util.select().fromTo(3, 6, 4, 9, 6, 10), Direction.DOWN);
        builder.idle(15);

        // A ship passes : the Place opens, the door rolls up, then back down.
        builder.world().modifyBlock(new BlockPos(4, 0, 9), state -> state.setValue(PlaceBlock.OPEN, true), false);
        // Opening the 4-row door takes 16 ticks. Closing runs steps 15 down to 0, which is another
        // 16.
        roll(builder, util, 4, 8, 1, 4, 4, true);
        text(builder, 80, "When a ship comes in or takes off, the door rolls up by itself, then"
            + " closes behind it.", util.vector().blockSurface(new BlockPos(6, 4, 4), Direction.NORTH));
        roll(builder, util, 4, 8, 1, 4, 4, false);
        builder.world().modifyBlock(new BlockPos(4, 0, 9), state -> state.setValue(PlaceBlock.OPEN, false), false);
        builder.idle(10);

        // The spaceport : one ASOP Terminal on the site.
        builder.world().setBlock(new BlockPos(11, 1, 2), Reg.ASOP_TERMINAL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(11, 1, 2), Direction.DOWN);
        builder.idle(10);
        text(builder, 80, "Put an ASOP Terminal somewhere on the site: pilots call their stored ships"
            + " there.", util.vector().blockSurface(new BlockPos(11, 1, 2), Direction.WEST));

        // The optional Site Control : names the spaceport and sets its range.
        builder.world().setBlock(new BlockPos(1, 1, 2), Reg.SITE_CONTROL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(1, 1, 2), Direction.DOWN);
        builder.idle(10);
        text(builder, 80, "Optional: a Site Control names the spaceport and sets its range. Without it,"
            + " an automatic spaceport is created.",
            util.vector().blockSurface(new BlockPos(1, 1, 2), Direction.WEST));
        builder.markAsFinished();
    }

    /** A 5x5 brass hull with a glass front, a seat and a Transponder, from corner (x, y, z). */
    private static void ship(SceneBuilder builder, int x, int y, int z)
    {
        // Brass casing, or a gold block as fallback. The state is looked up once and reused for
        // all 25 floor cells.
        BlockState brass = create("create:brass_casing", Blocks.GOLD_BLOCK);
        BlockState glass = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        // The floor covers x..x+4 and z..z+4 at height y. Callers reveal the whole ship with a
        // selection from (x, y, z) to (x+4, y+1, z+4).
        for (int dx = 0; dx < 5; dx++)
        {
            for (int dz = 0; dz < 5; dz++)
            {
                builder.world().setBlock(new BlockPos(x + dx, y, z + dz), brass, false);
            }
        }
        // Three glass blocks along the z edge, leaving both corners of that edge open.
        for (int dx = 1; dx < 4; dx++)
        {
            builder.world().setBlock(new BlockPos(x + dx, y + 1, z), glass, false);
        }
        // The seat sits at the hull centre, and the Transponder one block diagonally beyond it, at
        // (x+3, y+1, z+3).
        builder.world().setBlock(new BlockPos(x + 2, y + 1, z + 2),
            create("create:black_seat", Blocks.OAK_STAIRS), false);
        builder.world().setBlock(new BlockPos(x + 3, y + 1, z + 3), Reg.TRANSPONDER.get().defaultBlockState(), false);
    }

    /**
     * Scene for storing and calling a ship. The ship is revealed on a marked place, hidden to
     * stand for storage, then revealed again as a new section and lifted away.
     */
    static void asop(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("asop", "Storing and calling your ship");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // The place, its yellow marking, the Terminal.
        builder.world().setBlock(new BlockPos(3, 0, 3), Reg.PLACE.get().defaultBlockState(), false);
        // The yellow lines run from the Place along x 3 and along z 3, forming an L with the Place
        // at its corner.
        builder.world().setBlocks(util.select().fromTo(3, 0, 4, 3, 0, 9), Blocks.YELLOW_CONCRETE.defaultBlockState(), false);
        builder.world().setBlocks(util.select().fromTo(4, 0, 3, 9, 0, 3), Blocks.YELLOW_CONCRETE.defaultBlockState(), false);
        builder.world().setBlock(new BlockPos(11, 1, 10), Reg.ASOP_TERMINAL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(11, 1, 10), Direction.DOWN);

        // Landing.
        ship(builder, 4, 1, 4);
        builder.idle(10);
        // The selection x 4..8, y 1..2, z 4..8 is exactly the ship's floor and its upper layer.
        ElementLink landed = builder.world().showIndependentSection(
            util.select().fromTo(4, 1, 4, 8, 2, 8), Direction.DOWN);
        builder.idle(20);
        text(builder, 70, "Land on a place and stop: the tower confirms the landing.",
            util.vector().topOf(6, 2, 6));
        text(builder, 90, "When everybody has got off, the whole ship is stored after 20 seconds"
            + " and the place is freed.", util.vector().topOf(6, 2, 6));

        // The ship is stored.
        builder.world().hideIndependentSection(landed, Direction.UP);
        builder.idle(20);
        text(builder, 90, "It is never taken apart, and no item represents it: it exists in one place"
            + " only, so it cannot be duplicated.", util.vector().topOf(6, 1, 6));

        // Calling it back.
        builder.overlay().showControls(util.vector().blockSurface(new BlockPos(11, 1, 10), Direction.WEST),
            Pointing.LEFT, 50).rightClick();
        builder.idle(10);
        text(builder, 80, "At the ASOP Terminal, click Call next to your ship.",
            util.vector().blockSurface(new BlockPos(11, 1, 10), Direction.WEST));
        // A fresh link is needed because the earlier one has been hidden.
        ElementLink called = builder.world().showIndependentSection(
            util.select().fromTo(4, 1, 4, 8, 2, 8), Direction.DOWN);
        builder.idle(20);
        text(builder, 90, "It is prepared, then appears in a free hangar that fits, your usual one"
            + " first. Board it within 5 minutes.", util.vector().topOf(6, 2, 6));
        // Lifts the ship 6 blocks over 40 ticks. The 45-tick wait lets the move finish before the
        // next caption.
        builder.world().moveSection(called, new Vec3(0, 6, 0), 40);
        builder.idle(45);
        text(builder, 60, "Take the controls and lift off: the doors open for you.",
            util.vector().topOf(6, 8, 6));
        builder.markAsFinished();
    }

    /**
     * Scene for flying in and out. A ship descends toward a wall of Hangar Door panels while the
     * door rolls open. Captions cover the tower key and the Transponder, and the door closes again
     * at the end.
     */
    static void flight(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("flight", "Flying in and out");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // A hangar waiting behind a closed door, and a ship approaching.
        BlockState wall = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        // A single wall at z 9, x 2..10, y 1..4. The opening x 4..8, y 1..3 is cleared and then
        // filled with three rows of panels.
        builder.world().setBlocks(util.select().fromTo(2, 1, 9, 10, 4, 9), wall, false);
        builder.world().setBlocks(util.select().fromTo(4, 1, 9, 8, 3, 9), Blocks.AIR.defaultBlockState(), false);
        for (int y = 1; y <= 3; y++)
        {
            builder.world().setBlocks(util.select().fromTo(4, y, 9, 8, y, 9), door(y == 3, y == 1), false);
        }
        builder.world().showSection(util.select().fromTo(2, 1, 9, 10, 4, 9), Direction.DOWN);
        ship(builder, 4, 4, 1);
        builder.idle(10);

        ElementLink flying = builder.world().showIndependentSection(
            util.select().fromTo(4, 4, 1, 8, 5, 5), Direction.DOWN);
        builder.idle(15);
        text(builder, 80, "Fly slowly toward a free hangar that fits: it is assigned to you and its"
            + " door opens by itself.", util.vector().blockSurface(new BlockPos(6, 2, 9), Direction.NORTH));
        // A move of (0, -3, 2) over 30 ticks brings the hull from y 4 down to y 1, and from z 1..5
        // to z 3..7, short of the wall at z 9. The roll starts without waiting, so the 12-tick
        // door opening plays during the descent.
        builder.world().moveSection(flying, new Vec3(0, -3, 2), 30);
        roll(builder, util, 4, 8, 1, 3, 9, true);
        builder.idle(20);

        // The tower from far away, and the Transponder panel : ownership lives on the block.
        text(builder, 80, "From farther away, press the tower key (L by default): a light beam guides"
            + " you to your place.", util.vector().topOf(6, 3, 4));
        text(builder, 90, "On a site in Star Citizen strict mode, L is needed to land and to take off:"
            + " no automatic doors.", util.vector().topOf(6, 3, 4));
        // The hand points near the moved Transponder, which the move took from (7, 5, 4) to (7, 2,
        // 6).
        builder.overlay().showControls(util.vector().topOf(7, 3, 6), Pointing.DOWN, 50).rightClick()
            .withItem(new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        text(builder, 100, "The Transponder is the registration card: whoever places it owns the ship."
            + " Only the owner or an admin can break it. In its screen, type a player's name to trust "
            + "them: they become co-owners.", util.vector().topOf(7, 3, 6));
        // Closing the 3-row door runs steps 11 down to 0.
        roll(builder, util, 4, 8, 1, 3, 9, false);
        builder.markAsFinished();
    }

    /**
     * Scene for ground vehicles. A block car drives along a road, stops at the kiosk, and the
     * kiosk is powered. A barrier of panels rolls open lane by lane, and the car drives on through
     * it.
     */
    static void kiosk(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("kiosk", "Garages and entry kiosk");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // The road from the gate to the garages, the kiosk beside it, the garage doors.
        builder.world().setBlocks(util.select().fromTo(0, 0, 5, 12, 0, 7), Blocks.BLACK_CONCRETE.defaultBlockState(), false);
        // Facing south turns the kiosk toward the road at z 5..7.
        builder.world().setBlock(new BlockPos(6, 1, 4),
            Reg.ENTRY_KIOSK.get().defaultBlockState().setValue(EntryKioskBlock.FACING, Direction.SOUTH), false);
        // Each lane z gets a panel column two blocks tall at x 9, with y 2 flagged top and y 1
        // flagged bottom. Together they form a 3-wide, 2-tall barrier across the road.
        for (int z = 5; z <= 7; z++)
        {
            for (int y = 1; y <= 2; y++)
            {
                builder.world().setBlocks(util.select().fromTo(9, y, z, 9, y, z), door(y == 2, y == 1), false);
            }
        }
        builder.world().showSection(util.select().position(6, 1, 4), Direction.DOWN);
        builder.world().showSection(util.select().fromTo(9, 1, 5, 9, 2, 7), Direction.DOWN);
        BlockState light = Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
        // The car's blocks at x 0..2 are only set here. They appear through the independent
        // section below, which then carries them.
        builder.world().setBlocks(util.select().fromTo(0, 1, 5, 2, 1, 7), light, false);
        builder.world().setBlock(new BlockPos(1, 2, 6), Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), false);
        builder.idle(10);

        // A car approaches from the gate.
        ElementLink car = builder.world().showIndependentSection(
            util.select().fromTo(0, 1, 5, 2, 2, 7), Direction.DOWN);
        builder.idle(10);
        // A move of +4 in x over 30 ticks brings the car from x 0..2 to x 4..6, level with the
        // kiosk at x 6.
        builder.world().moveSection(car, new Vec3(4, 0, 0), 30);
        builder.idle(35);
        text(builder, 70, "Ground vehicles stop in front of the Entry Kiosk.",
            util.vector().blockSurface(new BlockPos(6, 1, 4), Direction.WEST));

        // The kiosk gives a free garage and pulses, the barrier opens.
        builder.world().modifyBlock(new BlockPos(6, 1, 4), state -> state.setValue(EntryKioskBlock.POWERED, true), false);
        builder.effects().indicateRedstone(new BlockPos(6, 1, 4));
        // Each lane's column is rolled separately, with minX = maxX = 9 and two rows. The barrier
        // therefore opens one lane at a time, 8 ticks each and 24 in all.
        for (int z = 5; z <= 7; z++)
        {
            roll(builder, util, 9, 9, 1, 2, z, true);
        }
        text(builder, 80, "It gives a free garage that fits and sends a redstone pulse: here, a barrier"
            + " of Hangar Doors opens.", util.vector().blockSurface(new BlockPos(9, 2, 6), Direction.WEST));

        // Through and to the garage.
        builder.world().moveSection(car, new Vec3(7, 0, 0), 40);
        builder.idle(45);
        text(builder, 70, "Follow the marking on the ground to your place. Garages work like hangars.",
            util.vector().topOf(11, 1, 6));
        builder.markAsFinished();
    }

    /**
     * Scene for the Site Control and the zone editor. The control block is placed and clicked,
     * then a Place is clicked and its zone outline grows in three steps before turning green.
     */
    static void site(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("site", "The spaceport and the zone tool");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        builder.world().setBlock(new BlockPos(2, 1, 2), Reg.SITE_CONTROL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(2, 1, 2), Direction.DOWN);
        builder.idle(15);
        text(builder, 80, "The Site Control names the spaceport and lists its places, coloured by"
            + " state on a map.", util.vector().blockSurface(new BlockPos(2, 1, 2), Direction.WEST));
        builder.overlay().showControls(util.vector().topOf(2, 1, 2), Pointing.DOWN, 50).rightClick();
        text(builder, 90, "In its screen: range, armistice zone (no PvP), automatic doors distance and"
            + " Star Citizen strict mode.", util.vector().topOf(2, 1, 2));

        // A Place whose zone is adjusted from its screen.
        builder.world().setBlock(new BlockPos(9, 0, 9), Reg.PLACE.get().defaultBlockState(), false);
        builder.idle(10);
        // The click stands for opening the Place screen. The 35-tick wait covers the 30-tick hint.
        builder.overlay().showControls(util.vector().topOf(9, 0, 9), Pointing.DOWN, 30).rightClick();
        builder.idle(35);

        // The zone growing step by step in the editor.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.WHITE, "sel", new AABB(7, 1, 7, 12, 4, 12), 30);
        builder.idle(20);
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.WHITE, "sel", new AABB(5, 1, 7, 12, 4, 12), 30);
        builder.idle(20);
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.WHITE, "sel", new AABB(5, 1, 5, 12, 4, 12), 30);
        builder.idle(20);
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "sel", new AABB(5, 1, 5, 12, 6, 12), 120);
        text(builder, 110, "Odd shapes or open-air parking: in the Place screen, Adjust zone. A menu"
            + " sets width, depth and height, with a 3D view of the zone: blocks inside in colour,"
            + " right button to turn, wheel to zoom.", util.vector().centerOf(8, 3, 8));
        text(builder, 80, "Holding the Zone Tool shows the places, the spaceport range and the"
            + " automatic doors distance.", util.vector().centerOf(8, 3, 8));
        builder.markAsFinished();
    }

    /** A block state with some of its properties overridden from their serialized names. */
    private static BlockState with(BlockState state, String... pairs)
    {
        // Reads the arguments as name, value, name, value. The test i + 1 < length ignores a
        // trailing name that has no value. A name the block lacks yields no property and is
        // skipped, so a fallback block keeps its own defaults: an observer ignores
        // "horizontal_axis" and "vertical" unless it declares them.
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(pairs[i]);
            if (property != null) state = setProp(state, property, pairs[i + 1]);
        }
        return state;
    }

    /**
     * The type parameter ties the property to its value type, so setValue compiles from a wildcard
     * Property. getValue parses the serialized name and gives an empty Optional for an unknown
     * value, in which case the state is returned unchanged.
     */
    private static <T extends Comparable<T>> BlockState setProp(BlockState state, Property<T> property, String value)
    {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    /**
     * Any mechanism can open a door through the Door Signal: here a drawbridge on a
     * Mechanical Bearing and a Sequenced Gearshift.
     */
    static void createDoor(SceneBuilder builder, SceneBuildingUtil util)
    {
        // Wraps the same builder to reach Create's kinetic calls, used here to set rotation speeds
        // on the bearing chain.
        CreateSceneBuilder create = new CreateSceneBuilder(builder);
        builder.title("create_door", "Doors made with Create");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();
        builder.idle(10);

        // A hangar and its opening, with a Place inside.
        BlockState wall = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState trim = Blocks.GRAY_CONCRETE.defaultBlockState();
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 9, 5, 10), wall, false);
        builder.world().setBlocks(util.select().fromTo(4, 1, 5, 8, 5, 9), Blocks.AIR.defaultBlockState(), false);
        // Unlike in the hangar scene, the whole north wall row at z 4 is trim, and the 5 by 4
        // opening is then cut out of it.
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 9, 5, 4), trim, false);
        builder.world().setBlocks(util.select().fromTo(4, 1, 4, 8, 4, 4), Blocks.AIR.defaultBlockState(), false);
        builder.world().setBlocks(util.select().fromTo(3, 6, 4, 9, 6, 10), trim, false);
        builder.world().setBlock(new BlockPos(4, 0, 9), Reg.PLACE.get().defaultBlockState(), false);
        // One selection shows walls, roof and opening at once. Only the board stays a separate
        // section.
        builder.world().showSection(util.select().fromTo(3, 1, 4, 9, 6, 10), Direction.DOWN);
        builder.idle(15);

        // The build : a board in front of the opening, turning around its bottom edge.
        BlockState board = Blocks.SPRUCE_PLANKS.defaultBlockState();
        // The board fills z 3, just outside the opening at z 4, with the same width and height.
        builder.world().setBlocks(util.select().fromTo(4, 1, 3, 8, 4, 3), board, false);
        ElementLink door = builder.world().showIndependentSection(
            util.select().fromTo(4, 1, 3, 8, 4, 3), Direction.DOWN);
        // The pivot is at x 6.5, the middle of the board's x extent 4..9; at y 1, its bottom face;
        // and at z 3, its outer face. Turns about x therefore swing the board around its bottom
        // edge.
        builder.world().configureCenterOfRotation(door, new Vec3(6.5, 1, 3));
        builder.idle(10);

        // The bearing, the gearshift and a creative motor.
        builder.world().setBlock(new BlockPos(9, 1, 3),
            with(create("create:mechanical_bearing", Blocks.OBSERVER), "facing", "west"), false);
        builder.world().setBlock(new BlockPos(10, 1, 3),
            with(create("create:sequenced_gearshift", Blocks.OBSERVER), "horizontal_axis", "x", "vertical", "false"), false);
        builder.world().setBlock(new BlockPos(11, 1, 3),
            with(create("create:creative_motor", Blocks.OBSERVER), "facing", "west"), false);
        builder.world().showSection(util.select().fromTo(9, 1, 3, 11, 1, 3), Direction.DOWN);
        builder.idle(15);
        text(builder, 90, "Want a door made with Create? Build it your way: here, a drawbridge on a"
            + " Mechanical Bearing and a Sequenced Gearshift.", util.vector().topOf(9, 1, 3));

        // The signal, in or next to the hangar wall : the Place links it by itself.
        BlockPos signal = new BlockPos(10, 2, 3);
        builder.world().setBlock(signal, Reg.DOOR_SIGNAL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(signal), Direction.DOWN);
        builder.idle(10);
        builder.effects().indicateSuccess(signal);
        text(builder, 90, "Put a Door Signal in or next to the hangar wall (up to 3 blocks away): the"
            + " Place links it by itself.", util.vector().blockSurface(signal, Direction.NORTH));

        // A ship passes : the signal turns on, the bearing swings the board open.
        builder.world().modifyBlock(signal, state -> state.setValue(DoorSignalBlock.POWERED, true), false);
        builder.world().modifyBlock(new BlockPos(4, 0, 9), state -> state.setValue(PlaceBlock.OPEN, true), false);
        builder.effects().indicateRedstone(signal);
        // Speed 16 only animates the three kinetic blocks. The board's motion comes from
        // rotateSection, and the speed is set back to 0 after the 45-tick wait.
        create.world().setKineticSpeed(util.select().fromTo(9, 1, 3, 11, 1, 3), 16f);
        builder.world().rotateSection(door, -90, 0, 0, 40);
        builder.idle(45);
        create.world().setKineticSpeed(util.select().fromTo(9, 1, 3, 11, 1, 3), 0f);
        text(builder, 100, "When a ship comes in or leaves, it gives a redstone signal: wire it to"
            + " anything (sequenced gearshift, piston, pulley, gantry, sliding doors...).",
            util.vector().blockSurface(signal, Direction.UP));

        // The tower checks that the opening is clear.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "gap", new AABB(4, 1, 4, 9, 5, 5), 90);
        text(builder, 90, "The tower checks the opening: the pilot is told to wait until it is really"
            + " clear.", util.vector().centerOf(6, 3, 4));

        // The signal drops, the board returns.
        builder.world().modifyBlock(signal, state -> state.setValue(DoorSignalBlock.POWERED, false), false);
        builder.world().modifyBlock(new BlockPos(4, 0, 9), state -> state.setValue(PlaceBlock.OPEN, false), false);
        // A negative speed turns the chain the other way while the board rotates back by +90.
        create.world().setKineticSpeed(util.select().fromTo(9, 1, 3, 11, 1, 3), -16f);
        builder.world().rotateSection(door, 90, 0, 0, 40);
        builder.idle(45);
        create.world().setKineticSpeed(util.select().fromTo(9, 1, 3, 11, 1, 3), 0f);
        text(builder, 80, "Signal off: the door closes. The Place checklist shows \"Create door\".",
            util.vector().topOf(4, 0, 9));

        builder.markAsFinished();
    }

    /** A 3x3 brass hull with a seat and a Transponder, from corner (x, y, z). */
    private static void miniShip(SceneBuilder builder, int x, int y, int z)
    {
        BlockState hull = create("create:brass_casing", Blocks.GOLD_BLOCK);
        // The 3 by 3 floor covers x..x+2 and z..z+2, with the seat at the centre and the
        // Transponder over the far corner. A selection from (x, y, z) to (x+2, y+1, z+2) therefore
        // holds the whole ship.
        for (int dx = 0; dx < 3; dx++)
        {
            for (int dz = 0; dz < 3; dz++)
            {
                builder.world().setBlock(new BlockPos(x + dx, y, z + dz), hull, false);
            }
        }
        builder.world().setBlock(new BlockPos(x + 1, y + 1, z + 1), create("create:black_seat", Blocks.OAK_STAIRS), false);
        builder.world().setBlock(new BlockPos(x + 2, y + 1, z + 2), Reg.TRANSPONDER.get().defaultBlockState(), false);
    }

    /** The outline of a rectangle on the ground, from (x0, z0) to (x1, z1). */
    private static void pad(SceneBuilder builder, SceneBuildingUtil util, int x0, int z0, int x1, int z1, BlockState ground)
    {
        // Lays four rows of ground blocks at y 0: the z0 and z1 edges along x, then the x0 and x1
        // edges along z. Corners are set twice, and the inside is left untouched. Where pads share
        // an edge, the block from the later call wins.
        builder.world().setBlocks(util.select().fromTo(x0, 0, z0, x1, 0, z0), ground, false);
        builder.world().setBlocks(util.select().fromTo(x0, 0, z1, x1, 0, z1), ground, false);
        builder.world().setBlocks(util.select().fromTo(x0, 0, z0, x0, 0, z1), ground, false);
        builder.world().setBlocks(util.select().fromTo(x1, 0, z0, x1, 0, z1), ground, false);
    }

    /**
     * On a public place the ship is stored once everybody has got off; in a personal
     * hangar it stays parked.
     */
    static void personal(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("personal", "Public place or personal hangar");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // Two pads : a public one on the left and a personal one on the right.
        pad(builder, util, 0, 3, 6, 9, Blocks.YELLOW_CONCRETE.defaultBlockState());
        pad(builder, util, 6, 3, 12, 9, Blocks.CYAN_CONCRETE.defaultBlockState());
        // Each pad has a Place on its outer corner: (0, 0, 3) and (12, 0, 3).
        builder.world().setBlock(new BlockPos(0, 0, 3), Reg.PLACE.get().defaultBlockState(), false);
        builder.world().setBlock(new BlockPos(12, 0, 3), Reg.PLACE.get().defaultBlockState(), false);
        builder.idle(10);
        text(builder, 90, "In the Place screen, Access offers Public, Private and Personal.",
            util.vector().topOf(12, 0, 3));

        // Both hulls start at y 6. Each is its own section, so they drop together but can leave
        // separately.
        ship(builder, 1, 6, 4);
        ship(builder, 7, 6, 4);
        ElementLink left = builder.world().showIndependentSection(
            util.select().fromTo(1, 6, 4, 5, 7, 8), Direction.DOWN);
        ElementLink right = builder.world().showIndependentSection(
            util.select().fromTo(7, 6, 4, 11, 7, 8), Direction.DOWN);
        // Moving down 5 over 30 ticks sets both hulls on the plate at y 1.
        builder.world().moveSection(left, new Vec3(0, -5, 0), 30);
        builder.world().moveSection(right, new Vec3(0, -5, 0), 30);
        builder.idle(40);

        // The public place is freed once everybody is off.
        text(builder, 90, "On a public place, the ship is stored by the ASOP once everybody got off,"
            + " and the place is free for others.", util.vector().topOf(3, 2, 6));
        // Only the public pad's ship is hidden, standing for its storage. The ship on the right
        // stays.
        builder.world().hideIndependentSection(left, Direction.UP);
        builder.idle(20);

        // The personal hangar keeps the ship.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "personal",
            new AABB(6, 1, 3, 13, 4, 10), 110);
        text(builder, 100, "In your personal hangar, it stays parked: board it and take off whenever"
            + " you like. Only you and your trusted players can use it.",
            util.vector().topOf(9, 2, 6));
        text(builder, 90, "Ships you call come to your personal hangar first. The server decides how"
            + " many each player may have (1 by default).", util.vector().topOf(9, 2, 6));
        builder.markAsFinished();
    }

    /**
     * The ASOP Terminal map: places shown from above and coloured by state, calling to a
     * chosen place, and transfers from another spaceport.
     */
    static void asopMap(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("asop_map", "Choosing the place, transfers");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // Three pads in a row, the middle one taken, and the Terminal in front.
        BlockState pad = Blocks.YELLOW_CONCRETE.defaultBlockState();
        // Three 5-wide pads in a row along x, sharing their edges at x 4 and x 8.
        pad(builder, util, 0, 6, 4, 10, pad);
        pad(builder, util, 4, 6, 8, 10, pad);
        pad(builder, util, 8, 6, 12, 10, pad);
        BlockPos terminal = new BlockPos(6, 1, 2);
        builder.world().setBlock(terminal, Reg.ASOP_TERMINAL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(terminal), Direction.DOWN);
        // A 3 by 3 iron block inside the middle pad marks that place as taken.
        builder.world().setBlocks(util.select().fromTo(5, 1, 7, 7, 1, 9), Blocks.IRON_BLOCK.defaultBlockState(), false);
        builder.world().showSection(util.select().fromTo(5, 1, 7, 7, 1, 9), Direction.DOWN);
        builder.idle(15);

        builder.overlay().showControls(util.vector().blockSurface(terminal, Direction.NORTH),
            Pointing.DOWN, 50).rightClick();
        text(builder, 90, "At the ASOP Terminal, click Map next to your ship: you see the places"
            + " of the spaceport from above.", util.vector().blockSurface(terminal, Direction.NORTH));

        // Each outline spans the inside of one pad, half a block above and below the plate
        // surface. Green, red and green match the free, taken and free pads. The slots a, b and c
        // differ, so all three boxes show at once.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "a", new AABB(1, 0.5, 7, 4, 1.5, 10), 120);
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.RED, "b", new AABB(5, 0.5, 7, 8, 1.5, 10), 120);
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "c", new AABB(9, 0.5, 7, 12, 1.5, 10), 120);
        text(builder, 100, "Green: free for this ship. Red: taken. Grey: too small or not for this"
            + " kind of vehicle. Click a green place, then Call here.",
            util.vector().topOf(10, 1, 8));

        // The called ship appears on the chosen place.
        miniShip(builder, 9, 1, 7);
        builder.world().showSection(util.select().fromTo(9, 1, 7, 11, 2, 9), Direction.DOWN);
        builder.effects().indicateSuccess(new BlockPos(10, 1, 8));
        builder.idle(15);
        text(builder, 80, "Without choosing, Call takes the best place: your personal hangar first,"
            + " then your usual one.", util.vector().topOf(10, 2, 8));

        // Transfers from another spaceport, pictures and facing.
        text(builder, 110, "Stored at another spaceport? Click Transfer here: it arrives after a"
            + " while (set by the server), then you can call it.",
            util.vector().blockSurface(terminal, Direction.NORTH));
        text(builder, 90, "Each ship is shown by its picture. Click it to see it in big and turn"
            + " it around.", util.vector().blockSurface(terminal, Direction.NORTH));
        text(builder, 100, "Called ships look at the way out. The Place finds that side by itself; its"
            + " screen can also set it.", util.vector().topOf(10, 2, 8));
        builder.markAsFinished();
    }

    /**
     * The optional hangar lift: a shaft under the Place, the lift at the bottom and
     * Hangar Doors in the floor as a hatch.
     */
    static void lift(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("lift", "Hangar lift (optional)");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // Two walls, a floor above with a hatch of Hangar Doors, and the lift below.
        BlockState wall = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState trim = Blocks.GRAY_CONCRETE.defaultBlockState();
        // Two walls meet at (3, 9): one at x 3 along z 3..9, the other at z 9 along x 3..9, both
        // from y 1 to 4, under the floor at y 5.
        builder.world().setBlocks(util.select().fromTo(3, 1, 3, 3, 4, 9), wall, false);
        builder.world().setBlocks(util.select().fromTo(3, 1, 9, 9, 4, 9), wall, false);
        builder.world().setBlocks(util.select().fromTo(1, 5, 1, 11, 5, 11), trim, false);
        // The 5 by 5 hatch of panels replaces the middle of the floor, x 4..8 and z 4..8. Neither
        // row flag is set, since the hatch is a single layer.
        builder.world().setBlocks(util.select().fromTo(4, 5, 4, 8, 5, 8), door(false, false), false);
        BlockPos shaft = new BlockPos(6, 0, 6);
        // The lift sits in the plate layer, at the bottom of the space under the hatch.
        builder.world().setBlock(shaft, Reg.HANGAR_LIFT.get().defaultBlockState(), false);
        builder.world().setBlock(new BlockPos(2, 5, 2), Reg.PLACE.get().defaultBlockState(), false);
        // The second wall's selection starts at x 4, so the corner column at x 3 is not part of
        // both selections.
        builder.world().showSection(util.select().fromTo(3, 1, 3, 3, 4, 9).add(util.select().fromTo(4, 1, 9, 9, 4, 9)), Direction.DOWN);
        builder.idle(10);
        builder.world().showSection(util.select().fromTo(1, 5, 1, 11, 5, 11), Direction.DOWN);
        builder.idle(15);

        text(builder, 90, "Optional: a Hangar Lift brings called ships up from below, like in Star Citizen.",
            util.vector().topOf(6, 5, 6));
        text(builder, 110, "Dig a shaft under the Place, put the Hangar Lift at the bottom and Hangar"
            + " Doors in the floor as a hatch. It links by itself.", util.vector().topOf(shaft));

        // The ship appears at the bottom, the hatch opens, it rises.
        ship(builder, 4, 1, 4);
        ElementLink cage = builder.world().showIndependentSection(
            util.select().fromTo(4, 1, 4, 8, 2, 8), Direction.DOWN);
        builder.idle(20);
        // Only OPEN is switched here, with no stage roll, so the hatch opens in one step.
        builder.world().modifyBlocks(util.select().fromTo(4, 5, 4, 8, 5, 8),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.OPEN, true) : state, false);
        builder.idle(10);
        // Rising 5 over 50 ticks moves the hull from y 1..2 to y 6..7, above the floor at y 5. The
        // hatch closes after the 55-tick wait.
        builder.world().moveSection(cage, new Vec3(0, 5, 0), 50);
        builder.idle(55);
        builder.world().modifyBlocks(util.select().fromTo(4, 5, 4, 8, 5, 8),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.OPEN, false) : state, false);
        builder.idle(10);
        text(builder, 100, "A called ship appears at the bottom, the hatch opens and it rises to its"
            + " place. When it is stored, it goes down first.", util.vector().topOf(6, 7, 6));
        text(builder, 80, "Without a lift, ships simply appear on the place: nothing more to build.",
            util.vector().topOf(6, 7, 6));
        builder.markAsFinished();
    }

    /** Docks for boats: a basin with quays, a Place in the quay and a sea gate of Hangar Doors. */
    static void port(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("port", "Docks for boats");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        BlockState quay = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        // Quay blocks fill x 2..10, y 1..2, z 4..12. The inner basin x 3..9, z 4..11 then gets
        // water at y 1 and air at y 2. This leaves quays on three sides and opens the z 4 end to
        // the sea at z 0..3.
        builder.world().setBlocks(util.select().fromTo(2, 1, 4, 10, 2, 12), quay, false);
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 9, 1, 11), water, false);
        builder.world().setBlocks(util.select().fromTo(3, 2, 4, 9, 2, 11), Blocks.AIR.defaultBlockState(), false);
        builder.world().setBlocks(util.select().fromTo(0, 1, 0, 12, 1, 3), water, false);
        builder.world().showSection(util.select().fromTo(0, 1, 0, 12, 1, 3).add(util.select().fromTo(2, 1, 4, 10, 2, 12)), Direction.DOWN);
        builder.idle(15);

        // The dock replaces a quay block on the west side at x 2, next to the basin water at x 3.
        BlockPos dock = new BlockPos(2, 1, 8);
        builder.world().setBlock(dock, Reg.PLACE.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(dock), Direction.DOWN);
        builder.idle(10);
        text(builder, 100, "Docks for boats and submarines (Create Deep Seas): build a basin with quays"
            + " and put a Place in the quay, next to the water.", util.vector().topOf(dock));
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, "dock", new AABB(3, 1, 5, 10, 6, 12), 110);
        text(builder, 100, "It finds the water by itself: the place becomes a Water dock. Only boats"
            + " get it, and a called boat appears afloat.", util.vector().topOf(6, 1, 8));

        // The sea gate : Hangar Doors, waterlogged on the lower row.
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 9, 2, 4), door(false, false).setValue(HangarDoorBlock.WATERLOGGED, true), false);
        builder.world().modifyBlocks(util.select().fromTo(3, 2, 4, 9, 2, 4),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.WATERLOGGED, false) : state, false);
        builder.world().showSection(util.select().fromTo(3, 1, 4, 9, 2, 4), Direction.DOWN);
        builder.idle(10);
        text(builder, 90, "Hangar Doors work in the water as a sea gate: they keep the water and"
            + " open when a boat comes in or leaves.", util.vector().blockSurface(new BlockPos(6, 2, 4), Direction.NORTH));

        // A boat on the water outside : the gate opens, it sails in, the gate closes.
        BlockState deck = Blocks.SPRUCE_PLANKS.defaultBlockState();
        builder.world().setBlocks(util.select().fromTo(5, 2, 0, 7, 2, 2), deck, false);
        // The Transponder is set to the WATER kind, which is the setting the later caption
        // describes.
        builder.world().setBlock(new BlockPos(6, 3, 1), Reg.TRANSPONDER.get().defaultBlockState()
            .setValue(TransponderBlock.KIND, VehicleKind.WATER), false);
        // The boat slides in from the north and is then lowered 0.6 of a block in one tick, so its
        // y 2 deck rides closer to the water at y 1.
        ElementLink boat = builder.world().showIndependentSection(util.select().fromTo(5, 2, 0, 7, 3, 2), Direction.NORTH);
        builder.world().moveSection(boat, new Vec3(0, -0.6, 0), 1);
        builder.idle(10);
        builder.world().modifyBlocks(util.select().fromTo(3, 1, 4, 9, 2, 4),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.OPEN, true) : state, false);
        builder.idle(10);
        // A move of +7 in z over 50 ticks takes the deck from z 0..2 to z 7..9, inside the basin,
        // while the gate is open.
        builder.world().moveSection(boat, new Vec3(0, 0, 7), 50);
        builder.idle(55);
        builder.world().modifyBlocks(util.select().fromTo(3, 1, 4, 9, 2, 4),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.OPEN, false) : state, false);
        builder.idle(10);

        builder.overlay().showControls(util.vector().topOf(6, 3, 8), Pointing.DOWN, 50).rightClick()
            .withItem(new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        text(builder, 100, "Set the Transponder to Water. Then it works like a hangar: moored, stored"
            + " by the ASOP, called back, transferred.", util.vector().topOf(6, 3, 8));
        builder.markAsFinished();
    }

    /** Train depots for Create: Loconautics: a track into a hangar and a Place next to it. */
    static void rail(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("rail", "Depots for trains");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        // The track, the hangar, the Place.
        BlockState track = AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.ZO);
        builder.world().setBlocks(util.select().fromTo(6, 1, 0, 6, 1, 12), track, false);
        builder.world().showSection(util.select().fromTo(6, 1, 0, 6, 1, 12), Direction.DOWN);
        builder.idle(10);
        BlockState wall = Blocks.STONE_BRICKS.defaultBlockState();
        builder.world().setBlocks(util.select().fromTo(2, 1, 4, 10, 5, 12), wall, false);
        // Clearing the inside also clears the front row at z 4 between x 3 and 9, and wipes the
        // track there. The next line opens the x 2 side for z 5..11, and the track is then laid
        // again for z 4..11.
        builder.world().setBlocks(util.select().fromTo(3, 1, 4, 9, 5, 11), Blocks.AIR.defaultBlockState(), false);
        builder.world().setBlocks(util.select().fromTo(2, 1, 5, 2, 5, 11), Blocks.AIR.defaultBlockState(), false);
        builder.world().setBlocks(util.select().fromTo(6, 1, 4, 6, 1, 11), track, false);
        // The relaid track cells are left out because the track column has already been shown on
        // its own.
        builder.world().showSection(util.select().fromTo(2, 1, 4, 10, 5, 12)
            .substract(util.select().fromTo(6, 1, 4, 6, 1, 11)), Direction.DOWN);
        // The Place sits in the plate layer under the hangar, three blocks west of the track at x
        // 6.
        BlockPos place = new BlockPos(3, 0, 8);
        builder.world().setBlock(place, Reg.PLACE.get().defaultBlockState(), false);
        builder.idle(15);
        text(builder, 100, "Depots for Create: Loconautics trains: lay a track into a hangar, or along"
            + " a pad, and put a Place next to it.", util.vector().topOf(place));
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, "depot", new AABB(3, 1, 5, 10, 6, 12), 110);
        text(builder, 100, "It finds the track by itself: the place becomes a Train place. Only trains"
            + " get it, if its track is as long as the train.", util.vector().topOf(6, 1, 8));

        // The hangar door over the track.
        builder.world().setBlocks(util.select().fromTo(3, 2, 4, 9, 5, 4), door(false, false), false);
        builder.world().showSection(util.select().fromTo(3, 2, 4, 9, 5, 4), Direction.DOWN);
        builder.idle(10);

        // Two coupled cars built above the scene, then lowered in front of the hangar.
        BlockState plank = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState bogey = AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.Z);
        // Two cars are built at z 0..1 and z 3..4. Each has a bogey at y 7 under a plank deck at y
        // 8, with cargo at y 9: copper on the first car and barrels on the second.
        for (int z : new int[] { 0, 3 })
        {
            builder.world().setBlock(new BlockPos(6, 7, z + 1), bogey, false);
            builder.world().setBlocks(util.select().fromTo(5, 8, z, 7, 8, z + 1), plank, false);
            builder.world().setBlocks(util.select().fromTo(5, 9, z, 7, 9, z + 1),
                z == 0 ? Blocks.COPPER_BLOCK.defaultBlockState() : Blocks.BARREL.defaultBlockState(), false);
        }
        // The iron block at z 2 bridges the gap between the two decks, standing for the coupling.
        builder.world().setBlock(new BlockPos(6, 8, 2), Blocks.IRON_BLOCK.defaultBlockState(), false);
        // Set to the RAIL kind and placed on top of the first car's copper, at y 10.
        builder.world().setBlock(new BlockPos(6, 10, 0), Reg.TRANSPONDER.get().defaultBlockState()
            .setValue(TransponderBlock.KIND, VehicleKind.RAIL), false);
        ElementLink train = builder.world().showIndependentSection(
            util.select().fromTo(5, 7, 0, 7, 10, 4), Direction.DOWN);
        // In one tick the train drops 5, taking the bogeys from y 7 to y 2, just above the track
        // at y 1. It also shifts back 1.2 in z, in front of the door at z 4.
        builder.world().moveSection(train, new Vec3(0, -5, -1.2), 1);
        builder.idle(15);
        builder.overlay().showControls(util.vector().topOf(6, 5, 0), Pointing.DOWN, 50).rightClick()
            .withItem(new ItemStack(Reg.TRANSPONDER_ITEM.get()));
        text(builder, 110, "Put a Transponder on any car. Cars coupled with Knuckles are one vehicle:"
            + " one owner, one reservation, stored together.", util.vector().topOf(6, 4, 1));

        // The train arrives : the door opens, the train rolls in, the door closes.
        builder.world().modifyBlocks(util.select().fromTo(3, 2, 4, 9, 5, 4),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.OPEN, true) : state, false);
        builder.idle(10);
        // A further +7.2 in z brings the total z offset to +6, so the cars end at z 6..7 and z
        // 9..10, inside the hangar.
        builder.world().moveSection(train, new Vec3(0, 0, 7.2), 50);
        builder.idle(55);
        builder.world().modifyBlocks(util.select().fromTo(3, 2, 4, 9, 5, 4),
            state -> state.getBlock() instanceof HangarDoorBlock ? state.setValue(HangarDoorBlock.OPEN, false) : state, false);
        builder.idle(10);
        text(builder, 90, "The door opens when the train comes in. Once everybody is off, the ASOP"
            + " stores the whole train.", util.vector().topOf(6, 4, 8));
        builder.world().hideIndependentSection(train, Direction.UP);
        builder.idle(25);

        // Called back : it appears on the rails inside the hangar.
        ElementLink called = builder.world().showIndependentSection(
            util.select().fromTo(5, 7, 0, 7, 10, 4), Direction.DOWN);
        // The new section jumps straight to the offset (0, -5, 6), the same position the train
        // reached when it rolled in.
        builder.world().moveSection(called, new Vec3(0, -5, 6), 1);
        builder.idle(15);
        text(builder, 100, "Called back, it appears on the rails, coupled, its front towards the door."
            + " Untie cables and hoses before storing.", util.vector().topOf(6, 1, 8));
        builder.markAsFinished();
    }

    /**
     * Parking rules: a vehicle on a place it may not use is warned, then impounded, and its
     * owner gets it back at the ASOP Terminal. A called vehicle clears its place.
     */
    static void parking(SceneBuilder builder, SceneBuildingUtil util)
    {
        builder.title("parking", "Parking rules and impound");
        builder.configureBasePlate(0, 0, 13);
        builder.showBasePlate();

        BlockState pad = Blocks.YELLOW_CONCRETE.defaultBlockState();
        // One pad covers x 1..7, z 3..9, with its Place on the corner (1, 0, 3).
        pad(builder, util, 1, 3, 7, 9, pad);
        builder.world().setBlock(new BlockPos(1, 0, 3), Reg.PLACE.get().defaultBlockState(), false);
        BlockPos terminal = new BlockPos(10, 1, 6);
        builder.world().setBlock(terminal, Reg.ASOP_TERMINAL.get().defaultBlockState(), false);
        builder.world().showSection(util.select().position(terminal), Direction.DOWN);
        builder.idle(10);

        // An unauthorized ship lands : the warning the pilot reads, then the counter.
        ship(builder, 2, 6, 4);
        ElementLink squatter = builder.world().showIndependentSection(
            util.select().fromTo(2, 6, 4, 6, 7, 8), Direction.DOWN);
        builder.world().moveSection(squatter, new Vec3(0, -5, 0), 30);
        builder.idle(35);
        // A red box over the pad, x 1..8, y 1..4, z 3..10, is held for 160 ticks, through the
        // first caption (110 ticks) and into the second.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.RED, "squat", new AABB(1, 1, 3, 8, 4, 10), 160);
        text(builder, 100, "A vehicle stopped on a place it may not use (no reservation, private,"
            + " wrong type, too big) gets a red NO PARKING banner on screen.", util.vector().topOf(4, 2, 6));
        text(builder, 100, "The banner tells why, how long before the impound, and what to do: press"
            + " the tower key (L by default) to ask for the place, or move away.", util.vector().topOf(4, 2, 6));

        // After the grace time : the whole ship goes to the impound.
        builder.world().hideIndependentSection(squatter, Direction.UP);
        builder.idle(20);
        text(builder, 90, "When the time is up, the vehicle goes to the impound: whole, in the"
            + " spaceport's storage.", util.vector().topOf(4, 1, 6));

        // Its owner claims it back at the Terminal.
        builder.overlay().showControls(util.vector().blockSurface(terminal, Direction.WEST), Pointing.LEFT, 50).rightClick();
        text(builder, 90, "Its owner gets it back at the ASOP Terminal, with the fee set by the"
            + " server (free by default).", util.vector().blockSurface(terminal, Direction.WEST));

        // A called vehicle needs its place : whatever stands there is cleared.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.RED, "room", new AABB(1, 1, 3, 8, 4, 10), 110);
        text(builder, 110, "A called vehicle needs its place: whoever stands there gets 30 seconds."
            + " Then a vehicle is impounded and a player is moved out.", util.vector().topOf(4, 1, 6));
        builder.markAsFinished();
    }
}

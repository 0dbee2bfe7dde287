/*
 * Captures a connected group of Sable sub-levels as serialized tags, together with the entities
 * standing on each one, and later rebuilds that group at a chosen spot and quarter turn. The
 * capture path runs chain to collect the parts, serializes each part, strips its velocities, and
 * records its plot slot and the group's block bounds. remove then empties and deletes the live
 * sub-levels and marks their plot slots occupied again. restore first checks that the slots and
 * ids are free. It then moves every part's pose and world-space rope points by one shared rotation
 * and translation about the root, loads all parts, puts train parts back on their rails and spawns
 * the entities. If anything fails, it removes everything it created. RESTORING is shared state
 * that holds the ids of parts while they are being restored.
 */
package fr.cynolia.skyport.sable;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelOccupancySavedData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;

import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.StoredShip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Stores a whole connected vehicle as Sable save data ({@code SubLevelSerializer.toData}) and
 * rebuilds it from that data ({@code SubLevelSerializer.fromData} + {@code fullyLoad}).
 */
public final class ShipVault {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ShipVault() {
    }

    /**
     * Ids of the parts that are being restored right now.
     */
    public static final Set<UUID> RESTORING = new HashSet<>();

    /**
     * Key on a stored entity tag for its sub-level-local position as three doubles. snapshot
     * writes it only for entities outside the plot box, and restore removes it before the entity
     * loads.
     */
    private static final String DECK = "create_garage_deck";

    /**
     * One sub-level kept as Sable save data, with the entities that were on it and the plot slot
     * (plotX, plotZ) it had at capture. Entities outside the plot box carry their position local to
     * the sub-level under the deck key.
     */
    public record Part(UUID id, CompoundTag data, ListTag entities, int plotX, int plotZ) {

        /**
         * A null data or entities field is left out of the tag, so load reads it back as null. The
         * plot slot is always written.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", this.id);
            t.putInt("px", this.plotX);
            t.putInt("pz", this.plotZ);
            if (this.data != null) {
                t.put("data", this.data);
            }
            if (this.entities != null) {
                t.put("entities", this.entities);
            }
            return t;
        }

        /**
         * Reverses save: a missing data or entities key becomes null, and type 10 reads the
         * entities list as compound tags. A tag without px or pz loads slot 0 on that axis,
         * because getInt returns 0 for a missing key.
         */
        public static Part load(CompoundTag t) {
            return new Part(
                    t.getUUID("id"),
                    t.contains("data") ? t.getCompound("data") : null,
                    t.contains("entities") ? t.getList("entities", 10) : null,
                    t.getInt("px"),
                    t.getInt("pz")
            );
        }
    }

    /**
     * A captured vehicle: its parts, its block bounds {@code [minX, minY, minZ, maxX, maxY, maxZ]}
     * and its block count.
     */
    public record Capture(List<Part> parts, int[] bounds, int blocks) {
    }

    private static ServerSubLevelContainer container(ServerLevel level) {
        return SubLevelContainer.getContainer(level);
    }

    /**
     * The whole connected vehicle: the root, its train cars, and every sub-level reached through
     * the connection and loading dependencies of block entity actors. Docking connectors are not
     * followed.
     */
    public static List<ServerSubLevel> chain(ServerSubLevel root) {
        // The LinkedHashSet keeps discovery order with the root first. Callers depend on this,
        // because the root is parts[0] for bounds and restore.
        Set<ServerSubLevel> found = new LinkedHashSet<>();
        found.add(root);
        // The cars of a train too.
        found.addAll(Loco.cars(root));
        // Works as a stack through removeLast, so the walk is depth first. Order has no effect on
        // the result, because found already removes duplicates.
        List<ServerSubLevel> pending = new ArrayList<>(found);
        while (!pending.isEmpty()) {
            ServerSubLevel at = pending.removeLast();
            // A failure while reading one sub-level's actors only ends the scan of that sub-level.
            // Parts found so far stay, and the rest of the list is still processed.
            try {
                for (BlockEntitySubLevelActor actor : at.getPlot().getBlockEntityActors()) {
                    // A docking connector joins separate ships; it does not make them one vehicle.
                    if (docking(actor)) {
                        continue;
                    }
                    follow(actor.sable$getConnectionDependencies(), found, pending);
                    follow(actor.sable$getLoadingDependencies(), found, pending);
                }
            } catch (RuntimeException | LinkageError e) {
                Skyport.LOG.debug("connected chain: {}", e.toString());
            }
        }
        return new ArrayList<>(found);
    }

    /**
     * Skips links that are not server sub-levels, are removed, or are Loco helpers. found.add
     * returns true only for a new entry, so each sub-level is queued once, even when links form a
     * cycle.
     */
    private static void follow(Iterable<SubLevel> links, Set<ServerSubLevel> found, List<ServerSubLevel> pending) {
        if (links == null) {
            return;
        }
        for (SubLevel sub : links) {
            if (!(sub instanceof ServerSubLevel ss) || ss.isRemoved() || Loco.helper(ss)) {
                continue;
            }
            if (found.add(ss)) {
                pending.add(ss);
            }
        }
    }

    /**
     * Matches the registry path only, so a docking_connector from any namespace counts. A type
     * with no registry key is never treated as a connector.
     */
    private static boolean docking(Object actor) {
        if (!(actor instanceof BlockEntity be)) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        return key != null && key.getPath().equals("docking_connector");
    }

    /**
     * Whether a docking connector on one of the parts is connected to something.
     */
    public static boolean docked(List<ServerSubLevel> parts) {
        // Returns at the first connector whose connection dependencies hold at least one entry. A
        // connector with null or empty dependencies does not count as docked.
        for (ServerSubLevel part : parts) {
            for (BlockEntitySubLevelActor actor : part.getPlot().getBlockEntityActors()) {
                if (!docking(actor)) {
                    continue;
                }
                Iterable<SubLevel> target = actor.sable$getConnectionDependencies();
                if (target != null && target.iterator().hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether a rope in the capture is attached to a sub-level outside it, or a rope-attached block
     * is captured without the block that holds the strand.
     */
    public static boolean tied(Capture capture) {
        // Ids are kept as strings because rope attachments store subLevelID as a string, which is
        // compared against UUID.toString.
        Set<String> ids = new HashSet<>();
        for (Part part : capture.parts) {
            ids.add(part.id.toString());
        }
        // carried collects every rope-attached id, and fastened collects only ids whose block
        // entity also holds a Strand. Example: if A has HasRopeAttached U plus a Strand and B has
        // only HasRopeAttached U, capturing both gives carried {U} and fastened {U}, so the check
        // passes. Capturing B alone gives fastened {}, so the capture counts as tied.
        Set<UUID> fastened = new HashSet<>();
        Set<UUID> carried = new HashSet<>();
        // Uses a one-element array so the lambda can set the flag, since locals captured by a
        // lambda must be effectively final.
        boolean[] loose = {false};
        for (Part part : capture.parts) {
            ropes(part.data, be -> {
                if (be.hasUUID("HasRopeAttached")) {
                    carried.add(be.getUUID("HasRopeAttached"));
                }
                if (!be.contains("Strand")) {
                    return;
                }
                if (be.hasUUID("HasRopeAttached")) {
                    fastened.add(be.getUUID("HasRopeAttached"));
                }
                // Any attachment that names a sub-level outside the capture marks it loose. A
                // strand with no attachments list yields an empty list and marks nothing.
                for (Tag tag : be.getCompound("Strand").getList("attachments", 10)) {
                    if (!ids.contains(((CompoundTag) tag).getString("subLevelID"))) {
                        loose[0] = true;
                    }
                }
            });
        }
        return loose[0] || !fastened.containsAll(carried);
    }

    /**
     * Visits every stored block entity of a part that has a rope attached or holds a strand.
     */
    private static void ropes(CompoundTag part, Consumer<CompoundTag> visit) {
        // Walks plot, chunks, each chunk key, then block_entities. Missing tags read as empty
        // compounds or lists, so a part with no plot tag visits nothing.
        CompoundTag chunks = part.getCompound("plot").getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            for (Tag tag : chunks.getCompound(key).getList("block_entities", 10)) {
                CompoundTag be = (CompoundTag) tag;
                if (!be.contains("HasRopeAttached") && !be.contains("Strand")) {
                    continue;
                }
                visit.accept(be);
            }
        }
    }

    /**
     * Strand points are stored in world coordinates; moves them with the part.
     */
    private static void moveRopes(CompoundTag part, Quaterniond rot, Vector3d from, Vector3d toPos) {
        // Each point p becomes rot·(p − from) + toPos, the same transform restore applies to part
        // positions. Example: with from (10,0,0), toPos (0,0,0) and a +90° turn about Y, point
        // (11,0,0) becomes (1,0,0), then (0,0,−1).
        ropes(part, be -> {
            if (!be.contains("Strand")) {
                return;
            }
            for (Tag point : be.getCompound("Strand").getList("points", 9)) {
                ListTag p = (ListTag) point;
                // Points that do not have exactly three entries are left unchanged.
                if (p.size() != 3) {
                    continue;
                }
                // Writes back into the ListTag in place, so the caller's part tag itself changes.
                Vector3d w = rot.transform(new Vector3d(p.getDouble(0), p.getDouble(1), p.getDouble(2)).sub(from)).add(toPos);
                p.set(0, DoubleTag.valueOf(w.x));
                p.set(1, DoubleTag.valueOf(w.y));
                p.set(2, DoubleTag.valueOf(w.z));
            }
        });
    }

    private static AABB plotBox(ServerSubLevel of) {
        // Block max coordinates are inclusive, hence the +1 on each max. For example, blocks 0..2
        // on an axis give 0..3, and the inflate then gives −1..4.
        BoundingBox3ic b = of.getPlot().getBoundingBox();
        // The plot's block box, grown by one block.
        return new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1).inflate(1.0);
    }

    /**
     * Block count of a whole connected vehicle.
     */
    public static int blocks(ServerSubLevel of) {
        // Sums blockCount over every part of the chain, so the cost grows with the volume of each
        // plot box.
        int n = 0;
        for (ServerSubLevel part : chain(of)) {
            n += blockCount(part);
        }
        return n;
    }

    /**
     * How many non-air blocks sit in this sub-level's plot bounding box.
     */
    private static int blockCount(ServerSubLevel of) {
        // All three loops include both ends. A box from 0 to 1 on each axis checks 8 positions and
        // counts those that are not air.
        BoundingBox3ic b = of.getPlot().getBoundingBox();
        int n = 0;
        ServerLevel level = of.getLevel();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    if (!level.getBlockState(at.set(x, y, z)).isAir()) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * The living non-player entities on a sub-level that are not passengers: those touching its
     * plot box, or those tracked on it whose local position lies inside that box.
     */
    private static List<Entity> entitiesOn(ServerLevel level, ServerSubLevel of) {
        // Players are excluded, and so are passengers, because their vehicle's saveAsPassenger and
        // takeAway already carry them along.
        AABB box = plotBox(of);
        // Passing a null except entity excludes no entity from the query, leaving only the
        // predicate to filter.
        return level.getEntities((Entity) null, box, e -> !(e instanceof Player)
                && !e.isPassenger() && e.isAlive()
                && (e.getBoundingBox().intersects(box) || onDeck(of, e)));
    }

    /**
     * Rejects entities whose type cannot be serialized, and entities tracked on a different
     * sub-level or on none. The world position is carried into plot coordinates through the
     * inverse logical pose and compared against plotBox.
     */
    private static boolean onDeck(ServerSubLevel of, Entity e) {
        if (!e.getType().canSerialize()) {
            return false;
        }
        SubLevelAccess tracking = SableCompanion.INSTANCE.getTrackingSubLevel(e);
        if (tracking == null || !of.getUniqueId().equals(tracking.getUniqueId())) {
            return false;
        }
        Vector3d local = of.logicalPose().transformPositionInverse(new Vector3d(e.getX(), e.getY(), e.getZ()));
        return plotBox(of).contains(local.x, local.y, local.z);
    }

    /**
     * Saves a whole connected vehicle with the entities on it. Returns null if a player rides an
     * entity on it, or if Sable's format cannot be handled.
     */
    public static Capture capture(ServerLevel level, ServerSubLevel root) {
        // An incompatible Sable (LinkageError) or an unreadable format both report through
        // SableCheck.broken and return null. A player riding on board also returns null, but
        // without that report. Other runtime exceptions propagate to the caller.
        try {
            return snapshot(level, root);
        } catch (LinkageError | SableCheck.UnknownFormat e) {
            SableCheck.broken("saving a vehicle", e);
            return null;
        }
    }

    private static Capture snapshot(ServerLevel level, ServerSubLevel root) {
        List<ServerSubLevel> chain = chain(root);
        List<Part> parts = new ArrayList<>();
        int blocks = 0;
        // The rail records of a train, looked up once.
        Map<UUID, ? extends Tag> rails = Loco.records(root);
        for (ServerSubLevel part : chain) {
            ListTag entities = new ListTag();
            for (Entity e : entitiesOn(level, part)) {
                // A player riding anything on board aborts the capture.
                for (Entity rider : e.getIndirectPassengers()) {
                    if (rider instanceof Player) {
                        return null;
                    }
                }
                CompoundTag et = new CompoundTag();
                // Entities that decline to save are left out of the capture.
                if (!e.saveAsPassenger(et)) {
                    continue;
                }
                // Entities inside the plot box keep their saved Pos as is, and restore spawns them
                // back at that same position.
                if (!e.getBoundingBox().intersects(plotBox(part))) {
                    // Outside the plot box: keep its position local to the sub-level.
                    Vector3d local = part.logicalPose().transformPositionInverse(new Vector3d(e.getX(), e.getY(), e.getZ()));
                    ListTag deck = new ListTag();
                    deck.add(DoubleTag.valueOf(local.x));
                    deck.add(DoubleTag.valueOf(local.y));
                    deck.add(DoubleTag.valueOf(local.z));
                    et.put(DECK, deck);
                }
                entities.add(et);
            }
            // Every other member of the chain is passed to toData as a peer of this part.
            List<UUID> peers = new ArrayList<>();
            for (ServerSubLevel l : chain) {
                if (l != part) {
                    peers.add(l.getUniqueId());
                }
            }
            // The copy means the removals and additions below change only the stored tag.
            CompoundTag data = SubLevelSerializer.toData(part, peers).fullTag().copy();
            // A format this code cannot read fails the capture instead of the ship.
            String unreadable = SableCheck.format(data);
            if (unreadable != null) {
                throw new SableCheck.UnknownFormat(unreadable);
            }
            // Stored at rest.
            data.remove("linear_velocity");
            data.remove("angular_velocity");
            // Where a train part sits on its rails.
            if (rails.containsKey(part.getUniqueId())) {
                data.put(Loco.TAG, rails.get(part.getUniqueId()));
            }

            // The plot slot comes from the serialized plot tag, and a missing key gives 0. reserve
            // and slotsFree use this slot later.
            CompoundTag plot = data.getCompound("plot");
            parts.add(new Part(part.getUniqueId(), data, entities, plot.getInt("plot_x"), plot.getInt("plot_z")));
            blocks += blockCount(part);
        }
        return new Capture(parts, bounds(root, chain), blocks);
    }

    /**
     * Block bounds of a chain in the root's plot frame, {@code [minX, minY, minZ, maxX, maxY, maxZ]}:
     * the corners of the other parts are carried into that frame. A lone part or a train keeps the
     * root's plot box.
     */
    public static int[] bounds(ServerSubLevel root, List<ServerSubLevel> chain) {
        // Starts from the root's inclusive plot box. A lone part or a train returns it unchanged.
        BoundingBox3ic b = root.getPlot().getBoundingBox();
        int[] out = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
        if (chain.size() < 2 || Loco.isTrain(root)) {
            return out;
        }
        // The inverse of the root's orientation, used to carry world points back into the root's
        // frame.
        Quaterniond unRotate = new Quaterniond(root.logicalPose().orientation()).invert();
        for (ServerSubLevel part : chain) {
            if (part == root) {
                continue;
            }
            BoundingBox3ic pb = part.getPlot().getBoundingBox();
            // The low three bits of i pick min or max+1 on X, Y and Z. For example, i = 5 (binary
            // 101) gives (maxX+1, minY, maxZ+1). The eight values cover all corners.
            for (int i = 0; i < 8; i++) {
                // One corner of the part's plot box, through the world into the root's plot frame.
                Vector3d c = new Vector3d(
                        (i & 1) == 0 ? (double) pb.minX() : pb.maxX() + 1.0,
                        (i & 2) == 0 ? (double) pb.minY() : pb.maxY() + 1.0,
                        (i & 4) == 0 ? (double) pb.minZ() : pb.maxZ() + 1.0);
                // transformPosition changes c in place, into world coordinates.
                part.logicalPose().transformPosition(c);
                // Undoes the root pose step by step: subtract its position, rotate back, then add
                // its rotation point.
                unRotate.transform(c.sub(root.logicalPose().position())).add(root.logicalPose().rotationPoint());
                // Corners fall on block edges. floor(c + 0.3) gives the first block, and ceil(c −
                // 0.3) − 1 gives the last, with up to 0.3 of drift absorbed. Example: an edge at
                // 9.8 gives min floor(10.1) = 10 and max ceil(9.5) − 1 = 9. An exact edge at 10.0
                // also gives max 9.
                out[0] = Math.min(out[0], (int) Math.floor(c.x + 0.3));
                out[3] = Math.max(out[3], (int) Math.ceil(c.x - 0.3) - 1);
                out[1] = Math.min(out[1], (int) Math.floor(c.y + 0.3));
                out[4] = Math.max(out[4], (int) Math.ceil(c.y - 0.3) - 1);
                out[2] = Math.min(out[2], (int) Math.floor(c.z + 0.3));
                out[5] = Math.max(out[5], (int) Math.ceil(c.z - 0.3) - 1);
            }
        }
        return out;
    }

    /**
     * The ship's quarter turns around Y, from the direction its +Z axis points: 0=+Z, 1=+X, 2=-Z,
     * 3=-X. A ship whose +Z axis points nearly straight up or down is measured by its +X axis
     * instead.
     */
    public static int heading(ServerSubLevel root) {
        // forward is the ship's +Z axis in world space. A squared horizontal length of at least
        // 0.1 (about 0.32 in length) is enough to read a heading from it.
        Quaterniond q = new Quaterniond(root.logicalPose().orientation());
        Vector3d forward = q.transform(new Vector3d(0, 0, 1));
        if (forward.x * forward.x + forward.z * forward.z >= 0.1) {
            return quarter(forward.x, forward.z);
        }
        Vector3d right = q.transform(new Vector3d(1, 0, 0));
        // In these conventions +X is one quarter after +Z, so one is subtracted from the quarter
        // of +X. floorMod wraps the result. Example: if +X points to −Z (quarter 2), the heading
        // is 1, and quarter 0 wraps to 3.
        return Math.floorMod(quarter(right.x, right.z) - 1, 4);
    }

    /**
     * Quarter turns from (x, z) components with the {@link #heading} conventions.
     */
    public static int quarter(double x, double z) {
        // Ties go to the Z axis, so (1, 1) gives 0 and a zero vector also gives 0.
        return Math.abs(z) >= Math.abs(x) ? (z >= 0 ? 0 : 2) : (x >= 0 ? 1 : 3);
    }

    /**
     * Quarter turns of a horizontal direction in a sub-level's own frame.
     */
    public static int localQuarter(ServerSubLevel of, double x, double z) {
        // The y component is set to 0 before rotating the direction into the sub-level's frame, so
        // only the horizontal direction is measured.
        Vector3d local = new Quaterniond(of.logicalPose().orientation()).invert().transform(new Vector3d(x, 0, z));
        return quarter(local.x, local.z);
    }

    /**
     * Removes a captured vehicle from the world: inventories emptied, entities on it taken away,
     * sub-levels removed. Their plot slots are reserved again afterwards.
     */
    public static void remove(ServerLevel level, Capture cap) {
        // A part whose sub-level is no longer present is skipped here, but its slot is still
        // reserved below.
        ServerSubLevelContainer c = container(level);
        for (Part p : cap.parts) {
            if (c.getSubLevel(p.id) instanceof ServerSubLevel s) {
                // The contents are stored in the capture; do not leave a copy behind.
                emptyInventories(level, s);
                for (Entity e : entitiesOn(level, s)) {
                    takeAway(e);
                }
                // Removal happens only after the inventories and entities are cleared, while the
                // sub-level and its chunks are still there to reach them.
                c.removeSubLevel(s, SubLevelRemovalReason.REMOVED);
            }
        }
        // Runs after all removals, so every stored part's slot is marked occupied while the
        // vehicle sits in storage.
        reserve(level, cap.parts);
    }

    /**
     * Removes an entity and its passengers as a chunk unload would; players only dismount.
     */
    private static void takeAway(Entity root) {
        // Passengers come first and the root last. Players are never removed, only dismounted.
        List<Entity> all = new ArrayList<>();
        root.getIndirectPassengers().forEach(all::add);
        all.add(root);
        for (Entity e : all) {
            if (e instanceof Player) {
                e.stopRiding();
            } else {
                e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
        }
        // Empty container entities after their removal.
        for (Entity e : all) {
            if (e instanceof ContainerEntity c) {
                c.clearItemStacks();
            }
        }
    }

    /**
     * Closes every open container menu whose contents are about to vanish with a ship.
     */
    public static void closeMenus(ServerLevel level, ServerSubLevel of) {
        // Iterates over a copy of the player list. Players with only their own inventory open are
        // skipped.
        List<ServerSubLevel> chain = chain(of);
        for (ServerPlayer p : new ArrayList<>(level.players())) {
            if (p.containerMenu == p.inventoryMenu) {
                continue;
            }
            // Near one of the parts, or looking into a block entity inside one of their plots.
            boolean near = false;
            for (ServerSubLevel l : chain) {
                // A player counts as near if they are within 64 blocks of a part's world bounds,
                // or inside its plot box in plot coordinates.
                near |= l.boundingBox().toMojang().inflate(64).contains(p.position())
                        || plotBox(l).contains(p.position());
            }
            // Also closes menus that show a block entity inside one of the plots, wherever the
            // player stands.
            for (Slot slot : p.containerMenu.slots) {
                if (slot.container instanceof BlockEntity be) {
                    for (ServerSubLevel l : chain) {
                        near |= plotBox(l).contains(be.getBlockPos().getCenter());
                    }
                }
            }
            if (near) {
                p.closeContainer();
            }
        }
    }

    /**
     * Marks each part's stored plot slot as occupied in the container's occupancy.
     */
    public static void reserve(ServerLevel level, List<Part> parts) {
        ServerSubLevelContainer container = container(level);
        // The grid has 2^log slots per side. With a log of 4, valid slots run from 0 to 15, and
        // slots outside that range are skipped. Marking the saved data dirty makes the changed
        // bits persist.
        int side = 1 << container.getLogSideLength();
        for (Part part : parts) {
            if (part.plotX < 0 || part.plotZ < 0 || part.plotX >= side || part.plotZ >= side) {
                continue;
            }
            container.getOccupancy().set(container.getIndex(part.plotX, part.plotZ));
        }
        SubLevelOccupancySavedData.getOrLoad(level).setDirty();
    }

    /**
     * The opposite of {@link #reserve}, only when Sable is usable. A slot on which a sub-level sits
     * keeps its bit.
     */
    public static void unreserve(ServerLevel level, List<Part> parts) {
        // When Sable is not usable, nothing is cleared and the saved data is left untouched.
        if (!SableCheck.ok()) {
            return;
        }
        ServerSubLevelContainer container = container(level);
        int side = 1 << container.getLogSideLength();
        for (Part part : parts) {
            if (part.plotX < 0 || part.plotZ < 0 || part.plotX >= side || part.plotZ >= side) {
                continue;
            }
            // A slot that a live sub-level occupies keeps its bit, even if a stored part also
            // names it.
            if (container.getSubLevel(part.plotX, part.plotZ) == null) {
                container.getOccupancy().clear(container.getIndex(part.plotX, part.plotZ));
            }
        }
        SubLevelOccupancySavedData.getOrLoad(level).setDirty();
    }

    /**
     * Whether no sub-level sits on any part's plot slot or carries any part's id.
     */
    public static boolean slotsFree(ServerLevel level, List<Part> parts) {
        // Returns false at the first part whose slot holds a sub-level or whose id is already in
        // use. An empty list returns true.
        ServerSubLevelContainer container = container(level);
        for (Part part : parts) {
            if (container.getSubLevel(part.plotX, part.plotZ) != null) {
                return false;
            }
            if (container.getSubLevel(part.id) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reserves the plot slots of every stored ship.
     */
    public static void reserveAll(ServerLevel l, Collection<StoredShip> ships) {
        // Does nothing without a usable Sable, without ships, or without a container for this
        // level.
        if (!SableCheck.ok() || ships.isEmpty() || container(l) == null) {
            return;
        }
        for (StoredShip ship : ships) {
            reserve(l, ship.parts);
        }
    }

    /**
     * Whether a sub-level is still in the world, loaded or held in the holding chunk map.
     */
    public static boolean inWorld(ServerLevel level, UUID id) {
        if (!SableCheck.ok()) {
            return true; // Sable is not usable: assume it is there
        }
        ServerSubLevelContainer c = container(level);
        // A null id or a missing container gives false. A sub-level waiting in the holding chunk
        // map still counts as present.
        return id != null && c != null && (c.getSubLevel(id) != null || c.getHoldingChunkMap().getHoldingSubLevel(id) != null);
    }

    /**
     * The world box of the given bounds centred on (cx, cz) with its bottom at by; {@code beside}
     * swaps the X and Z sizes.
     */
    public static AABB footprint(
            int[] bounds,
            double cx,
            double by,
            double cz,
            boolean beside) {
        // Bounds are inclusive, hence the +1. Example: bounds [0,0,0,9,4,5] give sizes 10, 5 and
        // 6. With beside set, X and Z swap, so centred at cx = 100 the box spans 97..103 in X.
        double sx = bounds[3] - bounds[0] + 1;
        double sy = bounds[4] - bounds[1] + 1;
        double sz = bounds[5] - bounds[2] + 1;
        double dx = beside ? sz : sx;
        double dz = beside ? sx : sz;
        return new AABB(cx - dx / 2, by, cz - dz / 2, cx + dx / 2, by + sy, cz + dz / 2);
    }

    /**
     * Restores stored parts into the world, without rail placement information.
     */
    public static ServerSubLevel restore(ServerLevel level, List<Part> parts, int[] bounds, double x, double y, double z, int quarterTurns) {
        return restore(level, parts, bounds, x, y, z, quarterTurns, null);
    }

    /**
     * Restores stored parts into the world: the centre of {@code bounds} is put at (x, z) with its
     * bottom at y, turned by {@code quarterTurns} quarter turns around Y, each part keeping its
     * place relative to the root part ({@code parts[0]}). Train parts are put back on their rails
     * through {@code place}. On any failure the sub-levels and entities already created are removed
     * again and null is returned.
     */
    public static ServerSubLevel restore(
            ServerLevel level,
            List<Part> parts,
            int[] bounds,
            double x,
            double y,
            double z,
            int quarterTurns,
            PlaceInfo place
    ) {
        // Nothing is created unless Sable is usable, there are parts, and every slot and id is
        // free.
        if (!SableCheck.ok() || parts.isEmpty() || !slotsFree(level, parts)
        ) {
            return null;
        }
        // Checks every part before creating anything, so a single unreadable part leaves the whole
        // vehicle in storage. Missing data is reported as "no data".
        for (Part check : parts) {
            String bad = check.data == null ? "no data" : SableCheck.format(check.data);
            if (bad != null) {
                Skyport.LOG.error("Stored vehicle part {} cannot be read ({}): it stays in the stock", check.id, bad);
                return null;
            }
        }
        Pose3d rootPose = SableNBTUtils.readPose3d(parts.get(0).data.getCompound("pose"));
        // A rotation of quarterTurns × 90° around Y. It becomes the root's final orientation.
        Quaterniond toRoot = new Quaterniond().rotateY(quarterTurns * Math.PI / 2);
        Vector3d oldCentre = new Vector3d(rootPose.rotationPoint());
        // The centre of the bounds at their bottom, in the root's plot frame. Example: X from 0 to
        // 9 gives (0 + 9 + 1) / 2 = 5.0, the middle of the ten-block span 0..10.
        Vector3d newCentre = new Vector3d((bounds[0] + bounds[3] + 1) / 2.0, bounds[1], (bounds[2] + bounds[5] + 1) / 2.0);
        // offset is the bounds centre relative to the root's rotation point, scaled like the root
        // and then turned. Subtracting it from the target makes that centre land at (x, z).
        Vector3d offset = new Vector3d(newCentre).sub(oldCentre).mul(new Vector3d(rootPose.scale()));
        toRoot.transform(offset);
        // Slightly above the requested height.
        Vector3d rootTarget = new Vector3d(x, y + 0.05, z).sub(offset);
        // delta maps the old root orientation onto toRoot, so the root ends with a pure Y turn.
        // Every other part keeps its orientation relative to the root.
        Quaterniond delta = new Quaterniond(toRoot).mul(new Quaterniond(rootPose.orientation()).invert());
        Vector3d oldRoot = new Vector3d(rootPose.position());

        List<ServerSubLevel> created = new ArrayList<>();
        List<Entity> spawned = new ArrayList<>();
        // Ids enter RESTORING before any load and leave in the finally block, whether the restore
        // succeeds or fails.
        for (Part p : parts) {
            RESTORING.add(p.id);
        }
        try {
            // Every part first, entities after.
            for (Part part : parts) {
                // Works on a copy, so a failed restore leaves the stored part unchanged.
                CompoundTag data = part.data.copy();
                // Move each part relative to the root's old position; rotation point and scale stay.
                Pose3d pose = SableNBTUtils.readPose3d(data.getCompound("pose"));
                // The new position is delta·(pos − oldRoot) + rootTarget. For the root itself, pos
                // equals oldRoot, so it lands exactly at rootTarget.
                Vector3d position = new Vector3d(pose.position()).sub(oldRoot);
                delta.transform(position);
                position.add(rootTarget);
                Quaterniond orientation = new Quaterniond(delta).mul(pose.orientation());
                data.put("pose", SableNBTUtils.writePose3d(new Pose3d(
                        position,
                        orientation,
                        new Vector3d(pose.rotationPoint()),
                        new Vector3d(pose.scale())
                )));
                // Strands stored in world coordinates get the same move.
                moveRopes(data, delta, oldRoot, rootTarget);
                data.remove("linear_velocity");
                data.remove("angular_velocity");

                // A null result from either fromData or fullyLoad becomes an exception, which
                // sends the restore into the rollback below.
                SubLevelData subData = SubLevelSerializer.fromData(data);
                ServerSubLevel sub = subData == null
                        ? null
                        : SubLevelSerializer.fullyLoad(level, subData);
                if (sub == null) {
                    throw new IllegalStateException("Sable could not load part " + part.id);
                }
                // created keeps the same indexes as parts, which the rail and entity loops below
                // rely on.
                created.add(sub);
            }
            // Train parts go back on their rails before the entities come.
            List<ServerSubLevel> rerail = new ArrayList<>();
            List<CompoundTag> railData = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i).data.contains(Loco.TAG)) {
                    rerail.add(created.get(i));
                    railData.add(parts.get(i).data.getCompound(Loco.TAG));
                }
            }
            // Rail data without placement information fails the whole restore, as does a failed
            // rerail.
            if (!rerail.isEmpty() && (place == null || !Loco.rerail(level, place, rerail, railData))) {
                throw new IllegalStateException("the train could not be put on the rails");
            }

            for (int i = 0; i < parts.size(); i++) {
                for (Tag tag : parts.get(i).entities) {
                    CompoundTag et = ((CompoundTag) tag).copy();
                    // Reads the deck list as doubles (type 6). A missing key gives an empty list,
                    // so an entity without it keeps its saved Pos.
                    ListTag deck = et.getList(DECK, 6);
                    if (deck.size() == 3) {
                        Vector3d world = created.get(i).logicalPose()
                                .transformPosition(new Vector3d(deck.getDouble(0), deck.getDouble(1) + 0.1, deck.getDouble(2)));
                        ListTag pos = new ListTag();
                        pos.add(DoubleTag.valueOf(world.x));
                        pos.add(DoubleTag.valueOf(world.y));
                        pos.add(DoubleTag.valueOf(world.z));
                        et.put("Pos", pos);
                        et.remove("Motion");
                        et.remove(DECK);
                    }
                    // An entity that fails to load or cannot be added is skipped silently and does
                    // not fail the restore.
                    Entity entity = EntityType.loadEntityRecursive(et, level, e -> e);
                    if (entity != null && level.tryAddFreshEntityWithPassengers(entity)) {
                        spawned.add(entity);
                    }
                }
            }
        } catch (Throwable t) {
            Skyport.LOG.error("Restoring stored vehicle failed, removing the partial copy", t);
            ServerSubLevelContainer container = container(level);
            for (Entity spawn : spawned) {
                takeAway(spawn);
            }
            for (ServerSubLevel sub : created) {
                if (!sub.isRemoved()) {
                    container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
                }
            }
            // The parts stay stored: keep their slots reserved.
            reserve(level, parts);
            // A LinkageError is reported as a broken Sable only when no part carries rail data.
            if (t instanceof LinkageError && !rail(parts)) {
                SableCheck.broken("loading a vehicle", t);
            }
            return null;
        } finally {
            for (Part pt : parts) {
                RESTORING.remove(pt.id);
            }
        }
        // The root is created.get(0) because parts[0] is the root and created follows the order of
        // parts.
        return created.get(0); // the root part
    }

    /**
     * Whether any part carries rail data.
     */
    private static boolean rail(List<Part> parts) {
        // Checks for the rail key that snapshot adds only to train parts.
        for (Part p : parts) {
            if (p.data.contains(Loco.TAG)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a sub-level for good: inventories emptied, entities on it taken away.
     */
    public static void discard(ServerLevel level, ServerSubLevel root) {
        // Unlike remove, no slot is reserved afterwards, so the sub-level's slot is not marked
        // occupied again here.
        emptyInventories(level, root);
        for (Entity e : entitiesOn(level, root)) {
            takeAway(e);
        }
        container(level).removeSubLevel(root, SubLevelRemovalReason.REMOVED);
    }

    /**
     * Empties every container block entity in the loaded chunks of a sub-level's plot.
     */
    static void emptyInventories(ServerLevel level, ServerSubLevel root) {
        // Only loaded plot chunks are visited. Positions are copied first so that clearing
        // contents cannot disturb the iteration, and a failure at one position is logged and
        // skipped.
        for (PlotChunkHolder holder : root.getPlot().getLoadedChunks()) {
            for (BlockPos bePos : new ArrayList<>(holder.getChunk().getBlockEntitiesPos())) {
                try {
                    if (level.getBlockEntity(bePos) instanceof BaseContainerBlockEntity c) {
                        c.clearContent();
                    }
                } catch (RuntimeException ex) {
                    Skyport.LOG.debug("emptyInventories {}: {}", bePos, ex.toString());
                }
            }
        }
    }
}

/*
 * Resolves any Sable sub-level to the single sub-level that stands for a whole vehicle, and builds
 * the mod's queries on that: lookup by block entity, position or id, size, world bounds, speed,
 * riders and drivers. Most entry points funnel through vehicle. For train groups it uses Loco;
 * otherwise jointed applies its rule to the parts gathered by ShipVault.chain. occupants, drivers
 * and moveUp also walk that chain directly. The only shared state is OBSERVED, which makes observe
 * attach at most one observer per level; because it is weak-keyed, levels that are no longer
 * referenced drop out of it.
 */
package fr.cynolia.skyport.sable;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import fr.cynolia.skyport.atc.Registration;
import fr.cynolia.skyport.data.SkyportData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sable-side helpers: everything the mod needs to know about physics ships, kept here so the
 * seam against Sable lives in one place.
 *
 * <p>A vehicle can span several sub-levels: the cars of a train, or parts joined together. The
 * helpers here resolve any of those sub-levels to the one sub-level that stands for the whole
 * vehicle ({@link #vehicle}). {@link Loco#helper Linking-helper} sub-levels are never a vehicle.
 */
public final class SableBridge {

    private SableBridge() {}

    // ---- resolve

    /**
     * The vehicle sub-level a block entity is mounted on, or {@code null} if it is not mounted on
     * one.
     */
    public static ServerSubLevel shipOf(BlockEntity be) {
        // Only a server-side sub-level is resolved further; any other result of getContaining, or
        // none, gives null.
        return SableCompanion.INSTANCE.getContaining(be) instanceof ServerSubLevel ship ? vehicle(ship) : null;
    }

    /**
     * The vehicle sub-level at {@code pos}. A train car yields the sub-level that stands for its
     * train; helpers themselves never come back.
     */
    public static ServerSubLevel shipAt(ServerLevel level, BlockPos pos) {
        // rawAt may give null, which vehicle passes straight back as null.
        return vehicle(rawAt(level, pos));
    }

    /** The sub-level {@code pos} sits in, helpers included. Internal. */
    static ServerSubLevel rawAt(ServerLevel level, BlockPos pos) {
        return SableCompanion.INSTANCE.getContaining(level, pos) instanceof ServerSubLevel ship ? ship : null;
    }

    /**
     * The vehicle a sub-level stands for, or {@code null} for none or a linking helper. For a train:
     * its stored car, else its registered car, else the car with the lowest id. Anything else is
     * resolved through its joined parts.
     */
    public static ServerSubLevel vehicle(ServerSubLevel ship) {
        // The helper test comes before any grouping, so a helper never resolves to a vehicle, not
        // even one it links.
        if (ship == null || Loco.helper(ship)) return null;
        final List<ServerSubLevel> group = Loco.cars(ship);
        // Fewer than two cars means this is not a multi-car train, so the joined-parts rule
        // decides instead.
        if (group.size() < 2) return jointed(ship);

        // The three passes give a fixed precedence: a car with a stored SkyportData record, then a
        // car with a Registration, then the lowest id. Within a pass, the first match in group
        // order wins.
        final SkyportData data = SkyportData.get(ship.getLevel());
        for (final ServerSubLevel part : group)
            if (data.byShip(part.getUniqueId()) != null) return part;
        for (final ServerSubLevel part : group)
            if (Registration.on(ship.getLevel(), part) != null) return part;
        // Seeding with ship means ship wins unless some car has a lower UUID by compareTo. The
        // choice is arbitrary but stable for the same group.
        ServerSubLevel best = ship;
        for (final ServerSubLevel part : group)
            if (part.getUniqueId().compareTo(best.getUniqueId()) < 0) best = part;
        return best;
    }

    /**
     * The vehicle of a non-train sub-level: itself when alone, otherwise the stored part, else the
     * one registered part, else the largest part (lowest id on a tie).
     */
    private static ServerSubLevel jointed(ServerSubLevel ship) {
        // chain gives the parts joined to ship; with fewer than two, ship stands alone.
        final List<ServerSubLevel> group = ShipVault.chain(ship);
        if (group.size() < 2) return ship;

        final SkyportData data = SkyportData.get(ship.getLevel());
        ServerSubLevel registered = null;
        ServerSubLevel known = null;
        ServerSubLevel fallback = ship;
        for (final ServerSubLevel member : group) {
            if (Registration.on(ship.getLevel(), member) != null) {
                // A second registered part returns ship itself at once, before a stored part could
                // be picked.
                if (registered != null) return ship; // two registered parts are two vehicles
                registered = member;
            }
            // Only the first stored part in chain order is kept.
            if (known == null && data.byShip(member.getUniqueId()) != null) known = member;

            // Bounding-box volume stands in for mass, and a tie goes to the lower UUID. For
            // example, two 3x3x3 parts both count 27, so the one with the smaller id becomes the
            // fallback.
            final long mass = volume(member);
            final long massOfFallback = volume(fallback);
            if (mass > massOfFallback
                    || (mass == massOfFallback && member.getUniqueId().compareTo(fallback.getUniqueId()) < 0))
                fallback = member;
        }
        // Here a stored part outranks the single registered part, which in turn outranks the
        // largest part.
        if (known != null) return known;
        return registered != null ? registered : fallback;
    }

    /**
     * Bounds are inclusive, so a box from 0 to 2 on every axis counts 3*3*3 = 27. The first factor
     * is cast to long so the product is computed in long. A null box counts as 0.
     */
    private static long volume(ServerSubLevel ship) {
        final BoundingBox3ic b = ship.getPlot().getBoundingBox();
        return b == null ? 0L
                : (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
    }

    // ---- measure

    /** Whether a position is inside Sable's plot grid. */
    public static boolean inPlot(ServerLevel level, BlockPos pos) {
        return SableCompanion.INSTANCE.isInPlotGrid(level, pos);
    }

    // ---- find

    /** A sub-level by id, or {@code null} if it is gone. */
    public static ServerSubLevel find(ServerLevel level, UUID id) {
        // A null id returns before the container is touched.
        if (id == null) return null;
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A sub-level still returned by the container but flagged as removed is reported as gone.
        return container != null && container.getSubLevel(id) instanceof ServerSubLevel s && !s.isRemoved() ? s : null;
    }

    /**
     * The size of a vehicle in blocks: the whole train's when it is one, the bounds of its joined
     * parts otherwise. {@code {1, 1, 1}} when it has no bounding box.
     */
    public static int[] dims(ServerSubLevel ship) {
        // Loco.dims may give null, which falls through to the block bounds below.
        if (Loco.isTrain(ship)) {
            final int[] d = Loco.dims(ship);
            if (d != null) return d;
        }
        if (ship.getPlot().getBoundingBox() == null) return new int[]{1, 1, 1};
        // b is read as min x, y, z in slots 0 to 2 and max x, y, z in slots 3 to 5, inclusive. For
        // example, min (0,64,0) and max (4,66,9) give {5, 3, 10}.
        final int[] b = ShipVault.bounds(ship, ShipVault.chain(ship));
        return new int[]{b[3] - b[0] + 1, b[4] - b[1] + 1, b[5] - b[2] + 1};
    }

    // ---- move

    /** Lifts a sub-level (and every part joined to it) by {@code height}, and stops everything it had. */
    public static void moveUp(ServerSubLevel ship, double height) {
        // Every joined part is raised by the same height, so the parts keep their offsets from one
        // another.
        for (final ServerSubLevel part : ShipVault.chain(ship)) {
            final Pose3d pose = part.logicalPose();
            final Vector3d up = new Vector3d(pose.position()).add(0, height, 0);
            final RigidBodyHandle handle = RigidBodyHandle.of(part);
            // Only the y of the position changes; the orientation is passed as a fresh copy.
            handle.teleport(up, new Quaterniond(pose.orientation()));
            // Cancel the linear and angular velocity it had.
            handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(),
                    handle.getAngularVelocity(new Vector3d()).negate());
        }
    }

    // ---- query

    /**
     * The bounds of a sub-level in world space. A train is the union of all its cars.
     */
    public static AABB worldBox(SubLevel ship) {
        // For anything but a train this is the sub-level's own box, without its joined parts.
        AABB box = ship.boundingBox().toMojang();
        if (ship instanceof ServerSubLevel s && Loco.isTrain(s))
            for (final ServerSubLevel part : Loco.cars(s))
                if (part != s) box = box.minmax(part.boundingBox().toMojang());
        return box;
    }

    /**
     * How fast a vehicle is going: a train's own speed when it reports one, otherwise the ship's
     * linear velocity plus twice its angular velocity.
     */
    public static double speed(ServerSubLevel ship) {
        // -1 marks that there is no train speed. A negative value from Loco.speed also falls
        // through to the physics estimate.
        final double train = Loco.isTrain(ship) ? Loco.speed(ship) : -1;
        if (train >= 0) return train;
        // Both magnitudes are summed with spin weighted by 2; for example, a linear length of 3
        // and an angular length of 0.5 give 4.
        return ship.latestLinearVelocity.length() + ship.latestAngularVelocity.length() * 2.0;
    }

    /** What the ship is called: its own name, or the start of its id. */
    public static String name(ServerSubLevel ship) {
        final String n = ship.getName();
        if (n != null && !n.isBlank()) return n;
        // Takes the first 8 characters of the UUID string, which is its first hex group.
        return ship.getUniqueId().toString().substring(0, 8);
    }

    // ---- the world around a sub-level

    /**
     * Which vehicles intersect {@code box}, each listed once.
     */
    public static List<ServerSubLevel> intersecting(ServerLevel level, AABB box) {
        final List<ServerSubLevel> out = new ArrayList<>();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return out;
        // Several parts of one vehicle can be hit; each is resolved to its vehicle and
        // deduplicated through the contains check.
        for (final SubLevel hit : container.queryIntersecting(new BoundingBox3d(box))) {
            if (!(hit instanceof ServerSubLevel candidate) || candidate.isRemoved()) continue;
            // A hit part counts as the vehicle it belongs to.
            final ServerSubLevel vehicle = SableBridge.vehicle(candidate);
            // Helpers resolve to null and are dropped.
            if (vehicle != null && !out.contains(vehicle)) out.add(vehicle);
        }
        return out;
    }

    // ---- riders

    /**
     * The id of the vehicle an entity is tracked by or rides, resolved to the whole vehicle when
     * possible.
     */
    public static UUID shipIdOf(Entity entity) {
        return idOf(SableCompanion.INSTANCE.getTrackingOrVehicleSubLevel(entity));
    }

    private static UUID idOf(SubLevelAccess access) {
        if (access == null) return null;
        // When access is not a server sub-level, or resolves to null as a helper does, its own id
        // is returned instead.
        final ServerSubLevel vehicle = access instanceof ServerSubLevel s ? vehicle(s) : null;
        return vehicle == null ? access.getUniqueId() : vehicle.getUniqueId();
    }

    /**
     * The id of the vehicle a player is seated in, or of the train he drives.
     */
    public static UUID vehicleIdOf(ServerPlayer player) {
        final UUID seated = idOf(SableCompanion.INSTANCE.getVehicleSubLevel(player));
        if (seated != null) return seated;
        // Without a seat, a train's driver still counts for the train whose car he is on.
        if (Loco.LOADED
                && SableCompanion.INSTANCE.getTrackingSubLevel(player) instanceof ServerSubLevel on
                && Loco.isTrain(on) && Loco.drivers(Loco.cars(on)).contains(player.getUUID()))
            return idOf(on);
        // seated is always null at this point.
        return seated;
    }

    /**
     * Who is on a vehicle: seated on any of its parts, or standing on one of them within its bounds
     * (grown by two blocks).
     */
    public static List<ServerPlayer> occupants(ServerLevel level, ServerSubLevel ship) {
        final List<ServerPlayer> out = new ArrayList<>();
        // Membership is tested by id across the whole joined chain, so being on any part counts.
        final List<ServerSubLevel> chain = ShipVault.chain(ship);
        final Set<UUID> group = Loco.ids(chain);
        AABB near = null;
        for (final ServerPlayer player : level.players()) {
            final SubLevelAccess seat = SableCompanion.INSTANCE.getVehicleSubLevel(player);
            if (seat != null && group.contains(seat.getUniqueId())) {
                out.add(player);
                continue;
            }
            final SubLevelAccess on = SableCompanion.INSTANCE.getTrackingSubLevel(player);
            if (on != null && group.contains(on.getUniqueId())) {
                // The inflated world box, the union of all joined parts, is built only once a
                // standing candidate appears, and is then reused for the remaining players.
                if (near == null) {
                    near = worldBox(ship);
                    for (final ServerSubLevel part : chain) near = near.minmax(worldBox(part));
                    near = near.inflate(2.0);
                }
                if (near.contains(player.position())) out.add(player);
            }
        }
        return out;
    }

    /**
     * Who drives a vehicle: a player seated anywhere on it, or a driver of the train it belongs to.
     */
    public static List<ServerPlayer> drivers(ServerLevel level, ServerSubLevel ship) {
        final List<ServerPlayer> out = new ArrayList<>();
        final List<ServerSubLevel> group = Loco.cars(ship);
        final Set<UUID> chainIds = Loco.ids(ShipVault.chain(ship));
        // Train drivers come from Loco.cars and only when ship is a train; seated players count on
        // any part of the joined chain.
        final Set<UUID> drivers = Loco.isTrain(ship) ? Loco.drivers(group) : Set.of();
        for (final ServerPlayer player : level.players()) {
            final SubLevelAccess vehicle = SableCompanion.INSTANCE.getVehicleSubLevel(player);
            // && binds tighter than ||, so a listed train driver is added even when not seated.
            if (vehicle != null && chainIds.contains(vehicle.getUniqueId())
                    || drivers.contains(player.getUUID())) out.add(player);
        }
        return out;
    }

    // ---- the observer

    /** Levels whose sub-level container already has our observer. */
    private static final Set<ServerLevel> OBSERVED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Hears about sub-levels appearing and disappearing in a level, once per level: every addition,
     * and removals whose reason is {@link SubLevelRemovalReason#REMOVED}.
     */
    public static void observe(ServerLevel level, Consumer<UUID> onRemoved, Consumer<UUID> onAdded) {
        if (OBSERVED.contains(level)) return;
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A level without a container is not marked, so a later call tries again.
        if (container == null) return;
        // The level is marked before the observer is added, so later calls for it return at the
        // first check.
        OBSERVED.add(level);
        container.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelAdded(SubLevel sub) {
                onAdded.accept(sub.getUniqueId());
            }

            @Override
            public void onSubLevelRemoved(SubLevel sub, SubLevelRemovalReason reason) {
                // Removals for any other reason are not forwarded.
                if (reason == SubLevelRemovalReason.REMOVED) onRemoved.accept(sub.getUniqueId());
            }
        });
    }
}

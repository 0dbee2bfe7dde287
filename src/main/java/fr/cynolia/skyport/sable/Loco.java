/*
 * Gives the core a guarded view of Loconautics trains: whether a vessel is a train, its carriages,
 * drivers, speed and records, whether it may be stored, and how much track crosses a place. Every
 * add-on call goes through call, which returns a fixed fallback when the add-on is absent or
 * failing. LocoImpl is touched only inside those guarded suppliers, while hasBogey and ids read
 * Sable data directly.
 */
package fr.cynolia.skyport.sable;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.data.PlaceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/**
 * Loconautics (locomotives on rails) support, strictly optional. Its references
 * sit in {@link LocoImpl}, resolved only when the add-on is present. Any failure
 * degrades to "no train gear" rather than breaking the core.
 */
public final class Loco {
    private Loco() {
    }

    public static final boolean LOADED = ModList.get() != null
            && ModList.get().isLoaded("loconautics");

    /**
     * Set by the first LinkageError and never cleared, so every later call returns its fallback at
     * once. refusal also reads it to stop exempting non-trains.
     */
    private static boolean broken;

    static final String TAG = "create_garage_rail";

    /** Without Loconautics, RAIL falls back to BOTH. */
    public static PlaceType usable(PlaceType choice) {
        // Any other choice, and RAIL while Loconautics is loaded, passes through unchanged.
        return choice == PlaceType.RAIL && !LOADED ? PlaceType.BOTH : choice;
    }

    /**
     * Runs action only while the add-on is loaded and not broken, and both kinds of failure yield
     * fallback. A LinkageError marks the integration broken for the rest of the run, whereas a
     * RuntimeException is logged each time without setting it.
     */
    private static <T> T call(T fallback, Supplier<T> action) {
        if (!LOADED || broken) {
            return fallback;
        }
        try {
            return action.get();
        } catch (LinkageError e) {
            broken = true;
            Skyport.LOG.error("This Loconautics version is not supported: trains are not stored", e);
            return fallback;
        } catch (RuntimeException e) {
            Skyport.LOG.error("Loconautics", e);
            return fallback;
        }
    }

    public static boolean helper(SubLevel vessel) {
        return call(false, () -> LocoImpl.helper(vessel));
    }

    public static boolean isTrain(SubLevel vessel) {
        // A null vessel is false without touching the add-on.
        return vessel != null && call(false, () -> LocoImpl.isTrain(vessel.getUniqueId()));
    }

    public static List<ServerSubLevel> cars(ServerSubLevel vessel) {
        // Non-trains, and trains whose lookup fails, give a one-element list holding only the
        // vessel itself.
        return isTrain(vessel) ? call(List.of(vessel), () -> LocoImpl.cars(vessel)) : List.of(vessel);
    }

    /** Dimensions of the train, or null when Loconautics is unavailable. */
    public static int[] dims(ServerSubLevel vessel) {
        return call(null, () -> LocoImpl.dims(vessel));
    }

    /** Speed of the train, or -1 when Loconautics is unavailable. */
    public static double speed(ServerSubLevel vessel) {
        return call(-1.0, () -> LocoImpl.speed(vessel));
    }

    /** Is this train running a schedule? */
    public static boolean scheduled(ServerSubLevel vessel) {
        return isTrain(vessel) && call(false, () -> LocoImpl.scheduled(vessel));
    }

    /** UUIDs of the drivers across the given carriages. */
    public static Set<UUID> drivers(List<ServerSubLevel> cars) {
        return call(Set.of(), () -> LocoImpl.drivers(cars));
    }

    /**
     * Why this vessel must refuse to store, or null if it may.
     */
    public static String refusal(ServerSubLevel vessel) {
        if (!LOADED) {
            return null;
        }
        // Non-trains need no check unless the integration is broken.
        if (!broken && !isTrain(vessel)) {
            return null;
        }
        // A broken integration or a failing lookup yields the fallback rail.unsupported, so such
        // vessels are refused only if they carry a bogey. A null from LocoImpl passes straight
        // through as permission.
        String reason = call("rail.unsupported", () -> LocoImpl.refusal(vessel));
        // Without a bogey, an unsupported-rail answer does not apply.
        return "rail.unsupported".equals(reason) && !hasBogey(vessel) ? null : reason;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean hasBogey(ServerSubLevel vessel) {
        // Scans only loaded plot chunks and stops at the first bogey block entity found.
        for (PlotChunkHolder holder : (Collection<PlotChunkHolder>) (Collection) vessel.getPlot().getLoadedChunks()) {
            // Iterates over a copy of the position set rather than the chunk's own collection
            // while block entities are fetched.
            for (BlockPos pos : new ArrayList<>(holder.getChunk().getBlockEntitiesPos())) {
                if (vessel.getLevel().getBlockEntity(pos) instanceof AbstractBogeyBlockEntity) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Loconautics records of this train, keyed by UUID. */
    static Map<UUID, CompoundTag> records(ServerSubLevel vessel) {
        // Non-trains give an empty map without calling the add-on.
        return isTrain(vessel) ? call(Map.of(), () -> LocoImpl.records(vessel)) : Map.of();
    }

    /** Puts the restored carriages back together as a train from their records. */
    static boolean rerail(ServerLevel level, PlaceInfo info, List<ServerSubLevel> restored,
            List<CompoundTag> records) {
        return call(false, () -> LocoImpl.rerail(level, info, restored, records));
    }

    /** Length of track through the zone, or 0 without a zone. */
    public static double track(ServerLevel level, PlaceInfo info) {
        return info == null || !info.hasZone() ? 0 : call(0.0, () -> LocoImpl.track(level, info));
    }

    /** Is the track free at this point? */
    public static boolean trackFree(ServerLevel level, PlaceInfo info, int height, int need) {
        // When Loconautics is unavailable or failing this answers false, so the point reads as not
        // free.
        return call(false, () -> LocoImpl.trackFree(level, info, height, need));
    }

    /**
     * Is this place a rail place: a zone with at least 3 of track, and at least
     * half its longer side?
     */
    public static boolean railPlace(ServerLevel level, PlaceInfo info) {
        // For a 10 by 4 zone the need is max(3, 10 / 2.0) = 5 of track, and for a 4 by 2 zone it
        // is max(3, 2) = 3. Unlike track, this needs a non-null info.
        return info.hasZone() && track(level, info) >= Math.max(3.0, Math.max(info.sx(), info.sz()) / 2.0);
    }

    /** UUIDs of the given carriages. */
    public static Set<UUID> ids(List<ServerSubLevel> cars) {
        // Duplicate carriages collapse to one UUID, and an empty list gives an empty mutable set.
        Set<UUID> ids = new HashSet<>();
        for (ServerSubLevel car : cars) {
            ids.add(car.getUniqueId());
        }
        return ids;
    }
}

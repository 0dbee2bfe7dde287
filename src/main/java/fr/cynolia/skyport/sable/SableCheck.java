/*
 * Lazily checks, once, whether the Sable members used to store and load vehicles can still be
 * resolved, and keeps the first mismatch as a reason string. problem runs check under
 * double-checked locking on two volatile fields, then logs the verdict. broken lets an operation
 * that actually fails set the verdict, as long as none is recorded yet. format checks a saved
 * vehicle's NBT layout separately from the member probe.
 */
package fr.cynolia.skyport.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelOccupancySavedData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;

import fr.cynolia.skyport.Skyport;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/**
 * Verifies, once, that the parts of Sable used to store and load vehicles still exist.
 *
 * <p>The check never calls into Sable: every member is looked up through a public
 * {@link MethodHandles.Lookup}, which turns a missing member into a reportable reason rather than a
 * crash. A {@code LinkageError} (the classes cannot be resolved) is caught as well.
 */
public final class SableCheck {

    /**
     * The first reason why Sable does not match what Skyport expects; {@code null} means it does.
     * {@code done} tells whether the verdict has been set.
     */
    private static volatile String problem;
    /**
     * done is written after problem, so a reader that sees done as true also sees the verdict,
     * since both fields are volatile.
     */
    private static volatile boolean done;

    private SableCheck() {}

    /** Whether Sable matches what Skyport expects; runs the check the first time. */
    public static boolean ok() {
        // The first call runs the check.
        return problem() == null;
    }

    /** The reason why Sable is not what Skyport expects, or {@code null} if it is. */
    public static String problem() {
        // The unlocked read skips the lock once the verdict is set; the second read inside the
        // lock stops two threads from both running check.
        if (!done) {
            synchronized (SableCheck.class) {
                if (!done) {
                    problem = check();
                    done = true;
                    // report runs once, inside the lock, right after the verdict is stored.
                    report();
                }
            }
        }
        return problem;
    }

    /**
     * Marks Sable as broken the moment a Sable operation actually fails, unless a problem is
     * already known, and logs it.
     */
    public static void broken(String problem, Throwable cause) {
        // Only the first failure is kept and logged. Setting done also means a later problem call
        // never runs check and cannot overwrite this reason.
        if (SableCheck.problem == null) {
            SableCheck.problem = problem;
            done = true;
            Skyport.LOG.error("Sable changed ({}): storing and calling vehicles are switched off until a fixed Create Garage is installed",
                    problem, cause);
        }
    }

    /** Logs the verdict, with the Sable version when it does not match. */
    private static void report() {
        if (problem == null) {
            Skyport.LOG.info("Sable check: the parts of Sable used to store vehicles are all there");
            return;
        }
        // String.valueOf turns an absent implementation version into the text "null".
        final String ver = String.valueOf(SubLevelSerializer.class.getPackage().getImplementationVersion());
        Skyport.LOG.error(
                "This Sable version ({}) is not supported by Create Garage: {}. Storing and calling vehicles are switched off; stored vehicles stay in the stock and come back once a matching Create Garage is installed.",
                ver, problem);
    }

    /** The check itself: returns the reason of the first discrepancy, {@code null} if there is none. */
    private static String check() {
        try {
            // publicLookup finds only public members with exactly the given types, so a member
            // that is renamed, removed, retyped or made non-public fails the same way.
            final MethodHandles.Lookup l = MethodHandles.publicLookup();

            // Serialization of a sub-level and loading it back.
            l.findStatic(SubLevelSerializer.class, "toData",
                    MethodType.methodType(SubLevelData.class, ServerSubLevel.class, List.class));
            // Any change to a parameter or return type makes the lookup throw
            // NoSuchMethodException.
            l.findStatic(SubLevelSerializer.class, "fromData", MethodType.methodType(SubLevelData.class, CompoundTag.class));
            l.findStatic(SubLevelSerializer.class, "fullyLoad",
                    MethodType.methodType(ServerSubLevel.class, ServerLevel.class, SubLevelData.class));
            // The NBT tag of the data, and reading and writing a pose.
            l.findVirtual(SubLevelData.class, "fullTag", MethodType.methodType(CompoundTag.class));
            l.findStatic(SableNBTUtils.class, "readPose3d", MethodType.methodType(Pose3d.class, CompoundTag.class));
            l.findStatic(SableNBTUtils.class, "writePose3d", MethodType.methodType(CompoundTag.class, Pose3d.class));

            // The container: occupancy, looking up sub-levels, removing one, and held sub-levels.
            l.findStatic(SubLevelContainer.class, "getContainer",
                    MethodType.methodType(ServerSubLevelContainer.class, ServerLevel.class));
            l.findVirtual(ServerSubLevelContainer.class, "getOccupancy", MethodType.methodType(BitSet.class));
            l.findVirtual(ServerSubLevelContainer.class, "getIndex", MethodType.methodType(int.class, int.class, int.class));
            l.findVirtual(ServerSubLevelContainer.class, "getLogSideLength", MethodType.methodType(int.class));
            l.findVirtual(ServerSubLevelContainer.class, "getSubLevel",
                    MethodType.methodType(SubLevel.class, int.class, int.class));
            l.findVirtual(ServerSubLevelContainer.class, "getSubLevel", MethodType.methodType(SubLevel.class, UUID.class));
            l.findVirtual(ServerSubLevelContainer.class, "removeSubLevel",
                    MethodType.methodType(void.class, SubLevel.class, SubLevelRemovalReason.class));
            l.findVirtual(ServerSubLevelContainer.class, "getHoldingChunkMap", MethodType.methodType(SubLevelHoldingChunkMap.class));
            l.findVirtual(SubLevelHoldingChunkMap.class, "getHoldingSubLevel",
                    MethodType.methodType(HoldingSubLevel.class, UUID.class));

            // The saved plot occupancy.
            l.findStatic(SubLevelOccupancySavedData.class, "getOrLoad",
                    MethodType.methodType(SubLevelOccupancySavedData.class, ServerLevel.class));

            // Confirms that the enum constant the observer compares against still exists.
            SubLevelRemovalReason.valueOf("REMOVED"); // IllegalArgumentException (Runtime) is caught below

            return null; // all the members exist
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // The exception message names the member that could not be found.
            return "missing " + e.getMessage();
            // Sable classes that cannot be resolved fail with a LinkageError: a reportable reason too.
        } catch (LinkageError | RuntimeException e) {
            // Using toString keeps the exception type in the reason.
            return "missing " + e;
        }
    }

    /**
     * Checks the layout of a saved vehicle: it needs a {@code pose} compound and a {@code plot}
     * compound holding {@code plot_x} and {@code plot_z}.
     *
     * @return the reason the saved vehicle cannot be read, {@code null} if it can
     */
    static String format(CompoundTag tag) {
        // contains checks the tag type as well, so a pose that is not a compound fails too.
        if (!tag.contains("pose", Tag.TAG_COMPOUND))
            return "no pose in the saved vehicle";
        // getCompound gives an empty compound when plot is absent or not a compound, so that case
        // ends up at the plot_x and plot_z check.
        final CompoundTag plot = tag.getCompound("plot");
        // Only the presence of plot_x and plot_z is checked, not their tag types.
        if (!plot.contains("plot_x") || !plot.contains("plot_z"))
            return "no plot slot in the saved vehicle";
        return null;
    }

    /**
     * Thrown where a saved vehicle's layout is not one that can be read.
     */
    public static final class UnknownFormat extends IllegalStateException {
        /**
         * The constructor is package-private, so only this package creates it; as an
         * IllegalStateException it is unchecked.
         */
        UnknownFormat(String reason) {
            super(reason);
        }
    }
}

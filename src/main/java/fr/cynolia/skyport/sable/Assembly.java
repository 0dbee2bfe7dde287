/*
 * Tells whether vessels are still being assembled by Progressive Assembly. It reaches AssemblyImpl
 * only while that add-on is loaded, and it answers false when the add-on is absent or its calls
 * fail.
 */
package fr.cynolia.skyport.sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.Skyport;

import java.util.Collection;

import net.neoforged.fml.ModList;

/**
 * Progressive Assembly (assemblage_progressif) support, strictly optional. Its
 * references sit in {@link AssemblyImpl}, resolved only when the add-on is present.
 */
public final class Assembly {
    private Assembly() {
    }

    public static final boolean LOADED = ModList.get() != null
            && ModList.get().isLoaded("assemblage_progressif");

    /**
     * Set by the first LinkageError and never cleared, so later calls return false without
     * touching AssemblyImpl or logging again. A RuntimeException is logged on every call and does
     * not set it.
     */
    private static boolean broken;

    /** True while any of the given vessels is still being assembled. */
    public static boolean busy(Collection<ServerSubLevel> vessels) {
        if (!LOADED || broken) {
            return false;
        }
        try {
            return AssemblyImpl.busy(vessels);
        } catch (LinkageError e) {
            broken = true;
            Skyport.LOG.error("This Progressive Assembly version is not supported: "
                    + "vehicles are stored without waiting for it", e);
            return false;
        } catch (RuntimeException e) {
            Skyport.LOG.error("Progressive Assembly", e);
            return false;
        }
    }
}

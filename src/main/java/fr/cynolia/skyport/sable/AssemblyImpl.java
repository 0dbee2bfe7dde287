/*
 * Asks StagedAssembly directly, so it must only run behind Assembly's guards.
 */
package fr.cynolia.skyport.sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.assemblageprogressif.StagedAssembly;

import java.util.Collection;

/** Direct type references; loaded only when Progressive Assembly is present. */
final class AssemblyImpl {
    private AssemblyImpl() {
    }

    static boolean busy(Collection<ServerSubLevel> vessels) {
        // The global check comes first, so the per-vessel loop runs only while some assembly is
        // active.
        if (!StagedAssembly.anyActive()) {
            return false;
        }
        for (ServerSubLevel vessel : vessels) {
            if (StagedAssembly.isBusy(vessel)) {
                return true;
            }
        }
        return false;
    }
}

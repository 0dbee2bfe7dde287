/* Stand-in for Progressive Assembly's StagedAssembly (fr.cynolia.assemblageprogressif): the sub-levels still being assembled
   stage by stage; none unless the host starts one. */
package fr.cynolia.assemblageprogressif;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StagedAssembly {
    private StagedAssembly() { }

    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    public static boolean anyActive() { return !ACTIVE.isEmpty(); }

    public static boolean isBusy(ServerSubLevel sub) { return ACTIVE.contains(sub.getUniqueId()); }

    /** Host: the sub-level's assembly starts / is finished. */
    public static void start(ServerSubLevel sub) { ACTIVE.add(sub.getUniqueId()); }

    public static void finish(ServerSubLevel sub) { ACTIVE.remove(sub.getUniqueId()); }
}

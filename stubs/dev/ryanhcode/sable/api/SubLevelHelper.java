/* Stand-in for Sable's SubLevelHelper (dev.ryanhcode.sable.api): sub-levels joined through their actors. */
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SubLevelHelper {
    private SubLevelHelper() {}

    /** The sub-level and all those reached through connection dependencies, either way round. */
    public static List<SubLevel> getConnectedChain(ServerSubLevel start) {
        List<ServerSubLevel> all = SubLevelContainer.getContainer(start.getLevel()).getAllSubLevels();
        Set<SubLevel> found = new LinkedHashSet<>(List.of(start));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (ServerSubLevel s : all)
                for (BlockEntitySubLevelActor a : s.getPlot().getBlockEntityActors()) {
                    Iterable<SubLevel> links = a.sable$getConnectionDependencies();
                    if (links == null) continue;
                    for (SubLevel l : links) {
                        if (l.isRemoved()) continue;
                        if (found.contains(s) && found.add(l)) grew = true;
                        if (found.contains(l) && found.add(s)) grew = true;
                    }
                }
        }
        return new ArrayList<>(found);
    }
}

/* Stand-in for Loconautics' RemovedSubLevels (com.lycoris.loconautics.common.strand): ids of sub-levels removed for good,
   so strands to them are dropped. */
package com.lycoris.loconautics.common.strand;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RemovedSubLevels {
    private RemovedSubLevels() { }

    private static final Set<UUID> REMOVED = ConcurrentHashMap.newKeySet();

    public static boolean contains(UUID id) { return REMOVED.contains(id); }

    public static void mark(UUID id) { REMOVED.add(id); }
}

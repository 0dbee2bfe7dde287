/* Stand-in for Sable's SubLevelHoldingChunkMap (dev.ryanhcode.sable.sublevel.storage.holding): unloaded sub-levels by id. */
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SubLevelHoldingChunkMap {
    /** Host: filled when a sub-level is removed as UNLOADED, emptied when it is loaded again. */
    public final Map<UUID, HoldingSubLevel> held = new HashMap<>();

    public HoldingSubLevel getHoldingSubLevel(UUID id) {
        return held.get(id);
    }
}

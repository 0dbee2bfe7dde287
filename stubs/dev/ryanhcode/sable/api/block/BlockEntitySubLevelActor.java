/* Stand-in for Sable's BlockEntitySubLevelActor (dev.ryanhcode.sable.api.block): a block entity linking sub-levels. */
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface BlockEntitySubLevelActor {
    /** Sub-levels this one is jointed to; null for none. */
    default Iterable<SubLevel> sable$getConnectionDependencies() { return null; }

    /** Sub-levels that must load with this one; null for none. */
    default Iterable<SubLevel> sable$getLoadingDependencies() { return null; }
}

/* Stand-in for Sable's SubLevelObserver (dev.ryanhcode.sable.api.sublevel): told of sub-levels added and removed. */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

public interface SubLevelObserver {
    default void onSubLevelAdded(SubLevel sub) {}

    default void onSubLevelRemoved(SubLevel sub, SubLevelRemovalReason reason) {}
}

/* Stand-in for Sable's SubLevelRemovalReason (dev.ryanhcode.sable.sublevel.storage). */
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Gone for good: the slot is freed. */
    REMOVED,
    /** Unloaded: kept in the holding map, slot kept. */
    UNLOADED
}

/* Stand-in for Sable's HoldingSubLevel (dev.ryanhcode.sable.sublevel.storage): an unloaded sub-level kept as data. */
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

public record HoldingSubLevel(SubLevelData data) {}

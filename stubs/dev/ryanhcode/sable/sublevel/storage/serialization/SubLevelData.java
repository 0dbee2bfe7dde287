/* Stand-in for Sable's SubLevelData (dev.ryanhcode.sable.sublevel.storage.serialization): a sub-level's saved form. */
package dev.ryanhcode.sable.sublevel.storage.serialization;

import net.minecraft.nbt.CompoundTag;

public record SubLevelData(CompoundTag tag) {
    public CompoundTag fullTag() { return tag; }
}

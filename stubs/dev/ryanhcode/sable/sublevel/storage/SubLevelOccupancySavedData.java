/* Stand-in for Sable's SubLevelOccupancySavedData (dev.ryanhcode.sable.sublevel.storage): saves the plot grid of a level. */
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class SubLevelOccupancySavedData extends SavedData {
    private final ServerLevel level;
    /** What was read from disk, applied once by the container. */
    public final CompoundTag loaded;

    private SubLevelOccupancySavedData(ServerLevel level, CompoundTag loaded) {
        this.level = level;
        this.loaded = loaded;
    }

    public static SubLevelOccupancySavedData getOrLoad(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                () -> new SubLevelOccupancySavedData(level, null),
                (tag, lookup) -> new SubLevelOccupancySavedData(level, tag), null), "sable_sub_levels");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        return SubLevelContainer.getContainer(level).save(tag);
    }

    /** Poses move without telling anyone: always written. */
    @Override
    public boolean isDirty() { return true; }
}

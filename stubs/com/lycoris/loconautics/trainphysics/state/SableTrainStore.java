/* Stand-in for Loconautics' SableTrainStore (com.lycoris.loconautics.trainphysics.state): persisted train records by train id,
   saved with the overworld's data ("loconautics_trains"). */
package com.lycoris.loconautics.trainphysics.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class SableTrainStore extends SavedData {
    private final Map<UUID, CompoundTag> records = new LinkedHashMap<>();

    public static SableTrainStore get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SableTrainStore::new, SableTrainStore::load, null), "loconautics_trains");
    }

    public Map<UUID, CompoundTag> records() { return records; }

    private static SableTrainStore load(CompoundTag tag, HolderLookup.Provider registries) {
        SableTrainStore store = new SableTrainStore();
        for (Tag t : tag.getList("Records", Tag.TAG_COMPOUND)) {
            CompoundTag rec = (CompoundTag) t;
            if (rec.hasUUID("Id")) store.records.put(rec.getUUID("Id"), rec);
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        list.addAll(records.values());
        tag.put("Records", list);
        return tag;
    }
}

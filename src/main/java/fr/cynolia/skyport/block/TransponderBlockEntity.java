/*
 * Holds a vehicle's registration: the owner's UUID and name, and a crew map from UUID to display
 * name. It decides who may fly or manage the vehicle and reads and writes these fields as NBT. A
 * null owner means unregistered, and then both canFly and canManage allow everyone. Permission
 * level 2 overrides ownership in both checks. crewTag and readCrew are static so the crew list
 * format can be written and read outside this class too.
 */
package fr.cynolia.skyport.block;

import fr.cynolia.skyport.Reg;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vehicle registration held by the transponder block: the {@link #owner} and the authorized crew.
 */
public class TransponderBlockEntity extends BlockEntity {

    /**
     * Null until registered; saveAdditional writes it only when it is non-null, so a reload
     * restores null.
     */
    public UUID owner;
    /** name captured at registration */
    public String ownerName = "";
    /** authorized crew, with cached display names */
    public final Map<UUID, String> crew = new LinkedHashMap<>();

    public TransponderBlockEntity(BlockPos pos, BlockState state) {
        super(Reg.TRANSPONDER_BE.get(), pos, state);
    }

    /** Whether an owner has been set. */
    public boolean registered() {
        return owner != null;
    }

    public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.getUUID());
    }

    /** May take off with (and pilot) this vehicle: no owner yet, operator, owner, or crew. */
    public boolean canFly(Player player) {
        // The checks stop at the first one that passes, so an unregistered transponder lets anyone
        // fly before the crew is looked at.
        return owner == null
                || player.hasPermissions(2)
                || owner.equals(player.getUUID())
                || crew.containsKey(player.getUUID());
    }

    /** May manage the crew list: anyone while unregistered, otherwise operator or owner. */
    public boolean canManage(Player player) {
        return owner == null || player.hasPermissions(2) || owner.equals(player.getUUID());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookups) {
        super.saveAdditional(tag, lookups);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("ownerName", ownerName);
        tag.put("crew", crewTag(crew));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookups) {
        super.loadAdditional(tag, lookups);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("ownerName");
        // The map is cleared first so a reload replaces the crew instead of merging it with stale
        // entries.
        crew.clear();
        crew.putAll(readCrew(tag.getList("crew", Tag.TAG_COMPOUND)));
    }

    /**
     * Each entry becomes a compound holding "id" as a UUID and "name" as a string, in map order.
     */
    public static ListTag crewTag(Map<UUID, String> crew) {
        ListTag list = new ListTag();
        crew.forEach((id, name) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putString("name", name);
            list.add(entry);
        });
        return list;
    }

    public static Map<UUID, String> readCrew(ListTag list) {
        Map<UUID, String> crew = new LinkedHashMap<>();
        for (Tag t : list) {
            // The cast holds because getList with TAG_COMPOUND yields only compound entries, and
            // an empty list when the stored type differs.
            CompoundTag entry = (CompoundTag) t;
            // Entries without an id are skipped; when an id repeats, the later name wins.
            if (entry.hasUUID("id")) crew.put(entry.getUUID("id"), entry.getString("name"));
        }
        return crew;
    }
}

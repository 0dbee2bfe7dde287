/*
 * Holds one spatioport's settings and the sphere tests built on them, and converts them to and
 * from NBT; a missing position on load falls back to the origin.
 */
package fr.cynolia.skyport.data;

import fr.cynolia.skyport.SkyConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

/** A registered spatioport. */
public final class SiteInfo {
    public BlockPos pos;
    public String name = "";
    public int range;
    public boolean armistice;
    public int armisticeRadius;
    public UUID owner;
    public boolean autoApproach = true;
    public int autoRange = -1;          // <= 0 = the config default
    public boolean strict;
    public boolean virtual;             // no real antenna: the area is built from hangar zones

    public boolean inRange(double x, double y, double z) {
        // Compares squared distances from the block centre, widening to double first so range *
        // range cannot overflow int; with range 100, points whose squared distance is at most
        // 10000 pass.
        return pos.distToCenterSqr(x, y, z) <= (double) range * range;
    }

    public boolean inArmistice(double x, double y, double z) {
        // The armistice test only passes while the flag is on, whatever the radius.
        return armistice && pos.distToCenterSqr(x, y, z) <= (double) armisticeRadius * armisticeRadius;
    }

    public String display() {
        // A blank name falls back to the coordinates in short form.
        return name.isBlank() ? pos.toShortString() : name;
    }

    public int autoRange() {
        return autoRange > 0 ? autoRange : SkyConfig.AUTO_RANGE.get();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("pos", NbtUtils.writeBlockPos(pos));
        tag.putString("name", name);
        tag.putInt("range", range);
        tag.putBoolean("armistice", armistice);
        tag.putInt("armRadius", armisticeRadius);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putBoolean("auto", autoApproach);
        tag.putInt("autoRange", autoRange);
        tag.putBoolean("virtual", virtual);
        tag.putBoolean("strict", strict);
        return tag;
    }

    public static SiteInfo load(CompoundTag tag) {
        SiteInfo s = new SiteInfo();
        s.pos = NbtUtils.readBlockPos(tag, "pos").orElse(BlockPos.ZERO);
        s.name = tag.getString("name");
        s.range = tag.getInt("range");
        s.armistice = tag.getBoolean("armistice");
        s.armisticeRadius = tag.getInt("armRadius");
        if (tag.hasUUID("owner")) s.owner = tag.getUUID("owner");
        // A tag with no "auto" key loads with auto approach on, matching the field default, and a
        // missing "autoRange" loads as -1 so autoRange() falls back to the config value.
        s.autoApproach = !tag.contains("auto") || tag.getBoolean("auto");
        s.autoRange = tag.contains("autoRange") ? tag.getInt("autoRange") : -1;
        s.virtual = tag.getBoolean("virtual");
        s.strict = tag.getBoolean("strict");
        return s;
    }
}

/* Stand-in for Minecraft's Entity (net.minecraft.world.entity): position, rotation, riding, removal, NBT. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float fallDistance;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean shiftKeyDown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    /** Host member: moves the entity to another level (the level's own entity list is the level's job). */
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public Component getName() { return type.getDescription(); }

    // ---- position and motion ----
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /** Moves the entity; its passengers ride along at the same spot. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Passengers are put on this exact spot; the game places them through its own rider
        // positioning.
        for (Entity p : passengers) p.setPos(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        stopRiding();
        setPos(x, y, z);
    }

    public AABB getBoundingBox() {
        double w = type.width() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public float getEyeHeight() { return type.height() * 0.85f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** Unit vector of where the entity looks (yaw 0 = south, pitch positive = down). */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        double h = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    public double distanceTo(Entity o) { return Math.sqrt(distanceToSqr(o.x, o.y, o.z)); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSpectator() { return false; }

    public boolean hurt(DamageSource source, float amount) { return false; }

    // ---- life ----
    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }

    public void remove(RemovalReason reason) {
        // Each call overwrites the reason and always dismounts; the game keeps the first reason
        // and dismounts only for KILLED or DISCARDED.
        removalReason = reason;
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
        stopRiding();
    }

    // ---- riding ----
    public boolean startRiding(Entity v) {
        // Only the entity itself and removed vehicles are refused; the game also refuses a vehicle
        // that rides this entity, directly or indirectly.
        if (v == this || v.isRemoved()) return false;
        stopRiding();
        vehicle = v;
        v.passengers.add(this);
        setPos(v.x, v.y, v.z);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }

    /** All passengers, their passengers and so on (depth first). */
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) {
            all.add(p);
            p.getIndirectPassengers().forEach(all::add);
        }
        return all;
    }

    // ---- NBT ----
    /** Saves with the type id unless removed, riding or of an unsaved type (then false). */
    public boolean saveAsPassenger(CompoundTag tag) {
        // Any removal or riding gives false here; the game still saves an entity removed as
        // UNLOADED_TO_CHUNK and checks riding only in save().
        if (isRemoved() || isPassenger() || !type.canSerialize()) return false;
        tag.putString("id", type.id());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putUUID("UUID", uuid);
        ListTag riders = new ListTag();
        for (Entity p : passengers) {
            if (!p.type.canSerialize() || p.isRemoved()) continue;
            CompoundTag pt = new CompoundTag();
            pt.putString("id", p.type.id());
            p.saveWithoutId(pt);
            riders.add(pt);
        }
        if (!riders.isEmpty()) tag.put("Passengers", riders);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag m = tag.getList("Motion", Tag.TAG_DOUBLE);
        // Motion is kept as stored; the game zeroes any component above 10 in size.
        deltaMovement = m.size() == 3 ? new Vec3(m.getDouble(0), m.getDouble(1), m.getDouble(2)) : Vec3.ZERO;
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (rot.size() == 2) {
            yRot = rot.getFloat(0);
            xRot = rot.getFloat(1);
        }
        fallDistance = tag.getFloat("FallDistance");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    private static ListTag doubles(double... vs) {
        ListTag l = new ListTag();
        for (double v : vs) l.add(DoubleTag.valueOf(v));
        return l;
    }

    @Override
    public String toString() { return type.id() + "[" + uuid + "] at " + x + ", " + y + ", " + z; }
}

/* Stand-in for Minecraft's EntityType (net.minecraft.world.entity): id, size, factory and loading from NBT. */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    /**
     * Only the five types declared below are registered, so byString and loadEntityRecursive find
     * no other id, unlike the game's registry, which holds every vanilla entity type.
     */
    private static final Map<String, EntityType<?>> BY_ID = new HashMap<>();

    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null, 0.6f, 1.8f, false);
    public static final EntityType<Boat> BOAT = new EntityType<>("minecraft:boat", Boat::new, 1.375f, 0.5625f, true);
    public static final EntityType<ChestBoat> CHEST_BOAT = new EntityType<>("minecraft:chest_boat", ChestBoat::new, 1.375f, 0.5625f, true);
    public static final EntityType<LivingEntity> PIG = new EntityType<>("minecraft:pig", LivingEntity::new, 0.9f, 0.9f, true);
    public static final EntityType<Projectile> ARROW = new EntityType<>("minecraft:arrow", Projectile::new, 0.5f, 0.5f, true);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final String id;
    private final EntityFactory<T> factory;
    private final float width, height;
    private final boolean serialize;

    private EntityType(String id, EntityFactory<T> factory, float width, float height, boolean serialize) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.serialize = serialize;
        BY_ID.put(id, this);
    }

    public String id() { return id; }
    public float width() { return width; }
    public float height() { return height; }
    public boolean canSerialize() { return serialize; }

    public String getDescriptionId() { return "entity." + id.replace(':', '.'); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    /** A new entity of this type, or null for types that cannot be made from a type alone (players). */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }

    /** Recreates an entity and its saved passengers from its tag; fn may replace or veto (null) each. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> fn) {
        Entity e = byString(tag.getString("id")).map(t -> (Entity) t.create(level)).orElse(null);
        if (e == null) return null;
        e.load(tag);
        e = fn.apply(e);
        if (e == null) return null;
        ListTag riders = tag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < riders.size(); i++) {
            Entity p = loadEntityRecursive(riders.getCompound(i), level, fn);
            if (p != null) p.startRiding(e);
        }
        return e;
    }

    @Override
    public String toString() { return id; }
}

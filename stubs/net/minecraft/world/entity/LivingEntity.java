/* Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): health and damage (posts NeoForge's LivingIncomingDamageEvent). */
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    private float health = getMaxHealth();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getMaxHealth() { return 20f; }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(getMaxHealth(), h)); }
    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    /** Damage as the game deals it: the incoming-damage event may cancel it; a dead non-player is removed. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) return false;
        LivingIncomingDamageEvent ev = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (ev.isCanceled()) return false;
        setHealth(health - amount);
        if (isDeadOrDying() && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
        return true;
    }
}

/* Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource): who caused the damage. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity direct;
    private final Entity causing;

    /** direct: what hit (e.g. a projectile); causing: who is to blame (its owner). */
    public DamageSource(Entity direct, Entity causing) {
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(Entity attacker) { this(attacker, attacker); }

    public Entity getEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }
}

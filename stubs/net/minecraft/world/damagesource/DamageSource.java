/* Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource): who caused the damage. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causing;

    public DamageSource(Entity attacker) { this.causing = attacker; }

    public Entity getEntity() { return causing; }
}

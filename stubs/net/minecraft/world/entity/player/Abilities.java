/* Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): a player's game-mode flags. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}

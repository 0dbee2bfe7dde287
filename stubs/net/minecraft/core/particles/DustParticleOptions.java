/* Stand-in for Minecraft's DustParticleOptions (net.minecraft.core.particles): coloured dust. */
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;

    /**
     * Unlike the game's class, the scale is dropped.
     */
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; }
    public Vector3f getColor() { return color; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}

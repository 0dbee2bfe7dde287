/* Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): a particle kind with settings. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}

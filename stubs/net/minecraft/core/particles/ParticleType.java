/* Stand-in for Minecraft's ParticleType (net.minecraft.core.particles): a registered particle kind. */
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {}

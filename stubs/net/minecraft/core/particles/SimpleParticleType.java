/* Stand-in for Minecraft's SimpleParticleType (net.minecraft.core.particles): a kind without settings. */
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override public SimpleParticleType getType() { return this; }
}

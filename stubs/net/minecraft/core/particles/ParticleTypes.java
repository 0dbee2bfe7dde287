/* Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): the vanilla kinds the mod uses. */
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType END_ROD = new SimpleParticleType();
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>();
}

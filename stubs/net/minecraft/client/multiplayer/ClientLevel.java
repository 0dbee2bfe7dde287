/* Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's view of a level; blocks are
   read from the server's level, particles added are recorded. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** One particle added: where, its motion, and whether it was always visible. */
    public record Particle(ParticleOptions options, boolean alwaysVisible, double x, double y, double z,
                           double dx, double dy, double dz) {}

    private static final int KEPT = 4096;
    public final Level source;
    /** Host-readable: the particles added, oldest first (the last few thousand). */
    public final List<Particle> particles = new ArrayList<>();

    public ClientLevel(Level source) {
        super(source.dimension(), true);
        this.source = source;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }
    @Override public RegistryAccess registryAccess() { return source.registryAccess(); }
    @Override public long getGameTime() { return source.getGameTime(); }

    public void addParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        record(new Particle(p, false, x, y, z, dx, dy, dz));
    }

    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        record(new Particle(p, false, x, y, z, dx, dy, dz));
    }

    public void addAlwaysVisibleParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        record(new Particle(p, true, x, y, z, dx, dy, dz));
    }

    private void record(Particle p) {
        particles.add(p);
        if (particles.size() > KEPT) particles.subList(0, particles.size() - KEPT).clear();
    }
}

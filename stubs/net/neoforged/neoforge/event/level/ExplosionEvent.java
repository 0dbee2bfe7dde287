/* Stand-in for NeoForge's ExplosionEvent (net.neoforged.neoforge.event.level): events of an explosion in a level. */
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    /** Fired once the affected blocks and entities are known; listeners may remove blocks from the list. */
    public static class Detonate extends ExplosionEvent {
        public Detonate(Level level, Explosion explosion, List<Entity> entities) {
            super(level, explosion);
        }

        /** The explosion's own list of blocks to destroy. */
        public List<BlockPos> getAffectedBlocks() { return getExplosion().getToBlow(); }
    }
}

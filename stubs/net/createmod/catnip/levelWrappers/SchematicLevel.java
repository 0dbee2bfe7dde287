/* Stand-in for Catnip's SchematicLevel (net.createmod.catnip.levelWrappers): a detached block store over a parent
   level; setting a block only stores it (no updates, no block entities). */
package net.createmod.catnip.levelWrappers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SchematicLevel extends Level {
    public final Level parent;

    /** parent may be null (a scene of its own). */
    public SchematicLevel(Level parent) {
        super(parent != null ? parent.dimension() : Level.OVERWORLD, true);
        this.parent = parent;
    }

    @Override public RegistryAccess registryAccess() { return parent != null ? parent.registryAccess() : super.registryAccess(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) return blocks.remove(pos.asLong()) != null;
        blocks.put(pos.asLong(), state);
        return true;
    }
}

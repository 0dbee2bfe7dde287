/* Stand-in for Minecraft's LevelChunk (net.minecraft.world.level.chunk): a 16-wide column view of a level. */
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final int x, z;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.x = chunkX;
        this.z = chunkZ;
    }

    /** Positions of the level's block entities inside this column, as of now. */
    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> out = new HashSet<>();
        for (BlockEntity be : level.blockEntityList()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == x && p.getZ() >> 4 == z) out.add(p);
        }
        return out;
    }
}

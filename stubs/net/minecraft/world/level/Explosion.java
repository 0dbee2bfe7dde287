/* Stand-in for Minecraft's Explosion (net.minecraft.world.level): the blocks it would destroy (every non-air,
   non-liquid block whose centre is within the radius); no rays, no damage. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, double x, double y, double z, float radius) {
        Vec3 center = new Vec3(x, y, z);
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = c.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(p);
                    if (!s.isAir() && s.getFluidState().isEmpty() && Vec3.atCenterOf(p).distanceTo(center) <= radius) toBlow.add(p);
                }
    }

    /** Mutable: listeners take positions out. */
    public List<BlockPos> getToBlow() { return toBlow; }
}

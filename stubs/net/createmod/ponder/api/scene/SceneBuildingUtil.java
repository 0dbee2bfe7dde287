/* Stand-in for Ponder's SceneBuildingUtil (net.createmod.ponder.api.scene): selections and points of a scene. */
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Hands out shared selection and vector helpers for storyboards: boxes or single positions, and
 * points at block centres and face centres.
 */
public class SceneBuildingUtil {
    private final SelectionUtil select = new SelectionUtil();
    private final VectorUtil vector = new VectorUtil();

    public SelectionUtil select() { return select; }
    public VectorUtil vector() { return vector; }

    public static class SelectionUtil {
        public Selection fromTo(int x0, int y0, int z0, int x1, int y1, int z1) {
            return Selection.fromTo(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1));
        }
        public Selection fromTo(BlockPos a, BlockPos b) { return Selection.fromTo(a, b); }
        public Selection position(int x, int y, int z) { return Selection.of(new BlockPos(x, y, z)); }
        public Selection position(BlockPos pos) { return Selection.of(pos); }
    }

    public static class VectorUtil {
        public Vec3 centerOf(int x, int y, int z) { return centerOf(new BlockPos(x, y, z)); }
        public Vec3 centerOf(BlockPos pos) { return Vec3.atCenterOf(pos); }
        public Vec3 topOf(int x, int y, int z) { return topOf(new BlockPos(x, y, z)); }
        public Vec3 topOf(BlockPos pos) { return blockSurface(pos, Direction.UP); }

        /** The centre of the block's face on that side. */
        public Vec3 blockSurface(BlockPos pos, Direction side) {
            return Vec3.atCenterOf(pos).add(side.getStepX() * 0.5, side.getStepY() * 0.5, side.getStepZ() * 0.5);
        }
    }
}

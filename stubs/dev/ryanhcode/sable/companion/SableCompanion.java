/* Stand-in for Sable's SableCompanion (dev.ryanhcode.sable.companion): which sub-level holds a block or carries an entity. */
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private SableCompanion() {}

    public SubLevelAccess getContaining(BlockEntity be) {
        return be.getLevel() == null ? null : getContaining(be.getLevel(), be.getBlockPos());
    }

    /** The sub-level whose plot holds the position. */
    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        return level instanceof ServerLevel sl ? SubLevelContainer.getContainer(sl).at(pos) : null;
    }

    public boolean isInPlotGrid(Level level, BlockPos pos) {
        return ServerSubLevelContainer.slotAt(pos) >= 0;
    }

    /** The sub-level the entity stands on or in: its world box (grown by half a block) holds the entity's feet. */
    public SubLevelAccess getTrackingSubLevel(Entity e) {
        if (!(e.level() instanceof ServerLevel level)) return null;
        for (ServerSubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            AABB box = s.boundingBox().toMojang().inflate(0.5);
            if (box.contains(e.getX(), e.getY(), e.getZ())) return s;
        }
        return null;
    }

    /** Seated: a passenger (of a seat or other entity) on a sub-level. */
    public SubLevelAccess getVehicleSubLevel(Entity e) {
        return e.isPassenger() ? getTrackingSubLevel(e) : null;
    }

    public SubLevelAccess getTrackingOrVehicleSubLevel(Entity e) {
        SubLevelAccess seat = getVehicleSubLevel(e);
        return seat != null ? seat : getTrackingSubLevel(e);
    }
}

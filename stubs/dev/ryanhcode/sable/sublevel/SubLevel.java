/* Stand-in for Sable's SubLevel (dev.ryanhcode.sable.sublevel): a body of blocks with a pose. */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

public abstract class SubLevel implements SubLevelAccess {
    private final UUID id;
    protected final Pose3d pose;
    private boolean removed;

    protected SubLevel(UUID id, Pose3d pose) {
        this.id = id;
        this.pose = pose;
    }

    @Override
    public UUID getUniqueId() { return id; }

    public boolean isRemoved() { return removed; }

    /** Host: set by the container when the sub-level leaves it. */
    public void markRemoved() { removed = true; }

    /** The live pose (plot to world); callers copy it before changing. */
    public Pose3d logicalPose() { return pose; }

    /** World bounds. */
    public abstract BoundingBox3dc boundingBox();
}

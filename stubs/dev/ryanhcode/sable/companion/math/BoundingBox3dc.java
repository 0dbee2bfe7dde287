/* Stand-in for Sable's BoundingBox3dc (dev.ryanhcode.sable.companion.math): read-only double box. */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

public interface BoundingBox3dc {
    double minX();
    double minY();
    double minZ();
    double maxX();
    double maxY();
    double maxZ();

    default AABB toMojang() {
        return new AABB(minX(), minY(), minZ(), maxX(), maxY(), maxZ());
    }

    default boolean intersects(BoundingBox3dc o) {
        return minX() < o.maxX() && maxX() > o.minX() && minY() < o.maxY() && maxY() > o.minY()
                && minZ() < o.maxZ() && maxZ() > o.minZ();
    }
}

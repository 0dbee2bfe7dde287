/* Stand-in for Sable's BoundingBox3i (dev.ryanhcode.sable.companion.math): an inclusive block box. */
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {}

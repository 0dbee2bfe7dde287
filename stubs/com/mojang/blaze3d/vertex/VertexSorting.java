/* Stand-in for Mojang's VertexSorting (com.mojang.blaze3d.vertex): how translucent quads are ordered (depth key). */
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = v -> -v.z();

    float depth(Vector3f v);
}

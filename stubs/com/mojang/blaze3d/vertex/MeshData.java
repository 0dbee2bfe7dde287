/* Stand-in for Mojang's MeshData (com.mojang.blaze3d.vertex): a built mesh (mode, format, vertex count). */
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {}

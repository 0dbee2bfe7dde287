/* Stand-in for Mojang's BufferUploader (com.mojang.blaze3d.vertex): "draws" a mesh by counting it. */
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** Host-readable: meshes drawn so far. */
    public static int drawn;

    public static void drawWithShader(MeshData mesh) { drawn++; }
}

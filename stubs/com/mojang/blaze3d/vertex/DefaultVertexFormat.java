/* Stand-in for Mojang's DefaultVertexFormat (com.mojang.blaze3d.vertex): the usual vertex layouts. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
}

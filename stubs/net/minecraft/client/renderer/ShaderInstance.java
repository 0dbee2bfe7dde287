/* Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): a shader program by name. */
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {}

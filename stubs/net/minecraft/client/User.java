/* Stand-in for Minecraft's User (net.minecraft.client): the signed-in account. */
package net.minecraft.client;

public record User(String name) {
    public String getName() { return name; }
}

/* Stand-in for Minecraft's Container (net.minecraft.world): something that holds item stacks. */
package net.minecraft.world;

public interface Container {
    void clearContent();

    default void setChanged() {}
}

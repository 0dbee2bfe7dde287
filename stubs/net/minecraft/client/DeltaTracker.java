/* Stand-in for Minecraft's DeltaTracker (net.minecraft.client): the partial tick of a frame. */
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = paused -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

/* Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): a sound to play. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
    float getVolume();
    float getPitch();
}

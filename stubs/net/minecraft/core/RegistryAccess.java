/* Stand-in for Minecraft's RegistryAccess (net.minecraft.core): the lookup a level hands out; no state here. */
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}

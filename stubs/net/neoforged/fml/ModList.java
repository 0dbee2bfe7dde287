/* Stand-in for FML's ModList (net.neoforged.fml): the mods present here (those with stand-ins, and the mod). */
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "neoforge", "create", "ponder",
            "sable", "loconautics", "assemblage_progressif", "create_garage"));
    private final Set<String> ids;

    private ModList(Set<String> ids) { this.ids = ids; }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }
}

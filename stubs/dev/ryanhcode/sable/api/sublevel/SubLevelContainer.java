/* Stand-in for Sable's SubLevelContainer (dev.ryanhcode.sable.api.sublevel): one container of sub-levels per level. */
package dev.ryanhcode.sable.api.sublevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public abstract class SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    /** The level's container, made on first ask (its saved sub-levels come back then). */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        ServerSubLevelContainer c = CONTAINERS.get(level);
        if (c == null) {
            c = new ServerSubLevelContainer(level);
            CONTAINERS.put(level, c);
            c.loadSaved();
        }
        return c;
    }
}

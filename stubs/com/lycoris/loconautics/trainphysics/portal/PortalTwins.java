/* Stand-in for Loconautics' PortalTwins (com.lycoris.loconautics.trainphysics.portal): sub-levels that mirror a car
   through a portal; none unless added. */
package com.lycoris.loconautics.trainphysics.portal;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PortalTwins {
    private PortalTwins() { }

    private static final Set<UUID> TWINS = ConcurrentHashMap.newKeySet();

    public static boolean isTwin(UUID subLevel) { return TWINS.contains(subLevel); }

    /** Host: marks a sub-level as a portal twin, or no longer one. */
    public static void add(UUID subLevel) { TWINS.add(subLevel); }

    public static void remove(UUID subLevel) { TWINS.remove(subLevel); }
}

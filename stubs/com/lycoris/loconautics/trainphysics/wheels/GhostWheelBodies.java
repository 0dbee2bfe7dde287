/* Stand-in for Loconautics' GhostWheelBodies (com.lycoris.loconautics.trainphysics.wheels): helper wheel sub-levels per train;
   none unless added. */
package com.lycoris.loconautics.trainphysics.wheels;

import com.lycoris.loconautics.trainphysics.SableTrain;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GhostWheelBodies {
    private GhostWheelBodies() { }

    private static final Map<UUID, Set<UUID>> BY_TRAIN = new ConcurrentHashMap<>();

    public static boolean isWheelBody(UUID subLevel) {
        for (Set<UUID> bodies : BY_TRAIN.values()) if (bodies.contains(subLevel)) return true;
        return false;
    }

    /** Host: a wheel body now rolls under this train. */
    public static void add(SableTrain train, UUID body) {
        BY_TRAIN.computeIfAbsent(train.id(), k -> ConcurrentHashMap.newKeySet()).add(body);
    }

    public static void releaseAll(SableTrain train) { BY_TRAIN.remove(train.id()); }
}

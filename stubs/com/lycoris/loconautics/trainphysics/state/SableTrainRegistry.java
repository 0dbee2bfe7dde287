/* Stand-in for Loconautics' SableTrainRegistry (com.lycoris.loconautics.trainphysics.state): the live trains, by train id. */
package com.lycoris.loconautics.trainphysics.state;

import com.lycoris.loconautics.trainphysics.SableTrain;
import com.lycoris.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SableTrainRegistry {
    private SableTrainRegistry() { }

    private static final Map<UUID, SableTrain> TRAINS = new LinkedHashMap<>();

    /** Registers the train (replacing any train with its id or on its sub-level) and watches its level. */
    public static void register(SableTrain train) {
        TRAINS.values().removeIf(t -> t.car().subLevelId().equals(train.car().subLevelId()));
        TRAINS.put(train.id(), train);
        SubLevelSplitWatcher.ensureObserver(train.level());
    }

    public static SableTrain remove(UUID trainId) { return TRAINS.remove(trainId); }

    /** The train whose car is this sub-level, or null. */
    public static SableTrain bySubLevel(UUID subLevel) {
        for (SableTrain t : TRAINS.values()) if (t.car().subLevelId().equals(subLevel)) return t;
        return null;
    }

    public static List<SableTrain> all() { return new ArrayList<>(TRAINS.values()); }

    /** Host: forgets every train (a new server in the same JVM). */
    public static void clear() { TRAINS.clear(); }
}

/* Stand-in for Loconautics' HoseStrandManager (com.lycoris.loconautics.content.hose): the hoses of a level; none unless added. */
package com.lycoris.loconautics.content.hose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public class HoseStrandManager {
    private static final Map<Level, HoseStrandManager> BY_LEVEL = new WeakHashMap<>();
    private final List<HoseStrand> strands = new ArrayList<>();

    public static HoseStrandManager get(Level level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new HoseStrandManager());
    }

    public List<HoseStrand> all() { return Collections.unmodifiableList(strands); }

    /** Host: strings a strand in this level. */
    public void add(HoseStrand strand) { strands.add(strand); }

    public void remove(HoseStrand strand) { strands.remove(strand); }
}

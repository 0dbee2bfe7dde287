/* Stand-in for Loconautics' SteelCableStrandManager (com.lycoris.loconautics.content.steelcable): the steel cables of a level; none unless added. */
package com.lycoris.loconautics.content.steelcable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public class SteelCableStrandManager {
    private static final Map<Level, SteelCableStrandManager> BY_LEVEL = new WeakHashMap<>();
    private final List<SteelCableStrand> strands = new ArrayList<>();

    public static SteelCableStrandManager get(Level level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new SteelCableStrandManager());
    }

    public List<SteelCableStrand> all() { return Collections.unmodifiableList(strands); }

    /** Host: strings a strand in this level. */
    public void add(SteelCableStrand strand) { strands.add(strand); }

    public void remove(SteelCableStrand strand) { strands.remove(strand); }
}

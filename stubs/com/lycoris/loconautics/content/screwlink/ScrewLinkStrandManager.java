/* Stand-in for Loconautics' ScrewLinkStrandManager (com.lycoris.loconautics.content.screwlink): the screw links of a level; none unless added. */
package com.lycoris.loconautics.content.screwlink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public class ScrewLinkStrandManager {
    private static final Map<Level, ScrewLinkStrandManager> BY_LEVEL = new WeakHashMap<>();
    private final List<ScrewLinkStrand> strands = new ArrayList<>();

    public static ScrewLinkStrandManager get(Level level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new ScrewLinkStrandManager());
    }

    public List<ScrewLinkStrand> all() { return Collections.unmodifiableList(strands); }

    /** Host: strings a strand in this level. */
    public void add(ScrewLinkStrand strand) { strands.add(strand); }

    public void remove(ScrewLinkStrand strand) { strands.remove(strand); }
}

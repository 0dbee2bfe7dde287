/* Stand-in for Create's DimensionPalette (com.simibubi.create.content.trains.graph): dimensions written as small indices. */
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Create's palette also writes and reads its dimension list, which this one does not.
 */
public class DimensionPalette {
    private final List<ResourceKey<Level>> dimensions = new ArrayList<>();

    public int encode(ResourceKey<Level> dimension) {
        int i = dimensions.indexOf(dimension);
        if (i < 0) { dimensions.add(dimension); i = dimensions.size() - 1; }
        return i;
    }

    public ResourceKey<Level> decode(int index) {
        return index >= 0 && index < dimensions.size() ? dimensions.get(index) : null;
    }
}

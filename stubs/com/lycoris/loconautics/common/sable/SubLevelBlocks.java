/* Stand-in for Loconautics' SubLevelBlocks (com.lycoris.loconautics.common.sable): block entities found in a sub-level's plot. */
package com.lycoris.loconautics.common.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SubLevelBlocks {
    private SubLevelBlocks() { }

    /** The loaded, not removed server sub-level with this id in the level, or null. */
    public static ServerSubLevel live(ServerLevel level, UUID id) {
        ServerSubLevelContainer c = id == null ? null : SubLevelContainer.getContainer(level);
        return c != null && c.getSubLevel(id) instanceof ServerSubLevel s && !s.isRemoved() ? s : null;
    }

    /** The block entities of that class in the sub-level's loaded plot chunks. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> findAll(ServerSubLevel sub, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (PlotChunkHolder holder : (Collection<PlotChunkHolder>) (Collection) sub.getPlot().getLoadedChunks())
            for (BlockPos pos : new ArrayList<>(holder.getChunk().getBlockEntitiesPos()))
                if (type.isInstance(sub.getLevel().getBlockEntity(pos))) out.add(type.cast(sub.getLevel().getBlockEntity(pos)));
        return out;
    }
}

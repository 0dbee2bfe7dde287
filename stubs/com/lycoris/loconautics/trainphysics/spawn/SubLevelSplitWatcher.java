/* Stand-in for Loconautics' SubLevelSplitWatcher (com.lycoris.loconautics.trainphysics.spawn): one observer per level that
   follows car sub-levels leaving for good (marked removed, their train dropped). */
package com.lycoris.loconautics.trainphysics.spawn;

import com.lycoris.loconautics.common.strand.RemovedSubLevels;
import com.lycoris.loconautics.trainphysics.SableTrain;
import com.lycoris.loconautics.trainphysics.state.SableTrainRegistry;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;

public final class SubLevelSplitWatcher {
    private SubLevelSplitWatcher() { }

    private static final Set<ServerLevel> WATCHED = Collections.newSetFromMap(new WeakHashMap<>());

    public static void ensureObserver(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !WATCHED.add(level)) return;
        container.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelRemoved(SubLevel sub, SubLevelRemovalReason reason) {
                if (reason != SubLevelRemovalReason.REMOVED) return;
                RemovedSubLevels.mark(sub.getUniqueId());
                SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
                if (train != null) SableTrainRegistry.remove(train.id());
            }
        });
    }
}

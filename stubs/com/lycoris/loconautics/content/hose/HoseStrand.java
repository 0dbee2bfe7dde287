/* Stand-in for Loconautics' HoseStrand (com.lycoris.loconautics.content.hose): a hose from a winch block to a nozzle, which may sit on a sub-level. */
package com.lycoris.loconautics.content.hose;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class HoseStrand {
    public final UUID nozzleSubLevelId;
    public final BlockPos winchPos;

    public HoseStrand(UUID nozzleSubLevelId, BlockPos winchPos) {
        this.nozzleSubLevelId = nozzleSubLevelId;
        this.winchPos = winchPos;
    }
}

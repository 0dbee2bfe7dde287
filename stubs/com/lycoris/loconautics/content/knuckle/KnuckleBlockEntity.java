/* Stand-in for Loconautics' KnuckleBlockEntity (com.lycoris.loconautics.content.knuckle): a coupler joining its car to a
   partner car's sub-level; the coupling is saved with the block. */
package com.lycoris.loconautics.content.knuckle;

import com.lycoris.loconautics.LoconauticsBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KnuckleBlockEntity extends BlockEntity {
    private UUID partner;

    public KnuckleBlockEntity(BlockPos pos, BlockState state) {
        super(LoconauticsBlocks.KNUCKLE_BE, pos, state);
    }

    public boolean isConnected() { return partner != null; }

    public UUID getPartnerSubLevelId() { return partner; }

    /** Host: couples this knuckle to the partner car's sub-level. */
    public void couple(UUID partnerSubLevel) {
        partner = partnerSubLevel;
        setChanged();
    }

    public void releaseCoupling() {
        partner = null;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (partner != null) tag.putUUID("Partner", partner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        partner = tag.hasUUID("Partner") ? tag.getUUID("Partner") : null;
    }
}

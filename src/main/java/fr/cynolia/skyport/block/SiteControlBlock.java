/*
 * Ties a site record in the saved SkyportData to the life of this block, on the server only.
 * Placing it creates a SiteInfo keyed by the block position. setPlacedBy then fills in the owner
 * and name on that same entry, and breaking the block deletes it. The game calls onPlace before
 * setPlacedBy, so setPlacedBy finds the entry by position and does nothing when onPlace declined
 * to create one. Every change calls setDirty so the data gets saved, and a right-click hands off
 * to Net.openSite.
 */
package fr.cynolia.skyport.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Site control block: placing it opens a site at this position, breaking it closes the site.
 * Right-click to open the site configuration screen.
 */
public class SiteControlBlock extends Block implements IWrenchable {

    public SiteControlBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!(level instanceof ServerLevel sl)) return;
        // A state change that keeps the same block, or replacing it with itself, keeps the
        // existing site and does not create a new one.
        if (state.is(oldState.getBlock())) return; // same block replaced: not a new site
        if (SableBridge.inPlot(sl, pos)) return;   // built on a ship/plot: never a player site
        SkyportData data = SkyportData.get(sl);
        // An entry already at this position is left untouched rather than overwritten.
        if (data.sites.containsKey(pos)) return;
        SiteInfo site = new SiteInfo();
        site.pos = pos.immutable();
        site.range = SkyConfig.DEFAULT_RANGE.get();
        // The armistice radius is capped at 128 and never exceeds the range: a range of 200 gives
        // 128, and a range of 64 gives 64.
        site.armisticeRadius = Math.min(128, site.range);
        data.sites.put(site.pos, site);
        // This runs after the put, so the new site is already in data.sites when
        // absorbVirtualSites sees it.
        data.absorbVirtualSites(site);
        data.setDirty();
    }

    /** Records who placed it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel sl)) return;
        SiteInfo site = SkyportData.get(sl).sites.get(pos);
        // There is no entry when onPlace skipped creation, for example for a block placed on a
        // plot, so that block gets no owner or name.
        if (site == null) return;
        if (placer instanceof Player p) site.owner = p.getUUID();
        // A named item names the site.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            site.name = stack.getHoverName().getString();
        }
        SkyportData.get(sl).setDirty();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The site is dropped only when the block turns into a different block; a state-only
        // change keeps it.
        if (level instanceof ServerLevel sl && !state.is(newState.getBlock())) {
            SkyportData data = SkyportData.get(sl);
            // remove returns null when no site was recorded here, and in that case nothing else is
            // touched.
            if (data.sites.remove(pos) != null) {
                data.ensureSites(null);
                data.setDirty();
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            Net.openSite(sp, sl, pos);
        }
        // Returns SUCCESS on the client and CONSUME on the server, so the click counts as handled
        // on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

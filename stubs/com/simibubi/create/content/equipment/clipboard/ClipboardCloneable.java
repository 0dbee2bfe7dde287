/* Stand-in for Create's ClipboardCloneable (com.simibubi.create.content.equipment.clipboard): block entities whose settings
   a clipboard copies and pastes, each under its own key. copy/paste are the host's clipboard clicks. */
package com.simibubi.create.content.equipment.clipboard;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface ClipboardCloneable {
    String getClipboardKey();

    boolean writeToClipboard(HolderLookup.Provider registries, CompoundTag tag, Direction side);

    boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player, Direction side, boolean simulate);

    /** Host: copies the block entity's settings into the clipboard's data under its key; false if it wrote nothing. */
    static boolean copy(HolderLookup.Provider registries, BlockEntity be, Direction side, CompoundTag clipboard) {
        if (!(be instanceof ClipboardCloneable cc)) return false;
        CompoundTag tag = new CompoundTag();
        if (!cc.writeToClipboard(registries, tag, side)) return false;
        clipboard.put(cc.getClipboardKey(), tag);
        return true;
    }

    /** Host: pastes the clipboard's data kept under the block entity's key: a simulated read first, then the real one. */
    static boolean paste(HolderLookup.Provider registries, CompoundTag clipboard, BlockEntity be, Player player, Direction side) {
        if (!(be instanceof ClipboardCloneable cc) || !clipboard.contains(cc.getClipboardKey())) return false;
        CompoundTag tag = clipboard.getCompound(cc.getClipboardKey());
        return cc.readFromClipboard(registries, tag, player, side, true) && cc.readFromClipboard(registries, tag, player, side, false);
    }
}

/* Stand-in for Minecraft's ContainerEntity (net.minecraft.world.entity.vehicle): an entity carrying items. */
package net.minecraft.world.entity.vehicle;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface ContainerEntity extends Container {
    List<ItemStack> getItemStacks();

    default void clearItemStacks() { getItemStacks().replaceAll(s -> ItemStack.EMPTY); }

    @Override
    default void clearContent() { clearItemStacks(); }
}

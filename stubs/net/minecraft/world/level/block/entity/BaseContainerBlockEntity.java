/* Stand-in for Minecraft's BaseContainerBlockEntity (net.minecraft.world.level.block.entity): a block entity
   holding item slots. */
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract List<ItemStack> getItems();

    public void clearContent() {
        getItems().replaceAll(s -> ItemStack.EMPTY);
        setChanged();
    }
}

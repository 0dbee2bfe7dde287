/* Stand-in for Minecraft's Inventory (net.minecraft.world.entity.player): 36 main slots and the off hand. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    public int getContainerSize() { return items.size() + offhand.size(); }

    public ItemStack getItem(int i) { return i < items.size() ? items.get(i) : offhand.get(i - items.size()); }

    /** Merges into matching stacks, then fills empty slots; what is left stays in the stack. */
    public boolean add(ItemStack stack) {
        for (ItemStack s : items) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                ItemStack put = stack.copy();
                put.setCount(n);
                items.set(i, put);
                stack.shrink(n);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Gives the stack back; what does not fit would be dropped at the player's feet (lost here). */
    public void placeItemBackInInventory(ItemStack stack) { add(stack); }

    @Override
    public void setChanged() {}

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        Collections.fill(offhand, ItemStack.EMPTY);
    }
}

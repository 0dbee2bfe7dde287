/* Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): an open menu and its slots. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    protected Slot addSlot(Slot s) {
        slots.add(s);
        return s;
    }

    /** Called when the player closes this menu. */
    public void removed(Player player) {}
}

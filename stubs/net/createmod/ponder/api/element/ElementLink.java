/* Stand-in for Ponder's ElementLink (net.createmod.ponder.api.element): a handle on an independent section of a
   scene, with its state (shown, offset, rotation, centre of rotation). */
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.minecraft.world.phys.Vec3;

public class ElementLink {
    public final int id;
    public final Selection selection;
    public boolean visible = true;
    public Vec3 offset = Vec3.ZERO, rotation = Vec3.ZERO, centerOfRotation;

    public ElementLink(int id, Selection selection) {
        this.id = id;
        this.selection = selection;
    }

    @Override public String toString() { return "section#" + id; }
}

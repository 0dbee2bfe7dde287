/* Stand-in for Minecraft's Mirror (net.minecraft.world.level.block): LEFT_RIGHT flips along Z, FRONT_BACK along X. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation getRotation(Direction d) {
        boolean flips = this == LEFT_RIGHT ? d == Direction.NORTH || d == Direction.SOUTH
                : this == FRONT_BACK && (d == Direction.EAST || d == Direction.WEST);
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}

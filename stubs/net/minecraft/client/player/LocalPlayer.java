/* Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's player, mirroring the server
   player it was attached to (position, view, sneaking, held items); messages go to that player's records. */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
    }

    /**
     * Each getter reads the server player at call time, with none of the separate synced state
     * that Minecraft's LocalPlayer keeps.
     */
    @Override public double getX() { return serverPlayer.getX(); }
    @Override public double getY() { return serverPlayer.getY(); }
    @Override public double getZ() { return serverPlayer.getZ(); }
    @Override public Vec3 position() { return serverPlayer.position(); }
    @Override public BlockPos blockPosition() { return serverPlayer.blockPosition(); }
    @Override public Vec3 getEyePosition() { return serverPlayer.getEyePosition(); }
    @Override public Vec3 getLookAngle() { return serverPlayer.getLookAngle(); }
    @Override public float getYRot() { return serverPlayer.getYRot(); }
    @Override public float getXRot() { return serverPlayer.getXRot(); }
    @Override public Direction getDirection() { return serverPlayer.getDirection(); }
    @Override public boolean isShiftKeyDown() { return serverPlayer.isShiftKeyDown(); }
    @Override public ItemStack getItemInHand(InteractionHand hand) { return serverPlayer.getItemInHand(hand); }
    @Override public int getPermissionLevel() { return serverPlayer.getPermissionLevel(); }
    /**
     * The message goes to the server player's records rather than to the chat or action bar on
     * screen.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) { serverPlayer.displayClientMessage(message, actionBar); }
}

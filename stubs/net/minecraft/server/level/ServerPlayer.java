/* Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): a joined player without a connection; records what it is sent. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    /** Chat lines sent to this player (system messages and non-action-bar client messages). */
    public final List<Component> chat = new ArrayList<>();
    /** Action-bar messages sent to this player. */
    public final List<Component> actionBar = new ArrayList<>();
    /** Payloads sent to this player, as decoded (filled by PacketDistributor). */
    public final List<CustomPacketPayload> payloads = new ArrayList<>();
    /** Set by the client stand-in when a client mirrors this player. */
    public boolean clientAttached;
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public int getPermissionLevel() { return permissionLevel; }

    /** Host member: the operator level (0 player, 2 game master, 4 owner). */
    public void setPermissionLevel(int level) { permissionLevel = level; }

    public void sendSystemMessage(Component message) { chat.add(message); }

    @Override
    public void displayClientMessage(Component message, boolean toActionBar) {
        (toActionBar ? actionBar : chat).add(message);
    }

    public boolean hasDisconnected() { return disconnected; }

    /** Host member: marks the player gone (PlayerList.remove calls it). */
    public void disconnect() { disconnected = true; }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.of(this);
    }
}

/* Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who runs a command (a player
   or the console), with a permission level; records what it is told and forwards it to the player. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.ChatFormatting;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permission;
    /** Host member: every message sent to this source, in order (failures in red). */
    public final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer playerOrNull, int permission) {
        this.server = server;
        this.level = level;
        this.player = playerOrNull;
        this.permission = permission;
    }

    /** Host member: the console of a server (overworld, permission 4). */
    public static CommandSourceStack console(MinecraftServer server) { return new CommandSourceStack(server, server.overworld(), null, 4); }
    /** Host member: a player's source, with the player's permission level. */
    public static CommandSourceStack of(ServerPlayer p) { return new CommandSourceStack(p.server, p.serverLevel(), p, p.getPermissionLevel()); }

    public boolean hasPermission(int level) { return permission >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public ServerPlayer getPlayer() { return player; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
    public void sendSystemMessage(Component message) {
        messages.add(message);
        if (player != null) player.sendSystemMessage(message);
    }
}

/* Stand-in for Minecraft's PlayerList (net.minecraft.server.players): the players online on a server. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Host member: a player logs in (offline-mode UUID from the name) at the level's spawn 0.5, 64, 0.5. */
    public ServerPlayer join(ServerLevel level, String name, int permission) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer p = new ServerPlayer(server, level, profile);
        p.setPermissionLevel(permission);
        p.setPos(0.5, 64, 0.5);
        players.add(p);
        level.addFreshEntity(p);
        server.getProfileCache().add(profile);
        return p;
    }

    /** Host member: the player logs out and leaves its level. */
    public void remove(ServerPlayer p) {
        players.remove(p);
        p.serverLevel().players().remove(p);
        p.disconnect();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
}

/* Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): who a payload came from or went to. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player for payloads to the server, the client's own player for payloads to the client. */
    Player player();
}

/* Stand-in for NeoForge's PacketDistributor (net.neoforged.neoforge.network): sends a payload through its registered
   codec (encode, decode) and runs the receiving side's handler on the calling thread. */
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Recorded in player.payloads; handled by the client when one mirrors that player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Entry<CustomPacketPayload> e = entry(payload, false);
        CustomPacketPayload copy = roundTrip(e, payload);
        player.payloads.add(copy);
        if (player.clientAttached) e.handler().handle(copy, Client::player);
    }

    /** From the client: handled on the server with the client's server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Entry<CustomPacketPayload> e = entry(payload, true);
        CustomPacketPayload copy = roundTrip(e, payload);
        ServerPlayer sp = Client.serverPlayer();
        e.handler().handle(copy, () -> sp);
    }

    @SuppressWarnings("unchecked")
    private static PayloadRegistrar.Entry<CustomPacketPayload> entry(CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Entry<?> e = PayloadRegistrar.entry(payload.type());
        if (e == null || e.toServer() != toServer)
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + "bound payload registered for " + payload.type().id());
        return (PayloadRegistrar.Entry<CustomPacketPayload>) e;
    }

    private static CustomPacketPayload roundTrip(PayloadRegistrar.Entry<CustomPacketPayload> e, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        e.codec().encode(buf, payload);
        CustomPacketPayload copy = e.codec().decode(buf);
        if (buf.readableBytes() > 0)
            throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + payload.type().id());
        return copy;
    }

    /** Client-side lookups, in their own class so a dedicated server never loads client classes. */
    private static final class Client {
        static Player player() { return Minecraft.getInstance().player; }

        static ServerPlayer serverPlayer() { return Minecraft.getInstance().player.serverPlayer; }
    }
}

/* Stand-in for NeoForge's PayloadRegistrar (net.neoforged.neoforge.network.registration): keeps, per payload type,
   its codec, direction and handler (read by PacketDistributor). */
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Only playToServer and playToClient exist in this stub. NeoForge's registrar also offers
 * playBidirectional, the configuration-phase registrations, optional and executesOn.
 */
public class PayloadRegistrar {
    /** A registered payload type: toServer is its direction. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toServer, IPayloadHandler<T> handler, String version) {}

    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> PAYLOADS = new LinkedHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Entry<>(type, codec, true, handler, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Entry<>(type, codec, false, handler, version));
    }

    private PayloadRegistrar add(Entry<?> e) {
        if (PAYLOADS.putIfAbsent(e.type(), e) != null) throw new IllegalStateException("Payload " + e.type().id() + " registered twice");
        return this;
    }

    /** Host: the registered payloads in registration order. */
    public static Collection<Entry<?>> payloads() { return Collections.unmodifiableCollection(PAYLOADS.values()); }

    /** Host: the entry of a type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Entry<T> entry(CustomPacketPayload.Type<T> type) { return (Entry<T>) PAYLOADS.get(type); }
}

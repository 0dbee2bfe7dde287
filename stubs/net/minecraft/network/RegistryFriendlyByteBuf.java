/* Stand-in for Minecraft's RegistryFriendlyByteBuf (net.minecraft.network): a FriendlyByteBuf that
   also carries registry access (none needed here). */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess access;

    public RegistryFriendlyByteBuf(ByteBuf source) { this(source, RegistryAccess.EMPTY); }
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess access) { super(source); this.access = access; }

    public RegistryAccess registryAccess() { return access; }
}

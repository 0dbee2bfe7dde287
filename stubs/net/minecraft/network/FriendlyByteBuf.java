/* Stand-in for Minecraft's FriendlyByteBuf (net.minecraft.network): game types over a netty ByteBuf;
   every write has its read. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Minecraft's FriendlyByteBuf extends netty's ByteBuf itself; this one wraps a ByteBuf and offers
 * only the methods below.
 */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    protected final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { source.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        source.writeByte(v);
        return this;
    }
    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }
    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { source.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        source.writeByte((int) v);
        return this;
    }
    public long readVarLong() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = source.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Only the character count is checked; Minecraft also rejects a string whose UTF-8 form
        // exceeds three bytes per allowed character, and reports both through netty's
        // EncoderException rather than IllegalArgumentException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        source.writeBytes(b);
        return this;
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) {
        int n = readVarInt();
        // Bad lengths raise IllegalStateException here, where Minecraft throws netty's
        // DecoderException.
        if (n < 0 || n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is invalid: " + n);
        byte[] b = new byte[n];
        source.readBytes(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos p) { source.writeLong(p.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }
    public FriendlyByteBuf writeVector3f(Vector3f v) { source.writeFloat(v.x); source.writeFloat(v.y); source.writeFloat(v.z); return this; }
    public Vector3f readVector3f() { return new Vector3f(source.readFloat(), source.readFloat(), source.readFloat()); }
    public FriendlyByteBuf writeQuaternion(Quaternionf q) {
        source.writeFloat(q.x); source.writeFloat(q.y); source.writeFloat(q.z); source.writeFloat(q.w);
        return this;
    }
    public Quaternionf readQuaternion() { return new Quaternionf(source.readFloat(), source.readFloat(), source.readFloat(), source.readFloat()); }

    /** A nameless tag (id then payload); null is written as the end id. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            if (tag == null) out.writeByte(Tag.TAG_END);
            else { out.writeByte(tag.getId()); tag.write(out); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
    public CompoundTag readNbt() {
        // No size quota applies to the tag read here; Minecraft reads it under an NbtAccounter
        // limit.
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            byte id = in.readByte();
            if (id == Tag.TAG_END) return null;
            if (Tag.read(id, in, 0) instanceof CompoundTag c) return c;
            throw new IllegalStateException("Not a compound tag");
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
}

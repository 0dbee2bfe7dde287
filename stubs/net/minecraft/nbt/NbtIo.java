/* Stand-in for Minecraft's NbtIo (net.minecraft.nbt): a root compound as gzip'd binary NBT
   (type id, empty name, payload). */
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) { writeCompressed(tag, out); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) { write(tag, d); }
    }
    public static CompoundTag readCompressed(Path file, NbtAccounter quota) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, quota); }
    }
    /**
     * The quota is ignored, so no size or depth limit applies; the game's NbtIo enforces the
     * accounter and fails when a read goes past it.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter quota) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }
    public static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) Tag.read(id, in, 0);
    }
}

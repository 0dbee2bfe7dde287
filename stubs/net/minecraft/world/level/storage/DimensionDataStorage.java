/* Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage): saved data of a level,
   read from and written to <levelDir>/data/<name>.dat as {data: {...}}. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) { this.dir = dir; }

    private Path file(String name) { return dir.resolve(name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data != null) return data;
        Path f = file(name);
        try {
            data = Files.exists(f)
                    ? factory.deserializer().apply(NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap()).getCompound("data"), RegistryAccess.EMPTY)
                    : factory.constructor().get();
        } catch (IOException e) {
            // A read failure throws here; Minecraft logs it and makes fresh data.
            throw new UncheckedIOException("reading " + f, e);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // Writes no DataVersion, and reads apply no data fixing; Minecraft records DataVersion
            // and upgrades older data.
            root.put("data", data.save(new CompoundTag(), RegistryAccess.EMPTY));
            try {
                Files.createDirectories(file(name).getParent());
                NbtIo.writeCompressed(root, file(name));
            } catch (IOException e) {
                throw new UncheckedIOException("writing " + file(name), e);
            }
            data.setDirty(false);
        });
    }
}

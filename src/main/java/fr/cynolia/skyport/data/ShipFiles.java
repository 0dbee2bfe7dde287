/*
 * Keeps each vehicle's full part list in its own compressed NBT file, named after the ship id,
 * under data/create_garage/ships in the world folder. write serializes the parts into a "parts"
 * list, writes a temporary sibling and moves it over the target. read reverses that and returns
 * null when the file is absent or unreadable, and delete removes it, only logging failures. light
 * builds copies of the parts that keep just the id and plot coordinates.
 */
package fr.cynolia.skyport.data;

import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.sable.ShipVault;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** The full parts of stored vehicles, one compressed file each (heavy) — outside the shared dat. */
public final class ShipFiles {
    private ShipFiles() {}

    static Path dir(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("create_garage").resolve("ships");
    }

    static Path file(ServerLevel level, UUID ship) {
        return dir(level).resolve(ship + ".dat");
    }

    public static void write(ServerLevel level, UUID ship, List<ShipVault.Part> parts) throws IOException {
        Path file = file(level, ship);
        Files.createDirectories(file.getParent());
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ShipVault.Part part : parts) list.add(part.save());
        tag.put("parts", list);
        // Writing to the .tmp sibling and then moving it with ATOMIC_MOVE means a failed write
        // leaves any previous file whole; the move throws instead if the file system cannot move
        // atomically.
        Path tmp = file.resolveSibling(ship + ".tmp");
        NbtIo.writeCompressed(tag, tmp);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static List<ShipVault.Part> read(ServerLevel level, UUID ship) {
        Path file = file(level, ship);
        // Null rather than an empty list lets callers tell a missing file from a vehicle with no
        // parts.
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            List<ShipVault.Part> parts = new ArrayList<>();
            // 10 is the NBT compound type id; a list stored with another element type comes back
            // empty.
            for (Tag entry : tag.getList("parts", 10)) parts.add(ShipVault.Part.load((CompoundTag) entry));
            return parts;
        } catch (IOException e) {
            Skyport.LOG.error("Cannot read stored vehicle {}", file, e);
            return null;
        }
    }

    public static void delete(ServerLevel level, UUID ship) {
        try {
            Files.deleteIfExists(file(level, ship));
        } catch (IOException e) {
            Skyport.LOG.warn("Cannot delete {}", file(level, ship), e);
        }
    }

    /** The parts minus their block data: only id and plot are kept. */
    public static List<ShipVault.Part> light(List<ShipVault.Part> full) {
        List<ShipVault.Part> out = new ArrayList<>();
        for (ShipVault.Part part : full) out.add(new ShipVault.Part(part.id(), null, null, part.plotX(), part.plotZ()));
        return out;
    }
}

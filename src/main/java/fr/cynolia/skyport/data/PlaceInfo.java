/*
 * Holds one parking place: its anchor position and name, accepted type, inclusive zone corners,
 * owner and reservation, door, signal, lift and hatch positions, water level and exit-side
 * statistics. Geometry helpers derive size, bounding box, fit tests and the exit quadrant from the
 * zone, and most of them assume hasZone is true. save and load round-trip everything through NBT.
 * Absent optional positions read back as null, and the exit data is packed into one six-int array.
 */
package fr.cynolia.skyport.data;

import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.core.SizeClass;
import fr.cynolia.skyport.sable.Loco;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Uma vaga. */
public final class PlaceInfo {
    public BlockPos pos;
    public String name = "";
    /** Que veículos a vaga aceita. */
    public PlaceType type = PlaceType.BOTH;
    /** A zona da vaga, cantos mínimo e máximo. Sem zona, sem vaga. */
    public BlockPos min, max;
    /** Dono da vaga. */
    public UUID owner;
    /** Jogador para quem a vaga está reservada. */
    public UUID reservedFor;
    public String reservedName = "";
    /** A porta da vaga. */
    public BlockPos door;
    /** Se a vaga é fechada. */
    public boolean enclosed;
    /** O sinal da porta. */
    public BlockPos doorSignal;
    /** O nível da água, ou Integer.MIN_VALUE sem água. */
    public int waterY = Integer.MIN_VALUE;

    /** Particular: só vale com reservedFor. */
    public boolean personal;
    public BlockPos lift;
    /** O alçapão. */
    public BlockPos hatch;

    /** Saídas aprendidas, por quadrante. */
    public final int[] exits = new int[4];
    /** Saída fixada; -1 sem. */
    public int exitSet = -1;
    /** Lado da porta; -1 sem. */
    public int doorSide = -1;

    /**
     * sx, sy, sz, aabb, volume and center read both corners directly, so call them only after this
     * returns true.
     */
    public boolean hasZone() {
        return min != null && max != null;
    }

    /**
     * Corners are inclusive, so min x 10 and max x 14 give a width of 5.
     */
    public int sx() {
        return max.getX() - min.getX() + 1;
    }

    public int sy() {
        return max.getY() - min.getY() + 1;
    }

    public int sz() {
        return max.getZ() - min.getZ() + 1;
    }

    /** Classe pelo tamanho da zona; sem zona, S. */
    public SizeClass size() {
        return hasZone() ? SizeClass.of(sx(), sy(), sz()) : SizeClass.S;
    }

    /**
     * Adds 1 to the max corner so the box covers the whole of the last block.
     */
    public AABB aabb() {
        return new AABB(min.getX(), min.getY(), min.getZ(),
                max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }

    /**
     * Multiplies as long so that large zones cannot overflow int.
     */
    public long volume() {
        return (long) sx() * sy() * sz();
    }

    /** O nome, ou a coordenada se não houver nome. */
    public String display() {
        return name.isBlank() ? pos.toShortString() : name;
    }

    public Vec3 center() {
        return aabb().getCenter();
    }

    /** Cabe na zona, reta ou girada um quarto de volta. */
    public boolean fits(int bx, int by, int bz) {
        if (!hasZone() || by > sy()) {
            return false;
        }
        return (bx <= sx() && bz <= sz()) || (bz <= sx() && bx <= sz());
    }

    /** Cabe sem girar. */
    public boolean fitsStraight(int bx, int by, int bz) {
        return hasZone() && by <= sy() && bx <= sx() && bz <= sz();
    }

    /** Cabe com o número de quartos de volta dado. */
    public boolean fitsTurned(int bx, int by, int bz, int turns) {
        // Odd turn counts swap width and depth and even counts do not, so 1 and 3 test the same
        // footprint.
        return (turns & 1) == 0 ? fitsStraight(bx, by, bz) : fitsStraight(bz, by, bx);
    }

    /** Lado de saída: fixado, pela porta, pelo aprendido ou pelo sinal; -1 se nenhum. */
    public int exit() {
        if (!hasZone()) { return -1; }
        if (exitSet >= 0) { return exitSet; }
        // A porta decide o lado.
        if (door != null) {
            // A stored doorSide takes precedence over the quadrant the door block falls in.
            return doorSide >= 0 ? doorSide : side(Vec3.atCenterOf(door));
        }
        // Without a door, the learned counts pick the quadrant with the highest weight, with ties
        // going to the lower index. That quadrant is used only once its weight reaches 2;
        // otherwise doorSide and then the signal position are tried.
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (exits[i] > exits[best]) { best = i; }
        }
        if (exits[best] >= 2) { return best; }
        if (doorSide >= 0) { return doorSide; }
        if (doorSignal != null) {
            return side(Vec3.atCenterOf(doorSignal));
        }
        return -1;
    }

    /** Em que quadrante da zona cai um ponto. */
    public int side(Vec3 p) {
        // Offsets from the center are divided by the zone's width and depth, so a long, narrow
        // zone is split by proportion rather than raw distance; ShipVault.quarter maps the result
        // to a quadrant.
        Vec3 c = center();
        return ShipVault.quarter(
                (p.x - c.x) / sx(), (p.z - c.z) / sz());
    }

    /**
     * Adds weight to one quadrant. Once that count exceeds 64, all four counts are halved, so
     * older exits fade; for example, 60,10,0,4 plus 8 on quadrant 0 becomes 34,5,0,2. quarter must
     * be between 0 and 3.
     */
    public void learnExit(int quarter, int weight) {
        exits[quarter] += weight;
        if (exits[quarter] > 64) {
            for (int i = 0; i < 4; i++) {
                exits[i] /= 2;
            }
        }
    }

    public boolean water() {
        return waterY != Integer.MIN_VALUE;
    }

    /** Se a vaga é particular deste jogador. */
    public boolean keeps(UUID player) {
        // A personal place is kept only for the player in reservedFor; with no reservedFor it is
        // never kept.
        return personal && reservedFor != null && reservedFor.equals(player);
    }

    /** Livre para todos, ou reservada a este jogador. */
    public boolean allows(UUID who) {
        // Unlike keeps, this ignores the personal flag.
        return reservedFor == null || reservedFor.equals(who);
    }

    /**
     * Optional positions and UUIDs are written only when set, and waterY only when there is water,
     * so load can treat an absent key as null or as no water.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.put("pos", NbtUtils.writeBlockPos(pos));
        t.putString("name", name);
        t.putString("type", type.name());
        if (hasZone()) {
            t.put("min", NbtUtils.writeBlockPos(min));
            t.put("max", NbtUtils.writeBlockPos(max));
        }
        if (owner != null) {
            t.putUUID("owner", owner);
        }
        if (reservedFor != null) {
            t.putUUID("for", reservedFor);
        }
        t.putString("forName", reservedName);
        if (door != null) {
            t.put("door", NbtUtils.writeBlockPos(door));
        }
        t.putBoolean("enclosed", enclosed);
        if (doorSignal != null) {
            t.put("signal", NbtUtils.writeBlockPos(doorSignal));
        }
        t.putBoolean("personal", personal);
        // The order is exitSet, doorSide, then the four learned counts, and load reads back by the
        // same positions.
        t.putIntArray("exit", new int[]{exitSet, doorSide, exits[0], exits[1], exits[2], exits[3]});
        if (water()) {
            t.putInt("waterY", waterY);
        }
        if (lift != null) {
            t.put("lift", NbtUtils.writeBlockPos(lift));
        }
        if (hatch != null) {
            t.put("hatch", NbtUtils.writeBlockPos(hatch));
        }
        return t;
    }

    public static PlaceInfo load(CompoundTag t) {
        PlaceInfo p = new PlaceInfo();
        // A missing pos loads as the origin rather than null.
        p.pos = NbtUtils.readBlockPos(t, "pos").orElse(BlockPos.ZERO);
        p.name = t.getString("name");
        p.type = Loco.usable(PlaceType.of(t.getString("type")));
        p.min = NbtUtils.readBlockPos(t, "min").orElse(null);
        p.max = NbtUtils.readBlockPos(t, "max").orElse(null);
        if (t.hasUUID("owner")) {
            p.owner = t.getUUID("owner");
        }
        if (t.hasUUID("for")) {
            p.reservedFor = t.getUUID("for");
        }
        p.reservedName = t.getString("forName");
        p.door = NbtUtils.readBlockPos(t, "door").orElse(null);
        p.enclosed = t.getBoolean("enclosed");
        p.doorSignal = NbtUtils.readBlockPos(t, "signal").orElse(null);
        int[] ex = t.getIntArray("exit");
        // An array of any other length, including the empty one from an absent tag, keeps the
        // defaults of -1, -1 and zero counts.
        if (ex.length == 6) {
            p.exitSet = ex[0];
            p.doorSide = ex[1];
            System.arraycopy(ex, 2, p.exits, 0, 4);
        }
        // personal is dropped when there is no reservedFor, so the rule that a personal place
        // needs a reserved player still holds after loading.
        p.personal = t.getBoolean("personal") && p.reservedFor != null;
        p.waterY = t.contains("waterY") ? t.getInt("waterY") : Integer.MIN_VALUE;
        p.lift = NbtUtils.readBlockPos(t, "lift").orElse(null);
        p.hatch = NbtUtils.readBlockPos(t, "hatch").orElse(null);
        return p;
    }
}

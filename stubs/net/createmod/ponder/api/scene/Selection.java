/* Stand-in for Ponder's Selection (net.createmod.ponder.api.scene): a set of block positions of a scene. */
package net.createmod.ponder.api.scene;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;

/**
 * Keeps block positions in insertion order; fromTo walks x, then y, then z, inclusive, so corners
 * (0,0,0) and (1,0,1) give four, and add and substract return new selections.
 */
public final class Selection implements Iterable<BlockPos> {
    private final Set<BlockPos> positions;

    private Selection(Set<BlockPos> positions) { this.positions = positions; }

    /** The inclusive box between two corners, in any order. */
    public static Selection fromTo(BlockPos a, BlockPos b) {
        Set<BlockPos> s = new LinkedHashSet<>();
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                    s.add(new BlockPos(x, y, z));
        return new Selection(s);
    }

    public static Selection of(BlockPos pos) {
        Set<BlockPos> s = new LinkedHashSet<>();
        s.add(pos.immutable());
        return new Selection(s);
    }

    public Selection add(Selection other) {
        Set<BlockPos> s = new LinkedHashSet<>(positions);
        s.addAll(other.positions);
        return new Selection(s);
    }

    public Selection substract(Selection other) {
        Set<BlockPos> s = new LinkedHashSet<>(positions);
        s.removeAll(other.positions);
        return new Selection(s);
    }

    public boolean test(BlockPos pos) { return positions.contains(pos); }
    public int size() { return positions.size(); }
    @Override public Iterator<BlockPos> iterator() { return positions.iterator(); }
    @Override public String toString() { return positions.size() + " blocks"; }
}

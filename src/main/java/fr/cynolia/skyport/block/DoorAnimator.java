/*
 * Animates hangar doors through one folding level per door, called the front, counted in four
 * units per row. animate reads the current level from the blocks and registers an Anim per door
 * and world. tick moves each front by its rate, writes it back through apply, and drops finished
 * animations. A door is keyed by its lowest packed position, so a repeated call only redirects the
 * running animation. Blocks change only inside tick, so doors stay frozen mid-fold unless tick
 * runs repeatedly for the level.
 */
package fr.cynolia.skyport.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Progressively opens/closes the HangarDoorBlocks of a door: each row opens
 * or closes in cascade (bottom rows open first, top rows close first).
 * A roller-shutter effect instead of an all-at-once swap.
 */
public final class DoorAnimator {
    private DoorAnimator() {}

    private static final class Anim {
        final List<List<BlockPos>> rows; // bottom -> top, fixed
        final int max;   // unfolded units (rows * 4) — fixed for the door's geometry
        final int rate;  // units per tick, adapted so an opening lasts ~2 s
        boolean opening;
        int front;       // last applied folding level

        Anim(List<List<BlockPos>> rows, boolean opening, int front) {
            this.rows = rows;
            this.opening = opening;
            this.front = front;
            this.max = rows.size() * 4;
            // Example: 12 rows give max 48 and rate ceil(1.2) = 2, so 24 ticks end to end. 5 rows
            // give max 20 and rate 1, so 20 ticks, which means short doors finish in under two
            // seconds.
            this.rate = Math.max(1, (int) Math.ceil(this.max / 40.0)); // ~40 ticks = 2 s
        }
    }

    /** position-key -> running animation, per world. */
    private static final Map<ServerLevel, Map<BlockPos, Anim>> RUNNING = new WeakHashMap<>();

    /** Groups the positions into rows by Y, from the bottom. */
    private static List<List<BlockPos>> rows(List<BlockPos> positions) {
        TreeMap<Integer, List<BlockPos>> byY = new TreeMap<>();
        // Positions sharing a Y value form one row whatever their X and Z, and the TreeMap sorts
        // the rows by Y.
        for (BlockPos c : positions) byY.computeIfAbsent(c.getY(), v -> new ArrayList<>()).add(c);
        return new ArrayList<>(byY.values()); // ascending Y = bottom to top
    }

    private static BlockPos key(List<BlockPos> positions) {
        BlockPos best = positions.get(0);
        // Taking the minimum packed long makes the key independent of list order, so the same door
        // passed in any order maps to one animation. The list must not be empty.
        for (BlockPos c : positions) if (c.asLong() < best.asLong()) best = c;
        return best;
    }

    /** Current folding level, read from the door's state. */
    private static int frontOf(ServerLevel level, List<List<BlockPos>> rows) {
        int front = 0;
        for (List<BlockPos> row : rows) {
            // Only the first block of each row is read, so each row is taken to be uniform.
            BlockState s = level.getBlockState(row.get(0));
            if (!(s.getBlock() instanceof HangarDoorBlock)) break;
            // Counting stops at the first closed row, after adding its partial stage, or at the
            // first block that is not a door. Example: two open rows and then a closed row at
            // stage 2 give 4 + 4 + 2 = 10.
            if (!s.getValue(HangarDoorBlock.OPEN)) { front += s.getValue(HangarDoorBlock.STAGE); break; }
            front += 4;
        }
        return front;
    }

    /** Starts or redirects an animation for the door made of these positions. */
    public static void animate(ServerLevel level, List<BlockPos> positions, boolean opening) {
        if (positions.isEmpty()) return;
        Map<BlockPos, Anim> map = RUNNING.computeIfAbsent(level, k -> new HashMap<>());
        BlockPos k = key(positions);
        Anim a = map.get(k);
        // A redirect keeps the current front and ignores the newly passed positions.
        if (a != null) { a.opening = opening; return; } // already running: just change direction
        List<List<BlockPos>> rs = rows(positions);
        int start = frontOf(level, rs);
        int target = opening ? rs.size() * 4 : 0;
        // When the door already sits at its target, nothing is stored and no sound plays.
        if (start == target) return; // already in the requested state
        map.put(k, new Anim(rs, opening, start));
        // The sound plays at the middle element of the list, which is the geometric middle only if
        // the caller ordered the list that way.
        level.playSound(null, positions.get(positions.size() / 2),
                opening ? SoundEvents.PISTON_CONTRACT : SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.7F, 0.6F);
    }

    /** Advances every running door animation of this level by one step. */
    public static void tick(ServerLevel level) {
        Map<BlockPos, Anim> map = RUNNING.get(level);
        if (map == null || map.isEmpty()) return;
        Iterator<Anim> it = map.values().iterator();
        while (it.hasNext()) {
            Anim a = it.next();
            // The front is clamped to 0..max, so a rate larger than the remaining distance still
            // stops exactly at the end. After a redirect the front simply continues from where it
            // is.
            a.front = Math.max(0, Math.min(a.max, a.front + (a.opening ? a.rate : -a.rate)));
            apply(level, a.rows, a.front);
            // Removing through the iterator lets finished entries leave the map while it is being
            // walked.
            if (a.front == (a.opening ? a.max : 0)) it.remove();
        }
    }

    /** Applies the folding level: rows fold from the bottom up. */
    private static void apply(ServerLevel level, List<List<BlockPos>> rows, int front) {
        for (int ri = 0; ri < rows.size(); ri++) {
            int rowStart = ri * 4;
            // Row ri spans units ri*4 to ri*4+3. Example with front 10: rows 0 and 1 are open, row
            // 2 is closed at stage 2, and row 3 and above are closed at stage 0. Open rows reset
            // their stage to 0.
            boolean open = front >= rowStart + 4;
            int stage = open ? 0 : Math.max(0, front - rowStart);
            for (BlockPos pos : rows.get(ri)) {
                // Unloaded positions are left untouched. If the animation ends before they load,
                // they keep their old state.
                if (!level.isLoaded(pos)) continue;
                BlockState s = level.getBlockState(pos);
                if (!(s.getBlock() instanceof HangarDoorBlock)) continue;
                BlockState ns = s.setValue(HangarDoorBlock.OPEN, open).setValue(HangarDoorBlock.STAGE, stage);
                // Block states are shared instances, so the reference comparison skips blocks that
                // are already in the wanted state.
                if (ns != s) level.setBlock(pos, ns, Block.UPDATE_CLIENTS); // send to clients, no neighbour updates
            }
        }
    }
}

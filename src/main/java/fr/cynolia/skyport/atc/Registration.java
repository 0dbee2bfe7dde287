/*
 * Finds the registered transponder card of a vehicle. It searches the sub-level itself, then the
 * other sub-levels in its linked chain. Hits are cached by sub-level id and checked again on each
 * use. A miss is remembered in a negative cache for 600 ticks, so the costly chunk and block scans
 * are not repeated every call. forget() clears both caches for one sub-level.
 */
package fr.cynolia.skyport.atc;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves the link vehicle → registration card, including for vehicles made of
 * several linked sub-levels: the card may sit on any of them, so the search walks
 * the <em>chain</em> of the linked sub-levels ({@link ShipVault#chain}).
 */
public final class Registration {

    private Registration() {
    }

    // ─── cache ─────────────────────────────────────────────────────────────────

    /**
     * Sub-level id → position of its card, checked again on each use.
     */
    private static final java.util.Map<UUID, BlockPos> CACHE = new java.util.HashMap<>();

    /** Negative cache: sub-level id → game tick from which it is worth looking again. */
    private static final java.util.Map<UUID, Long> NONE = new java.util.HashMap<>();

    /**
     * Clears both caches, so the next on() call scans again at once.
     */
    public static void forget(UUID id) {
        CACHE.remove(id);
        NONE.remove(id);
    }

    // ─── resolution ─────────────────────────────────────────────────────────

    /**
     * The registration card of this sub-level or of one of its linked sub-levels.
     */
    public static TransponderBlockEntity of(ServerLevel level, ServerSubLevel sl) {
        if (sl == null) return null;
        // The vehicle's own sub-level is tried first; the chain is searched only on a miss.
        TransponderBlockEntity te = on(level, sl);
        if (te != null) return te;
        for (ServerSubLevel link : ShipVault.chain(sl)) {
            // The chain may include the sub-level itself, which has already been checked.
            if (link == sl) continue;
            te = on(level, link);
            if (te != null) return te;
        }
        return null;
    }

    /**
     * The registration card on this sub-level itself. Cached, with a negative cache for misses.
     */
    public static TransponderBlockEntity on(ServerLevel level, ServerSubLevel sl) {
        if (sl == null) return null;
        UUID id = sl.getUniqueId();
        BlockPos cached = CACHE.get(id);
        // A cached position is trusted only while it still holds a registered card; otherwise the
        // scan runs and the entry is replaced or removed.
        if (cached != null
                && level.getBlockEntity(cached) instanceof TransponderBlockEntity te && te.registered())
            return te;

        long now = level.getGameTime();
        Long veto = NONE.get(id);
        // Within 600 ticks of a miss, null is returned without scanning; at 20 ticks per second
        // that is 30 seconds.
        if (veto != null && now < veto) return null;

        // look through the block entities of the sub-level's loaded chunks
        for (PlotChunkHolder holder : (Collection<PlotChunkHolder>) (Collection) sl.getPlot().getLoadedChunks()) {
            // Iterates over a copy of the chunk's block-entity positions.
            for (BlockPos p : new java.util.ArrayList<>(holder.getChunk().getBlockEntitiesPos())) {
                if (!(level.getBlockEntity(p) instanceof TransponderBlockEntity te) || !te.registered())
                    continue;
                CACHE.put(id, p.immutable());
                return te;
            }
        }
        // fall back on scanning the blocks of the plot's bounding box, if it is small enough
        BoundingBox3ic bounds = sl.getPlot().getBoundingBox();
        // The volume is computed in long to avoid int overflow, and the block scan runs only up to
        // 32768 blocks, for example 32 × 32 × 32.
        if ((long) (bounds.maxX() - bounds.minX() + 1) * (bounds.maxY() - bounds.minY() + 1)
                * (bounds.maxZ() - bounds.minZ() + 1) <= 32768L) {
            BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
            for (int x = bounds.minX(); x <= bounds.maxX(); x++)
                for (int y = bounds.minY(); y <= bounds.maxY(); y++)
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        if (!(level.getBlockState(cur.set(x, y, z)).getBlock()
                                instanceof TransponderBlock)) continue;
                        if (level.getBlockEntity(cur) instanceof TransponderBlockEntity te
                                && te.registered()) {
                            CACHE.put(id, cur.immutable());
                            return te;
                        }
                    }
        }
        // The stale cached position is dropped, and the miss holds off further scans for 600
        // ticks.
        CACHE.remove(id);
        NONE.put(id, now + 600);
        if (NONE.size() > 4096) // drop expired entries
            NONE.values().removeIf(w -> w < now);
        return null;
    }

    // ─── access ────────────────────────────────────────────────────────────

    /**
     * May take the controls: no owner, an operator, the owner, or a crew member.
     */
    public static boolean canFly(ServerPlayer player, UUID owner, java.util.Map<UUID, String> crew) {
        // A vehicle with no owner may be flown by anyone; a null crew map admits no crew.
        if (owner == null || player.hasPermissions(2) || owner.equals(player.getUUID())) return true;
        return crew != null && crew.containsKey(player.getUUID());
    }
}

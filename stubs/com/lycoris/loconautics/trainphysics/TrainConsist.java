/* Stand-in for Loconautics' TrainConsist (com.lycoris.loconautics.trainphysics): the cars coupled to each other by knuckles. */
package com.lycoris.loconautics.trainphysics;

import com.lycoris.loconautics.common.sable.SubLevelBlocks;
import com.lycoris.loconautics.content.knuckle.KnuckleBlockEntity;
import com.lycoris.loconautics.trainphysics.state.SableTrainRegistry;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public final class TrainConsist {
    private TrainConsist() { }

    /** Sub-levels coupled to this car: partners of its connected knuckles, and registered cars whose knuckles hold it. */
    public static Set<UUID> neighbours(ServerLevel level, UUID car) {
        Set<UUID> out = new LinkedHashSet<>();
        ServerSubLevel sub = SubLevelBlocks.live(level, car);
        if (sub != null) for (KnuckleBlockEntity k : SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class))
            if (k.isConnected()) out.add(k.getPartnerSubLevelId());
        for (SableTrain t : SableTrainRegistry.all()) {
            UUID other = t.car().subLevelId();
            ServerSubLevel os = t.level() == level && !other.equals(car) ? SubLevelBlocks.live(level, other) : null;
            if (os != null) for (KnuckleBlockEntity k : SubLevelBlocks.findAll(os, KnuckleBlockEntity.class))
                if (k.isConnected() && car.equals(k.getPartnerSubLevelId())) out.add(other);
        }
        out.remove(car);
        return out;
    }

    /** Every sub-level reached through couplings from this one, itself first; unloaded partners are listed, not followed. */
    public static Set<UUID> connectedSubLevels(ServerLevel level, UUID lead) {
        Set<UUID> seen = new LinkedHashSet<>();
        Deque<UUID> todo = new ArrayDeque<>(List.of(lead));
        while (!todo.isEmpty()) {
            UUID id = todo.poll();
            if (seen.add(id)) todo.addAll(neighbours(level, id));
        }
        return seen;
    }

    /** The registered cars of the consist in coupling order, from one end to the other (the lead always included). */
    public static List<UUID> orderedChain(ServerLevel level, UUID lead) {
        Set<UUID> members = new LinkedHashSet<>();
        for (UUID id : connectedSubLevels(level, lead))
            if (id.equals(lead) || SableTrainRegistry.bySubLevel(id) != null) members.add(id);
        // Walk from the lead to an end, then from that end across the consist.
        UUID end = walk(level, lead, members).getLast();
        List<UUID> order = walk(level, end, members);
        for (UUID id : members) if (!order.contains(id)) order.add(id);
        return order;
    }

    private static List<UUID> walk(ServerLevel level, UUID from, Set<UUID> members) {
        List<UUID> path = new ArrayList<>(List.of(from));
        for (UUID at = from; at != null; ) {
            UUID next = null;
            for (UUID n : neighbours(level, at)) if (members.contains(n) && !path.contains(n)) { next = n; break; }
            if (next != null) path.add(next);
            at = next;
        }
        return path;
    }
}

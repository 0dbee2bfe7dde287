/*
 * Carries one garage change to listeners on the NeoForge game bus as an immutable kind, player,
 * vehicle name and place. Instances are only made through post, which drops events without a
 * player and turns null names into empty strings, so vehicle() and where() never return null.
 * Failures raised while posting are logged instead of reaching the caller.
 */
package fr.cynolia.skyport.api;

import fr.cynolia.skyport.Skyport;

import java.util.UUID;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Posted on the game bus when the garage changes in a way other mods may care about.
 *
 * <p>It is posted after the fact and cancels nothing : a listener can only react.
 */
public final class GarageEvent extends Event {

    /** What happened to the vehicle. */
    public enum Kind {
        STORED,
        DELIVERED,
        TRANSFERRED,
        IMPOUND_WARNING,
        IMPOUNDED
    }

    /**
     * All fields are final and set once by the private constructor.
     */
    private final Kind kind;
    private final UUID player;
    private final String vehicle;
    private final String where;

    private GarageEvent(Kind kind, UUID player, String vehicle, String where) {
        this.kind = kind;
        this.player = player;
        this.vehicle = vehicle;
        this.where = where;
    }

    public Kind kind() {
        return kind;
    }

    /** The player involved. */
    public UUID player() {
        return player;
    }

    /** The vehicle's name. */
    public String vehicle() {
        return vehicle;
    }

    /** Where it happened. */
    public String where() {
        return where;
    }

    /** Posts an event to the game bus. A listener that throws is logged, never crashes the caller. */
    public static void post(Kind kind, UUID player, String vehicle, String where) {
        if (player == null) {
            return; // nothing is posted without a player
        }
        // Catching LinkageError too covers listeners whose classes fail to link at runtime; other
        // Error types still propagate.
        try {
            NeoForge.EVENT_BUS.post(new GarageEvent(kind,
                    player,
                    vehicle == null ? "" : vehicle,
                    where == null ? "" : where));
        } catch (RuntimeException | LinkageError e) {
            Skyport.LOG.error("Garage event listener failed", e);
        }
    }
}

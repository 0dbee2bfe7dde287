/*
 * Names the hull kinds, serialized as lowercase names, with a toggle among the first three kinds
 * and lenient parsing.
 */
package fr.cynolia.skyport.core;

import net.minecraft.util.StringRepresentable;

/** Natureza do casco. */
public enum VehicleKind implements StringRepresentable {
    AIR, GROUND, WATER, RAIL;

    /** Alterna entre AIR, GROUND e WATER; RAIL passa a GROUND. */
    public VehicleKind other() {
        // RAIL's ordinal 3 gives (3 + 1) % 3 = 1, which is GROUND.
        return values()[(ordinal() + 1) % 3];
    }

    public String key() {
        return "kind." + name().toLowerCase();
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase();
    }

    /**
     * Unknown or null names fall back to AIR.
     */
    public static VehicleKind of(String s) {
        try {
            return valueOf(s);
        } catch (Exception e) {
            return AIR;
        }
    }
}

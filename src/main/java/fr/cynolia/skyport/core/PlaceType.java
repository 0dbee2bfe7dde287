/*
 * Lists the kinds of place and which vehicle kinds each one admits, with helpers for cycling
 * through the types, building translation keys and leniently parsing saved names.
 */
package fr.cynolia.skyport.core;

/** O que pousa em uma vaga. */
public enum PlaceType {
    AIR, GROUND, BOTH, WATER, RAIL;

    /** Se este veículo cabe aqui. */
    public boolean accepts(VehicleKind k) {
        return switch (this) {
            case AIR -> k == VehicleKind.AIR;
            case GROUND -> k == VehicleKind.GROUND;
            case BOTH -> k == VehicleKind.AIR || k == VehicleKind.GROUND;
            case WATER -> k == VehicleKind.WATER;
            case RAIL -> k == VehicleKind.RAIL;
        };
    }

    /** Natureza de quem costuma estacionar aqui: BOTH conta como ar. */
    public VehicleKind usual() {
        return this == GROUND ? VehicleKind.GROUND
                : this == WATER ? VehicleKind.WATER
                : this == RAIL ? VehicleKind.RAIL : VehicleKind.AIR;
    }

    /**
     * Cycles in declaration order and wraps around, so RAIL goes back to AIR.
     */
    public PlaceType next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Chave de tradução. */
    public String key() {
        return "type." + name().toLowerCase();
    }

    /**
     * Unknown or null names fall back to BOTH instead of throwing, so bad saved data still loads.
     */
    public static PlaceType of(String s) {
        try {
            return valueOf(s);
        } catch (Exception e) {
            return BOTH;
        }
    }
}

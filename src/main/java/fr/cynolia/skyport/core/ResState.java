/*
 * Lists the stages a reservation moves through. Each stage carries whether the doors stay open and
 * a signal level, and the enum adds predicates that group stages plus a lenient parser.
 */
package fr.cynolia.skyport.core;

/** A vida de uma reserva. */
public enum ResState {
    /** Vaga dada, nave ainda a caminho. */
    ASSIGNED(false, 2),
    /** A nave está chegando e estacionando. */
    APPROACH(true, 3),
    /** Plantada, motores parados. */
    PARKED(false, 4),
    /** Preparando a saída. */
    PREPARING(false, 7),
    /** Pronta para sair. */
    READY(false, 5),
    /** Decolando. */
    DEPARTING(true, 6);

    /** Se as portas ficam abertas neste estado. */
    public final boolean doorsOpen;
    /** O nível do sinal quando a nave está neste estado. */
    public final int comparator;

    /**
     * Only APPROACH and DEPARTING open the doors. Comparator levels run from 2 to 7 with no two
     * states sharing one, PREPARING taking 7 and DEPARTING 6, so every state can be told apart
     * from the signal alone.
     */
    ResState(boolean doorsOpen, int comparator) {
        this.doorsOpen = doorsOpen;
        this.comparator = comparator;
    }

    public String key() {
        return "state." + name().toLowerCase();
    }

    /**
     * Both stages before the ship is standing on the place count as incoming.
     */
    public boolean incoming() {
        return this == ASSIGNED || this == APPROACH;
    }

    /** Os dois estados em que a nave está parada na vaga. */
    public boolean standing() {
        return this == PARKED || this == READY;
    }

    /**
     * Unknown or null names load as PARKED.
     */
    public static ResState of(String s) {
        try {
            return valueOf(s);
        } catch (Exception e) {
            return PARKED;
        }
    }
}

/* Stand-in for Loconautics' SteelCableStrand (com.lycoris.loconautics.content.steelcable): a steel cable strung between two sub-levels. */
package com.lycoris.loconautics.content.steelcable;

import java.util.UUID;

public class SteelCableStrand {
    public final UUID subA, subB;

    public SteelCableStrand(UUID subA, UUID subB) {
        this.subA = subA;
        this.subB = subB;
    }
}

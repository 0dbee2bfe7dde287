/* Stand-in for Loconautics' ScrewLinkStrand (com.lycoris.loconautics.content.screwlink): a screw link joining two sub-levels. */
package com.lycoris.loconautics.content.screwlink;

import java.util.UUID;

public class ScrewLinkStrand {
    public final UUID subA, subB;

    public ScrewLinkStrand(UUID subA, UUID subB) {
        this.subA = subA;
        this.subB = subB;
    }
}

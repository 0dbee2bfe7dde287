/* Stand-in for Mojang's Lighting (com.mojang.blaze3d.platform): which light setup is current (no GPU here). */
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    /** Host-readable: the last setup chosen. */
    public static String current = "level";

    public static void setupFor3DItems() { current = "3d_items"; }
    public static void setupForEntityInInventory() { current = "entity_in_inventory"; }
}

/* Stand-in for Minecraft's MapColor (net.minecraft.world.level.material): a block's map colour. */
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), STONE = new MapColor(11, 0x707070),
            WATER = new MapColor(12, 0x4040FF), WOOD = new MapColor(13, 0x8F7748), METAL = new MapColor(6, 0xA7A7A7),
            GOLD = new MapColor(30, 0xFAEE4D), COLOR_ORANGE = new MapColor(15, 0xD87F33), PODZOL = new MapColor(34, 0x815631),
            PLANT = new MapColor(7, 0x007C00), NETHER = new MapColor(35, 0x700200);
    public final int id, col;

    /**
     * Public, keeps no id table; Minecraft's constructor is private.
     */
    public MapColor(int id, int col) { this.id = id; this.col = col; }
}

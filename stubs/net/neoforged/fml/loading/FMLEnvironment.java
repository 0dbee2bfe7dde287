/* Stand-in for FML's FMLEnvironment (net.neoforged.fml.loading): the side, set by StandInServer before the mod loads. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist dist = Dist.DEDICATED_SERVER;
}

// Stand-in for FML's FMLEnvironment: the side the game runs on (set by the host).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Null until set here; final in FML.
     */
    public static Dist dist;
}

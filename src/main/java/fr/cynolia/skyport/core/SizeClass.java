/*
 * Buckets a box into S, M, L or XL by its largest side, checked against three configured
 * thresholds in order. For example, a 3x9x5 box is measured by its 9 and lands in the first class
 * whose limit is at least 9.
 */
package fr.cynolia.skyport.core;

import fr.cynolia.skyport.SkyConfig;

/** Classes de tamanho pela maior dimensão. */
public enum SizeClass {
    S, M, L, XL;

    public static SizeClass of(int sx, int sy, int sz) {
        int m = Math.max(sx, Math.max(sy, sz));
        if (m <= SkyConfig.SIZE_S.get()) {
            return S;
        }
        if (m <= SkyConfig.SIZE_M.get()) {
            return M;
        }
        if (m <= SkyConfig.SIZE_L.get()) {
            return L;
        }
        return XL;
    }
}

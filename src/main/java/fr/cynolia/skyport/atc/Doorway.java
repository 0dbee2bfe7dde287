/*
 * Decides whether an enclosed place that has no door still has an opening large enough for a
 * reserved vehicle. clear turns the reservation's dimensions into a minimum opening, then probes
 * the one-block layer just outside each of the four walls and just above the roof. Each probe
 * records the bounding box of cells that are passable both outside and in the neighbouring cell
 * inward, then compares that box with the minimum. Only loaded outer cells count, so an unloaded
 * perimeter reads as closed. watched tells callers which places this check applies to.
 */
package fr.cynolia.skyport.atc;

import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Détection d'une ouverture franchissable dans le périmètre d'un emplacement
 * clos : sur l'une des quatre faces latérales ou par le toit.
 */
public final class Doorway {
    private Doorway() {
    }

    /** Vrai si l'emplacement est clos, sans porte, avec un signal de porte et une zone. */
    public static boolean watched(PlaceInfo place) {
        return place.enclosed && place.door == null && place.doorSignal != null && place.hasZone();
    }

    /**
     * Vrai si une face ou le toit du périmètre offre une ouverture assez grande
     * pour les dimensions de la réservation (moins un bloc de marge).
     */
    public static boolean clear(ServerLevel level, PlaceInfo place, Reservation res) {
        // Width is the smaller horizontal dimension minus one block of margin, never below 1; for
        // sx=5, sz=3 this gives minW=2.
        int minW = Math.max(1, Math.min(res.sx, res.sz) - 1);
        // Height works the same way: sy=4 gives minH=3, and sy=1 still requires 1.
        int minH = Math.max(1, res.sy - 1);
        // Plus grande étendue horizontale, moins un bloc de marge.
        int fullW = Math.max(minW, Math.max(res.sx, res.sz) - 1);
        BlockPos min = place.min;
        BlockPos max = place.max;
        // The faces are tried in order (-X, +X, -Z, +Z, then the roof) and the first opening found
        // ends the search. coord is the layer outside the wall and dir points back toward the
        // place. For the X faces, the span runs along Z (a) and Y (b).
        return side(level, true, min.getX() - 1, 1, min.getZ(), max.getZ(), min.getY(), max.getY(), minW, minH)
                || side(level, true, max.getX() + 1, -1, min.getZ(), max.getZ(), min.getY(), max.getY(), minW, minH)
                || side(level, false, min.getZ() - 1, 1, min.getX(), max.getX(), min.getY(), max.getY(), minW, minH)
                || side(level, false, max.getZ() + 1, -1, min.getX(), max.getX(), min.getY(), max.getY(), minW, minH)
                || roof(level, max.getY() + 1, min.getX(), max.getX(), min.getZ(), max.getZ(), minW, fullW);
    }

    /**
     * Vrai si les blocs franchissables d'une face (et ceux juste à l'intérieur)
     * couvrent au moins minW×minH.
     */
    private static boolean side(ServerLevel level, boolean alongZ, int coord, int dir,
            int loA, int hiA, int loB, int hiB, int minW, int minH) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos into = new BlockPos.MutableBlockPos();
        int minA = Integer.MAX_VALUE;
        int maxA = Integer.MIN_VALUE;
        int minB = Integer.MAX_VALUE;
        int maxB = Integer.MIN_VALUE;
        for (int a = loA; a <= hiA; a++) {
            for (int b = loB; b <= hiB; b++) {
                if (alongZ) {
                    // When alongZ is true the face is perpendicular to X, so a walks Z and b walks
                    // Y.
                    pos.set(coord, b, a);
                    into.set(coord + dir, b, a);
                } else {
                    pos.set(a, b, coord);
                    into.set(a, b, coord + dir);
                }
                // Both the outside cell and the cell one step inward must be passable, so a gap
                // only in the outer layer does not count. Only the outer cell is tested for being
                // loaded.
                if (level.isLoaded(pos) && ZoneDetector.passable(level, pos)
                        && ZoneDetector.passable(level, into)) {
                    minA = Math.min(minA, a);
                    maxA = Math.max(maxA, a);
                    minB = Math.min(minB, b);
                    maxB = Math.max(maxB, b);
                }
            }
        }
        // Extents come from the bounding box of all matching cells, not from one contiguous hole:
        // matching cells at a=0 and a=4 give a width of 5.
        return minA != Integer.MAX_VALUE && maxA - minA + 1 >= minW && maxB - minB + 1 >= minH;
    }

    /** Vrai si l'ouverture du toit couvre au moins minSpan sur son petit côté et maxSpan sur son grand côté. */
    private static boolean roof(ServerLevel level, int y, int loX, int hiX, int loZ, int hiZ, int minSpan, int maxSpan) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos into = new BlockPos.MutableBlockPos();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int x = loX; x <= hiX; x++) {
            for (int z = loZ; z <= hiZ; z++) {
                // The roof layer is y = max+1, and the inward cell is directly below it, in the
                // top layer of the place.
                if (level.isLoaded(pos.set(x, y, z)) && ZoneDetector.passable(level, pos)
                        && ZoneDetector.passable(level, into.set(x, y - 1, z))) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        if (minX == Integer.MAX_VALUE) {
            return false;
        }
        int spanX = maxX - minX + 1;
        int spanZ = maxZ - minZ + 1;
        // Orientation is ignored: with minSpan 2 and maxSpan 4, an opening of 2×4 and one of 4×2
        // both pass.
        return Math.min(spanX, spanZ) >= minSpan && Math.max(spanX, spanZ) >= maxSpan;
    }
}

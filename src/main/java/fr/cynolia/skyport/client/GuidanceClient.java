/*
 * Draws client-side particle guidance toward the zone held in the shared volatile field `current`,
 * which `tick` reads once per call into a local. `tick` checks the world and the pause state,
 * throttles itself, then takes one of two paths. In flight it draws a vertical pillar over the
 * zone and a straight line from the player. On the ground it draws a trail that hugs the terrain,
 * from the guidance start point or from the player. `trail` spaces particles along a segment and
 * calls `groundY` for each point when snapping is asked for. The static counter `t` is shared by
 * `tick` and `trail`, so the trail's first offset shifts as `t` grows.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.net.Net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Côté client : affichage du guidage vers la zone courante.
 * <p><b>en vol</b>, un pilier de particules au-dessus de la pad et une ligne depuis le joueur ;
 * <b>au sol</b>, une traînée de particules jusqu'à la zone.
 */
public final class GuidanceClient {

    /** Guidage courant, lu par le tick d'affichage ; {@code null} si aucun. */
    public static volatile Net.Guidance current;

    private GuidanceClient() {}

    private static final DustParticleOptions LINE = new DustParticleOptions(new Vector3f(0.2F, 0.9F, 1.0F), 1.4F);
    private static final DustParticleOptions GROUND = new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.1F), 1.6F);
    /**
     * Counts calls that passed the guards in `tick` and only ever increases; `trail` derives its
     * scrolling phase from it.
     */
    private static int t;

    static void tick() {
        Net.Guidance guidance = current;
        Minecraft mc = Minecraft.getInstance();
        // Returns before `t` is incremented, so time spent paused or outside a world does not
        // advance the animation phase.
        if (guidance == null || mc.level == null || mc.player == null || mc.isPaused()) return;
        t++;
        // Particles spawn on one call in four: `t` = 8 draws, 9 to 11 skip.
        if (t % 4 != 0) return;
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        AABB zone = guidance.zone();
        Vec3 center = zone.getCenter();

        if (!guidance.ground()) {
            // En vol : un pilier vertical au-dessus de la pad.
            for (double y = zone.maxY; y < zone.maxY + 48; y += 2.0) {
                // The pillar samples every 2 blocks over the 48 blocks above the zone top, 24
                // particles per pass, each jittered by ±0.15 horizontally and up to +1 vertically.
                level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, true,
                        center.x + (Math.random() - 0.5) * 0.3, y + Math.random(),
                        center.z + (Math.random() - 0.5) * 0.3, 0, 0.02, 0);
            }
            // La direction depuis le joueur (bleue), jusqu'au-dessus de la zone.
            trail(level, player.position().add(0, 1.0, 0), new Vec3(center.x, zone.maxY + 2, center.z),
                    LINE, false);
        } else {
            // Au sol : la route jusqu'à la zone (or). On part du point de départ du guidage s'il
            // existe ; s'il est à plus de 12 blocs, on part du joueur. On descend à la hauteur du
            // sol à chaque pas pour que la ligne ne flotte pas.
            Vec3 from = guidance.hasStart() ? Vec3.atCenterOf(guidance.start()) : player.position();
            // The distance is measured from the player's feet to the centre of the start block.
            if (player.position().distanceTo(from) > 12) from = player.position();
            trail(level, from, new Vec3(center.x, zone.minY, center.z), GROUND, true);
            // Un faisceau discret au centre de la zone.
            level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, true,
                    center.x, zone.minY + 0.2 + Math.random() * 3.0, center.z, 0, 0.04, 0);
        }
    }

    /** Traînée de particules de {@code from} à {@code to}, pas d'1,8 blocs défilant. */
    private static void trail(ClientLevel level, Vec3 from, Vec3 to, DustParticleOptions ink, boolean snapToGround) {
        Vec3 delta = to.subtract(from);
        double dist = delta.length();
        // Below one block there is nothing worth drawing, and this also keeps `normalize` away
        // from a near-zero vector.
        if (dist < 1.0) return;
        Vec3 step = delta.normalize();
        // Capped at 64 blocks, so for a distant target only the first 64 blocks toward it are
        // drawn.
        double reach = Math.min(dist, 64);
        // `t / 4` counts spawning passes and `% 3` cycles 0, 1, 2, giving first offsets of 1.5,
        // 2.1 and 2.7; because the 1.8 spacing equals 3 × 0.6, the pattern repeats every three
        // passes and the dots appear to move forward.
        for (double d = 1.5 + (t / 4 % 3) * 0.6; d < reach; d += 1.8) {
            Vec3 p = from.add(step.scale(d));
            // Only ground trails snap, and each point does so independently; the in-flight line
            // stays straight.
            double y = snapToGround ? groundY(level, p.x, p.y, p.z) : p.y;
            level.addParticle(ink, true, p.x, y, p.z, 0, 0, 0);
        }
    }

    /** Y de la surface marchable proche de {@code (x, y, z)} — évite les traînées enterrées ou en l'air. */
    private static double groundY(ClientLevel level, double x, double y, double z) {
        // The scan starts two blocks above the sample point so that slight rises in the terrain
        // are still found.
        BlockPos.MutableBlockPos m =
                BlockPos.containing(x, y + 2, z).mutable();
        // At most 8 blocks are tested, from y + 2 down to y − 5.
        for (int i = 0; i < 8; i++) {
            VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
            // The first block with a non-empty collision shape wins, and the particle sits 1.1
            // above that block's base.
            if (!shape.isEmpty()) return m.getY() + 1.1;
            m.move(0, -1, 0);
        }
        // With no collidable block in the window, the point keeps its own height, raised by 0.1.
        return y + 0.1;
    }

}

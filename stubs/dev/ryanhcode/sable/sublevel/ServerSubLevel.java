/* Stand-in for Sable's ServerSubLevel (dev.ryanhcode.sable.sublevel): a server sub-level whose blocks live in its plot. */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private final LevelPlot plot;
    private String name;
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();

    public ServerSubLevel(ServerLevel level, UUID id, LevelPlot plot, Pose3d pose) {
        super(id, pose);
        this.level = level;
        this.plot = plot;
    }

    public ServerLevel getLevel() { return level; }
    public LevelPlot getPlot() { return plot; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The plot's block box (max faces at max + 1) carried through the pose; a point at the position when empty. */
    @Override
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        Vector3d p = pose.position();
        if (b == null) return new BoundingBox3d(p.x, p.y, p.z, p.x, p.y, p.z);
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 8; i++) {
            Vector3d c = pose.transformPosition(new Vector3d(
                    (i & 1) == 0 ? b.minX() : b.maxX() + 1.0,
                    (i & 2) == 0 ? b.minY() : b.maxY() + 1.0,
                    (i & 4) == 0 ? b.minZ() : b.maxZ() + 1.0));
            for (int a = 0; a < 3; a++) {
                lo[a] = Math.min(lo[a], c.get(a));
                hi[a] = Math.max(hi[a], c.get(a));
            }
        }
        return new BoundingBox3d(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }
}

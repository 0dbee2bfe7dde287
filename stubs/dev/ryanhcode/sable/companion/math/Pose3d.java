/* Stand-in for Sable's Pose3d (dev.ryanhcode.sable.companion.math): plot-to-world pose of a sub-level. */
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d {
    private final Vector3d position, rotationPoint, scale;
    private final Quaterniond orientation;

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.scale = new Vector3d(scale);
    }

    public Vector3d position() { return position; }
    public Quaterniond orientation() { return orientation; }
    public Vector3d rotationPoint() { return rotationPoint; }
    public Vector3d scale() { return scale; }

    /** In place, plot to world: orientation·((v − rotationPoint)∘scale) + position. */
    public Vector3d transformPosition(Vector3d v) {
        return orientation.transform(v.sub(rotationPoint).mul(scale)).add(position);
    }

    /** In place, world to plot. */
    public Vector3d transformPositionInverse(Vector3d v) {
        return orientation.transformInverse(v.sub(position)).div(scale).add(rotationPoint);
    }
}

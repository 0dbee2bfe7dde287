/* Stand-in for Sable's RigidBodyHandle (dev.ryanhcode.sable.api.physics.handle): no physics, moves the pose and keeps velocities. */
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record RigidBodyHandle(ServerSubLevel sub) {
    public static RigidBodyHandle of(ServerSubLevel sub) {
        return new RigidBodyHandle(sub);
    }

    public void teleport(Vector3dc position, Quaterniondc orientation) {
        sub.logicalPose().position().set(position);
        sub.logicalPose().orientation().set(orientation);
    }

    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(sub.latestLinearVelocity); }

    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(sub.latestAngularVelocity); }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        sub.latestLinearVelocity.add(linear);
        sub.latestAngularVelocity.add(angular);
    }
}

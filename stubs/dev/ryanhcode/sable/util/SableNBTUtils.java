/* Stand-in for Sable's SableNBTUtils (dev.ryanhcode.sable.util): pose to and from NBT. */
package dev.ryanhcode.sable.util;

import dev.ryanhcode.sable.companion.math.Pose3d;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SableNBTUtils {
    private SableNBTUtils() {}

    public static Pose3d readPose3d(CompoundTag tag) {
        CompoundTag q = tag.getCompound("orientation");
        Vector3d scale = tag.contains("scale") ? vec(tag.getCompound("scale")) : new Vector3d(1);
        return new Pose3d(vec(tag.getCompound("position")),
                new Quaterniond(q.getDouble("x"), q.getDouble("y"), q.getDouble("z"), q.contains("w") ? q.getDouble("w") : 1),
                vec(tag.getCompound("rotation_point")), scale);
    }

    public static CompoundTag writePose3d(Pose3d pose) {
        CompoundTag tag = new CompoundTag();
        tag.put("position", vec(pose.position()));
        Quaterniond o = pose.orientation();
        CompoundTag q = new CompoundTag();
        q.putDouble("x", o.x);
        q.putDouble("y", o.y);
        q.putDouble("z", o.z);
        q.putDouble("w", o.w);
        tag.put("orientation", q);
        tag.put("rotation_point", vec(pose.rotationPoint()));
        tag.put("scale", vec(pose.scale()));
        return tag;
    }

    public static Vector3d vec(CompoundTag t) {
        return new Vector3d(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"));
    }

    public static CompoundTag vec(Vector3d v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x);
        t.putDouble("y", v.y);
        t.putDouble("z", v.z);
        return t;
    }
}

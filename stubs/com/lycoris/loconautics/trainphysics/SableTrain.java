/* Stand-in for Loconautics' SableTrain (com.lycoris.loconautics.trainphysics): one car of a train, its sub-level riding on
   track through a rail carriage, with the state the train keeps. No physics: the running state is set by the host. */
package com.lycoris.loconautics.trainphysics;

import com.lycoris.loconautics.trainphysics.rail.RailCarriage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3dc;

public class SableTrain {
    public enum Residency { VIRTUAL, EMBODIED }

    /** A bogey block (relative to the plot's centre block) and its own carriage. */
    public record Bogey(BlockPos localPos, RailCarriage carriage) { }

    /** The car's sub-level, its carriage, bogeys and the lead and trail points (plot-local, nullable). */
    public record Car(UUID subLevelId, RailCarriage carriage, List<Bogey> bogeys, Vector3dc localLead, Vector3dc localTrail) { }

    /** Small pose corrections applied to the car's body. */
    public static final class PoseTweak {
        public double lift, roll;

        public void load(CompoundTag tag) {
            lift = tag.getDouble("TweakLift");
            roll = tag.getDouble("TweakRoll");
        }

        public void save(CompoundTag tag) {
            tag.putDouble("TweakLift", lift);
            tag.putDouble("TweakRoll", roll);
        }
    }

    private final UUID id;
    private final ServerLevel level;
    private final Car car;
    /** Running state, set by the host (tests): physics mode, off track, derailed, on a schedule, speed in blocks per tick. */
    public boolean physics, trackless, derailed, scheduleDriven;
    public double speed;
    private UUID owner;
    private double accel = 1, axleSign = 1;
    private int mapColorIndex;
    private String iconType = "", name = "";
    private Residency residency = Residency.VIRTUAL;
    private final Map<BlockPos, Direction> bogeyFronts = new HashMap<>();
    private final PoseTweak poseTweak = new PoseTweak();

    public SableTrain(UUID id, ServerLevel level, Car car, boolean physics) {
        this.id = id;
        this.level = level;
        this.car = car;
        this.physics = physics;
    }

    public UUID id() { return id; }
    public ServerLevel level() { return level; }
    public Car car() { return car; }
    public double speed() { return speed; }
    public boolean isPhysics() { return physics; }
    public boolean isTrackless() { return trackless; }
    public boolean isDerailed() { return derailed; }
    public boolean isScheduleDriven() { return scheduleDriven; }
    public PoseTweak poseTweak() { return poseTweak; }

    public UUID owner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; }
    public double accel() { return accel; }
    public void setAccel(double accel) { this.accel = accel; }
    public double axleSign() { return axleSign; }
    public void setAxleSign(double axleSign) { this.axleSign = axleSign; }
    public int mapColorIndex() { return mapColorIndex; }
    public void setMapColorIndex(int index) { mapColorIndex = index; }
    public String iconType() { return iconType; }
    public void setIconType(String type) { iconType = type; }
    public String name() { return name; }
    public void setName(String name) { this.name = name; }
    public Residency residency() { return residency; }
    public void setResidency(Residency residency) { this.residency = residency; }

    /** Which way each bogey's nose points, where it was turned by hand. */
    public Map<BlockPos, Direction> bogeyFrontOverrides() { return bogeyFronts; }

    public void restoreBogeyFrontOverrides(Map<BlockPos, Direction> fronts) {
        bogeyFronts.clear();
        bogeyFronts.putAll(fronts);
    }
}

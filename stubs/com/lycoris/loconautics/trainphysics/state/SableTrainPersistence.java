/* Stand-in for Loconautics' SableTrainPersistence (com.lycoris.loconautics.trainphysics.state): writes a train's record into the
   store (the keys LocoImpl.build reads back) and drops it. */
package com.lycoris.loconautics.trainphysics.state;

import com.lycoris.loconautics.trainphysics.SableTrain;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import org.joml.Vector3dc;

public final class SableTrainPersistence {
    private SableTrainPersistence() { }

    public static void persist(SableTrain train) {
        CompoundTag rec = new CompoundTag();
        rec.putUUID("Id", train.id());
        rec.putBoolean("Physics", train.isPhysics());
        if (train.owner() != null) rec.putUUID("Owner", train.owner());
        rec.putDouble("Accel", train.accel());
        rec.putDouble("AxleSign", train.axleSign());
        rec.putInt("MapColor", train.mapColorIndex());
        rec.putString("IconType", train.iconType());
        rec.putString("Name", train.name());
        rec.putString("Residency", train.residency().name());
        train.poseTweak().save(rec);

        SableTrain.Car car = train.car();
        CompoundTag own = new CompoundTag();
        own.putUUID("SubLevel", car.subLevelId());
        own.put("Carriage", car.carriage().writeNbt(new DimensionPalette()));
        ListTag bogeys = new ListTag();
        for (SableTrain.Bogey b : car.bogeys()) {
            CompoundTag bt = new CompoundTag();
            bt.putLong("LocalPos", b.localPos().asLong());
            Direction front = train.bogeyFrontOverrides().get(b.localPos());
            if (front != null) bt.putString("Front", front.getName());
            bogeys.add(bt);
        }
        own.put("Bogeys", bogeys);
        if (car.localLead() != null) own.put("LocalLead", vec(car.localLead()));
        if (car.localTrail() != null) own.put("LocalTrail", vec(car.localTrail()));
        rec.put("Car", own);

        SableTrainStore store = SableTrainStore.get(train.level().getServer());
        store.records().put(train.id(), rec);
        store.setDirty();
    }

    public static void unpersist(MinecraftServer server, UUID trainId) {
        SableTrainStore store = SableTrainStore.get(server);
        if (store.records().remove(trainId) != null) store.setDirty();
    }

    private static CompoundTag vec(Vector3dc v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x());
        t.putDouble("y", v.y());
        t.putDouble("z", v.z());
        return t;
    }
}

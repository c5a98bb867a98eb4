// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public interface Leashable {
    @Nullable
    LeashData getLeashData();

    void setLeashData(@Nullable LeashData data);

    default boolean isLeashed() {
        return getLeashData() != null && getLeashData().leashHolder != null;
    }

    default boolean canBeLeashed() {
        return true;
    }

    @Nullable
    default Entity getLeashHolder() {
        return getLeashData() == null ? null : getLeashData().leashHolder;
    }

    default void setLeashedTo(Entity holder, boolean broadcast) {
        setLeashData(new LeashData(holder));
    }

    /**
     * Both flags are ignored in this stub, unlike the game, which drops a lead item when dropItem
     * is true and sends the change to clients when broadcast is true.
     */
    default void dropLeash(boolean broadcast, boolean dropItem) {
        if (getLeashData() != null) {
            setLeashData(null);
        }
    }

    default void writeLeashData(CompoundTag tag, @Nullable LeashData data) {
        if (data != null && data.leashHolder != null) {
            CompoundTag leash = new CompoundTag();
            leash.putUUID("UUID", data.leashHolder.getUUID());
            tag.put("leash", leash);
        }
    }

    @Nullable
    default LeashData readLeashData(CompoundTag tag) {
        if (tag.contains("leash", 10) && tag.getCompound("leash").hasUUID("UUID")) {
            return new LeashData(tag.getCompound("leash").getUUID("UUID"));
        }
        return null;
    }

    final class LeashData {
        @Nullable
        public Entity leashHolder;
        @Nullable
        public UUID delayedLeashHolder;

        public LeashData(Entity leashHolder) {
            this.leashHolder = leashHolder;
        }

        LeashData(UUID delayedLeashHolder) {
            this.delayedLeashHolder = delayedLeashHolder;
        }
    }
}

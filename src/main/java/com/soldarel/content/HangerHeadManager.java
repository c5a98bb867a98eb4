/*
 * Pins the head yaw of any living entity wearing the hanger in its head slot to a fixed 90
 * degrees. It also lets callers flag an entity as mounted by a projectile through a boolean in its
 * persistent data.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public final class HangerHeadManager {
    public static final float FIXED_HEAD_YAW = 90.0F;
    public static final String PROJECTILE_MOUNTED_TAG = "SoldarelHangerMountedByProjectile";

    private HangerHeadManager() {
    }

    public static boolean isWearingHanger(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.HEAD).is((Item) Soldarel.HANGER.get());
    }

    public static void enforce(LivingEntity entity) {
        if (!isWearingHanger(entity)) {
            return;
        }

        entity.setYHeadRot(FIXED_HEAD_YAW);
        // The previous-tick yaw is set too, so interpolation between ticks has no old angle to
        // blend from.
        entity.yHeadRotO = FIXED_HEAD_YAW;
    }

    public static void markProjectileMounted(LivingEntity entity) {
        entity.getPersistentData().putBoolean(PROJECTILE_MOUNTED_TAG, true);
    }
}

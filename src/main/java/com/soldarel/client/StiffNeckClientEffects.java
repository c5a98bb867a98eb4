/*
 * Computes head roll, camera roll and pitch limits for entities under a stiff-neck effect, scaled
 * by the effect's amplifier. The amplifier comes from the entity's own effect when present; other
 * entities fall back to values pushed in through setSynced, which are kept by entity id. Entries
 * are dropped when a negative amplifier is synced, when the entity is dead and when the local
 * player has no effect. A negative amplifier means no effect, and each method then returns a
 * neutral value.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class StiffNeckClientEffects {
    /**
     * Entity id to amplifier; a concurrent map so updates and render-time reads from different
     * threads do not corrupt it.
     */
    private static final Map<Integer, Integer> SYNCED_AMPLIFIERS = new ConcurrentHashMap<>();

    private StiffNeckClientEffects() {
    }

    public static void setSynced(int entityId, int amplifier) {
        // A negative amplifier clears the entry rather than storing it, matching the -1 "no
        // effect" value used below.
        if (amplifier < 0) {
            SYNCED_AMPLIFIERS.remove(entityId);
        } else {
            SYNCED_AMPLIFIERS.put(entityId, amplifier);
        }
    }

    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // 此处不叠加相机倾斜。
    }

    public static float headRoll(LivingEntity entity) {
        int amplifier = amplifier(entity);
        if (amplifier < 0) {
            return 0.0F;
        }
        // The roll grows by 8 degrees per level from a base of 25: amplifier 0 gives 25 degrees,
        // amplifier 2 gives 41, with the sign set by direction.
        return direction(entity) * (25.0F + amplifier * 8.0F);
    }

    public static float cameraRoll(LivingEntity entity) {
        int amplifier = amplifier(entity);
        if (amplifier < 0) {
            return 0.0F;
        }
        return headRoll(entity);
    }

    public static float clampPitch(LivingEntity entity, float pitch) {
        int amplifier = amplifier(entity);
        if (amplifier < 0) {
            return pitch;
        }
        // The pitch limit shrinks by 8 degrees per level from 47 but never below 18: amplifier 0
        // allows plus or minus 47, amplifier 3 allows 23, amplifier 4 would give 15 and is raised
        // to 18.
        float maxPitch = Math.max(18.0F, 55.0F - (amplifier + 1) * 8.0F);
        return Mth.clamp(pitch, -maxPitch, maxPitch);
    }

    private static int amplifier(LivingEntity entity) {
        if (!entity.isAlive()) {
            // Dead entities drop their synced entry so stale values do not outlive them.
            SYNCED_AMPLIFIERS.remove(entity.getId());
            return -1;
        }
        MobEffectInstance effect = entity.getEffect(Soldarel.STIFF_NECK_EFFECT);
        if (effect != null) {
            return effect.getAmplifier();
        }
        // 本地玩家以自身的“落枕”药水效果为准，清除残留的同步值，避免效果结束后视角残留。
        if (entity == Minecraft.getInstance().player) {
            SYNCED_AMPLIFIERS.remove(entity.getId());
            return -1;
        }
        return SYNCED_AMPLIFIERS.getOrDefault(entity.getId(), -1);
    }

    private static float direction(LivingEntity entity) {
        // Uses the lowest UUID bit so each entity tilts the same way every frame, with roughly
        // half tilting each way.
        return (entity.getUUID().getLeastSignificantBits() & 1L) == 0L ? 1.0F : -1.0F;
    }
}

/*
 * Briefly stuns a struck entity. headHit stops its motion, lowers its pitch by 12 degrees (not
 * below -90) and applies a strong 10-tick slowness. For mobs on the server, it also turns AI off
 * for 10 ticks, storing the deadline and the mob's earlier no-AI flag in persistent data.
 * afterLivingTick has to run each tick so it can restore that flag and clear both keys once the
 * deadline passes.
 */
package com.soldarel.content;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class ChalkCombatManager {
    private static final String STUN_UNTIL = "SoldarelChalkStunUntil";
    private static final String PREVIOUS_NO_AI = "SoldarelChalkStunPreviousNoAi";

    private ChalkCombatManager() {}

    public static void headHit(LivingEntity target) {
        target.setDeltaMovement(0.0D, 0.0D, 0.0D);
        target.setXRot(Math.max(-90.0F, target.getXRot() - 12.0F));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));

        if (target instanceof Mob mob && target.level() instanceof ServerLevel level) {
            // The earlier flag is saved only on the first hit of a stun. Later hits extend the
            // deadline without recording the stun's own no-AI state as the value to restore.
            if (!target.getPersistentData().contains(STUN_UNTIL)) {
                target.getPersistentData().putBoolean(PREVIOUS_NO_AI, mob.isNoAi());
            }
            target.getPersistentData().putLong(STUN_UNTIL, level.getGameTime() + 10L);
            mob.setNoAi(true);
        }
    }

    public static void afterLivingTick(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel level) ||
                !entity.getPersistentData().contains(STUN_UNTIL)) {
            return;
        }
        if (level.getGameTime() < entity.getPersistentData().getLong(STUN_UNTIL)) {
            return;
        }
        mob.setNoAi(entity.getPersistentData().getBoolean(PREVIOUS_NO_AI));
        entity.getPersistentData().remove(STUN_UNTIL);
        entity.getPersistentData().remove(PREVIOUS_NO_AI);
    }
}

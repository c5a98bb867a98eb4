package com.soldarel.content;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DisguiseMobEffect extends MobEffect {
    public DisguiseMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x336699);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        CamouflageManager.tick(entity, amplifier);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The effect ticks every tick, so camouflage updates continuously.
        return true;
    }

    @Override
    public void onMobRemoved(LivingEntity entity, int amplifier, Entity.RemovalReason reason) {
        // Clearing happens only on the server.
        if (!entity.level().isClientSide()) CamouflageManager.clear(entity);
    }

    @Override
    public void onMobHurt(LivingEntity entity, int amplifier, DamageSource source, float amount) {
        if (entity.level().isClientSide()) return;
        // Wall suffocation leaves an active camouflage in place. Any other damage clears it.
        if (source.is(DamageTypes.IN_WALL) && CamouflageManager.isCamouflaged(entity)) return;
        CamouflageManager.clear(entity);
    }
}

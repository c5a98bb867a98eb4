/*
 * Exposes the protected hurt-sound, death-sound and sound-volume getters of a living entity, so
 * code elsewhere can cast the entity to this interface and call them.
 */
package com.soldarel.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityFurnaceSoundAccessor {
    @Invoker("getHurtSound")
    SoundEvent soldarel$furnaceHurtSound(DamageSource source);

    @Invoker("getDeathSound")
    SoundEvent soldarel$furnaceDeathSound();

    @Invoker("getSoundVolume")
    float soldarel$furnaceSoundVolume();
}

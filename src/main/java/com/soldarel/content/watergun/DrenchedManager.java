/*
 * Keeps entities that have the drenched effect from staying airborne while they are out of water,
 * and drips water around them. Both entity tick phases call ground, so the downward push is
 * applied before and after the entity's own movement each tick. The post phase also spawns the
 * particles, on the server only.
 */
package com.soldarel.content.watergun;

import com.soldarel.content.energy.EnergyContent;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class DrenchedManager {
    public static boolean drenched(LivingEntity entity) {
        return entity.hasEffect(EnergyContent.DRENCHED);
    }

    private static boolean active(LivingEntity entity) {
        // Standing in water turns the grounding off, even while the effect lasts.
        return drenched(entity) && !entity.isInWater();
    }

    public static void ground(LivingEntity entity) {
        // Spectators are skipped, so they can still fly.
        if (!active(entity) || entity.isSpectator()) return;
        if (entity instanceof Player player) {
            // Gliding and creative flight are both cancelled; onUpdateAbilities makes the cleared
            // flying flag take effect.
            player.stopFallFlying();
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
        if (!entity.onGround()) {
            Vec3 motion = entity.getDeltaMovement();
            // Vertical speed is capped at -0.10, so an upward 0.42 jump becomes -0.10 while a fall
            // already at -0.5 is kept. On the server, hurtMarked makes the changed velocity get
            // sent out.
            entity.setDeltaMovement(motion.x, Math.min(motion.y, -0.10D), motion.z);
            entity.hasImpulse = true;
            if (!entity.level().isClientSide()) entity.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void pre(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof LivingEntity entity) ground(entity);
    }

    @SubscribeEvent
    public static void post(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || !active(entity)) return;
        ground(entity);
        // Every fourth tick, three particles appear at 60% of the entity's height, spread over 40%
        // of its width and 30% of its height.
        if (entity.level() instanceof ServerLevel level && entity.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.FALLING_WATER, entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.6D, entity.getZ(), 3,
                    entity.getBbWidth() * 0.4D, entity.getBbHeight() * 0.3D,
                    entity.getBbWidth() * 0.4D, 0.0D);
        }
    }
}

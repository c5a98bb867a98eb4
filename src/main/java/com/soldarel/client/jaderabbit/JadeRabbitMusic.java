/*
 * Swaps normal background music for a looping battle track while a living jade rabbit is within 64
 * blocks of the camera. Once every 20 unpaused ticks the client tick finds the nearest rabbit and
 * stops the music manager's track. It then starts a new BattleSound or points the current one at
 * that rabbit. Each tick, the sound checks that its rabbit is still valid and in range and sets
 * its volume by distance; once it stops, the next scan starts a fresh one. The track is dropped
 * when there is no level, no rabbit in range, zero music volume, or on logout.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;
import com.soldarel.content.jaderabbit.JadeRabbitContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class JadeRabbitMusic {
    public static final double RANGE = 64.0D;

    private static BattleSound music;
    /**
     * Advances only while in an unpaused world; a scan runs when it reaches a multiple of 20.
     */
    private static int tick;

    private JadeRabbitMusic() {}

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) { clear(); return; }
        if (minecraft.isPaused() || ++tick % 20 != 0) return;
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) return;
        // Starting at RANGE squared means only rabbits strictly inside that distance are chosen,
        // though the box query is a cube.
        JadeRabbit nearest = null; double distance = RANGE * RANGE;
        for (JadeRabbit rabbit : minecraft.level.getEntitiesOfClass(JadeRabbit.class,
                camera.getBoundingBox().inflate(RANGE), LivingEntity::isAlive)) {
            double d = camera.distanceToSqr(rabbit);
            if (d < distance) { distance = d; nearest = rabbit; }
        }
        if (nearest == null || minecraft.options.getSoundSourceVolume(SoundSource.MUSIC) <= 0.0F) { clear(); return; }
        minecraft.getMusicManager().stopPlaying();
        // A new instance starts when none exists, its own tick stopped it, or the sound manager no
        // longer plays it.
        if (music == null || music.isStopped() || !minecraft.getSoundManager().isActive(music)) {
            clear(); music = new BattleSound(nearest); minecraft.getSoundManager().play(music);
        } else music.rabbit = nearest;
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private static void clear() {
        if (music == null) return;
        // Marks the instance stopped, then removes it from the sound manager, so a later scan
        // builds a new one.
        music.finish(); Minecraft.getInstance().getSoundManager().stop(music); music = null;
    }

    private static final class BattleSound extends AbstractTickableSoundInstance {
        private JadeRabbit rabbit;

        BattleSound(JadeRabbit rabbit) {
            super(JadeRabbitContent.BATTLE_MUSIC.get(), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.rabbit = rabbit;
            // Relative with no attenuation, the track plays at the listener at a fixed level;
            // distance fading is done by hand in tick.
            looping = true; delay = 0; relative = true;
            attenuation = Attenuation.NONE; volume = 0.8F;
        }

        /**
         * Gives the outer class access to the inherited protected stop.
         */
        void finish() { stop(); }

        @Override public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            Entity camera = minecraft.getCameraEntity();
            // Any failed check stops this instance for good. Otherwise, volume stays 0.8 out to 40
            // blocks; for example, at 52 blocks it is 0.8 * 12/24 = 0.4.
            if (camera == null || minecraft.level != rabbit.level() || !rabbit.isAlive() || rabbit.isRemoved()
                    || camera.distanceToSqr(rabbit) >= RANGE * RANGE) { stop(); return; }
            // Fade out over the last 24 blocks of range
            volume = 0.8F * Mth.clamp((float)((RANGE - camera.distanceTo(rabbit)) / 24.0D), 0.0F, 1.0F);
        }
    }
}

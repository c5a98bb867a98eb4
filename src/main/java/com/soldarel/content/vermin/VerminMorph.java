/*
 * Follows on the server when a living entity enters or leaves the vermin effect or switches to
 * endermite form, and tells clients through VerminPayload. On the server, active and endermite
 * read the effect and the necklace; on the client they read state synced by payload. After each
 * tick the last-seen flags live in the entity's persistent data under one key, a change sends a
 * payload and starts a short smoke countdown. Tracking, login and dimension handlers send the
 * state again, and the leave handler drops the client's cached state.
 */
package com.soldarel.content.vermin;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminMorph {
    private static final String STATE = "soldarel:vermin_transition";

    private VerminMorph() { }

    public static boolean active(LivingEntity entity) {
        // An unbound effect holder means the effect isn't registered, so every entity counts as
        // inactive.
        if (!VerminContent.EFFECT.isBound()) return false;
        return entity.hasEffect(VerminContent.EFFECT)
                || entity.level().isClientSide && VerminPayload.clientActive(entity);
    }

    public static boolean endermite(LivingEntity entity) {
        return active(entity) && (entity.level().isClientSide
                ? VerminPayload.clientEndermite(entity)
                : VerminNecklaceContent.endermiteWorn(entity));
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)
                || !(entity.level() instanceof ServerLevel level)) return;
        boolean active = active(entity);
        CompoundTag data = entity.getPersistentData();
        // Entities that were never active have no saved state and are skipped without any NBT
        // being written; after leaving, the state stays until the smoke ends.
        if (!active && !data.contains(STATE)) return;

        // A missing key gives an empty tag with both flags false, so the first activation counts
        // as a change.
        CompoundTag state = data.getCompound(STATE);
        boolean endermite = active && VerminNecklaceContent.endermiteWorn(entity);
        if (state.getBoolean("Active") != active || state.getBoolean("Endermite") != endermite) {
            state.putBoolean("Active", active);
            state.putBoolean("Endermite", endermite);
            // A 16-tick countdown; smoke fires on even values 16, 14, …, 2, so there are eight
            // bursts.
            state.putInt("Smoke", 16);
            // The tag is put back because a tag made for a missing key isn't attached to the
            // entity data.
            data.put(STATE, state);
            VerminPayload.send(entity);
        }
        int smoke = state.getInt("Smoke");
        if (smoke > 0) {
            if ((smoke & 1) == 0) {
                // Spread scales with the hitbox, held between 0.35 and 4. A player 0.6 by 1.8 gets
                // width 0.39 and height 0.9, so smoke centres 0.9 above the feet with a vertical
                // spread of 0.585.
                double width = Math.max(0.35, Math.min(4.0, entity.getBbWidth() * 0.65));
                double height = Math.max(0.35, Math.min(4.0, entity.getBbHeight() * 0.5));
                level.sendParticles(ParticleTypes.SMOKE, entity.getX(),
                        entity.getY() + height, entity.getZ(), 12, width, height * 0.65, width, 0.025);
            }
            state.putInt("Smoke", smoke - 1);
        }
        // Once inactive, the state is removed on the tick that reads smoke 1 or 0, after the last
        // countdown step.
        if (!active && smoke <= 1) data.remove(STATE);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only entities that are active when a viewer starts tracking them are sent.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof LivingEntity entity && active(entity))
            VerminPayload.send(viewer, entity);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player))
            VerminPayload.send(player, player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Unlike login, this sends whether or not the player is active.
        if (event.getEntity() instanceof ServerPlayer player)
            VerminPayload.send(player, player);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Runs only on the client side.
        if (event.getLevel().isClientSide()) VerminPayload.forgetClient(event.getEntity());
    }
}

/*
 * Records which forgotten melodies a player has finished and, when a melodica performance ends
 * with a sheet carrying the past enchantment, freezes nearby mobs for a short reflection period.
 * All state lives in entity persistent NBT. The player keeps a bitmask of completed variants and a
 * one-shot trigger flag. Each affected mob keeps a pondering flag, an end tick and its saved no-AI
 * flag and pitch. afterMobTick must run on every mob tick to keep mobs held and to end the period,
 * and release restores them on expiry, death or incoming damage.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;

public final class PastMelodyManager
{
    /**
     * Player flag that lets the reflection fire at most once, until resetProgress removes it.
     */
    private static final String TRIGGERED = "SoldarelPastMelodyTriggered";
    private static final String PONDERING = "SoldarelPastPondering";
    private static final String PONDER_END = "SoldarelPastPonderEnd";
    /**
     * Saved only when a mob first starts pondering, so release can put back its own no-AI flag and
     * pitch.
     */
    private static final String ORIGINAL_NO_AI = "SoldarelPastOriginalNoAi";
    private static final String ORIGINAL_X_ROT = "SoldarelPastOriginalXRot";
    private static final String COMPLETED_MELODIES = "SoldarelCompletedForgottenMelodies";
    /**
     * Length of one reflection in game ticks, counted from the moment it begins.
     */
    private static final int PONDER_TICKS = 60;
    /**
     * Added on every side of the player's bounding box, so the search area is a box rather than a
     * sphere.
     */
    private static final double PONDER_RADIUS = 12.0D;
    private static final float PONDER_X_ROT = 35.0F;

    private PastMelodyManager()
    {
    }

    /**
     * Acts only when the main hand holds a singing melodica and the offhand a forgotten sheet. The
     * melody is recorded even when the sheet lacks the enchantment; the reflection additionally
     * needs the enchantment and an unset trigger flag.
     */
    public static void completePerformance(final ServerPlayer player)
    {
        final ItemStack instrument = player.getMainHandItem();
        final ItemStack sheet = player.getOffhandItem();
        if (!instrument.is(Soldarel.MELODICA.get()) || !Boolean.TRUE.equals(instrument.get(Soldarel.MELODICA_SINGING.get())) || !sheet.is(Soldarel.FORGOTTEN_MUSIC_SHEET.get()))
        {
            return;
        }

        // Makes sure the sheet's melody data exists before its variant is read.
        MusicSheetItem.ensureForgottenMelodyInitialized(sheet, player.getRandom());
        recordCompletedMelody(player, MusicSheetItem.forgottenVariant(sheet));
        if (!hasPastEnchantment(player, sheet))
        {
            return;
        }
        final CompoundTag data = player.getPersistentData();
        if (data.getBoolean(TRIGGERED))
        {
            return;
        }

        // The flag is set before mobs are frozen, so a repeated completion returns early above.
        data.putBoolean(TRIGGERED, true);
        beginReflection(player);
    }

    public static void resetProgress(final LivingEntity player)
    {
        // Clears only the trigger flag; the completed-melody bitmask is kept.
        player.getPersistentData().remove(TRIGGERED);
    }

    public static void copyProgress(final Player original, final Player replacement)
    {
        final CompoundTag originalData = original.getPersistentData();
        // Only the bitmask is carried over. The trigger flag is not copied, so it does not pass to
        // the replacement player.
        if (originalData.contains(COMPLETED_MELODIES, Tag.TAG_INT))
        {
            replacement.getPersistentData().putInt(COMPLETED_MELODIES, originalData.getInt(COMPLETED_MELODIES));
        }
    }

    public static void onIncomingDamage(final LivingEntity entity, final float amount)
    {
        // Zero or negative damage leaves a pondering mob frozen.
        if (amount > 0.0F)
        {
            release(entity);
        }
    }

    public static void afterMobTick(final Mob mob)
    {
        final CompoundTag data = mob.getPersistentData();
        if (!data.getBoolean(PONDERING))
        {
            return;
        }
        // A missing end tick reads as 0, so the mob is released at once. For example, a reflection
        // started at tick 1000 ends on the first tick where game time is 1060 or later.
        if (!mob.isAlive() || mob.level().getGameTime() >= data.getLong(PONDER_END))
        {
            release(mob);
            return;
        }

        // Reapplied on every tick so the target, path and horizontal motion stay cleared for the
        // whole period.
        holdInReflection(mob);
        // Uses the mob's own tick counter, so each mob shows one particle above its head every 8
        // of its ticks.
        if (mob.tickCount % 8 == 0 && mob.level() instanceof ServerLevel level)
        {
            level.sendParticles(Soldarel.THINKING_PARTICLE.get(), mob.getX(), mob.getY() + mob.getBbHeight(), mob.getZ(), 1, 0.05D, 0.02D, 0.05D, 0.0D);
        }
    }

    /**
     * Entities that are not mobs, or mobs that are not pondering, are ignored, so repeated calls
     * do nothing after the first.
     */
    public static void release(final LivingEntity entity)
    {
        if (!(entity instanceof Mob mob))
        {
            return;
        }
        final CompoundTag data = mob.getPersistentData();
        if (!data.getBoolean(PONDERING))
        {
            return;
        }

        // Restored before the keys are removed, because afterwards the saved values would read
        // back as false and 0.
        mob.setNoAi(data.getBoolean(ORIGINAL_NO_AI));
        mob.setXRot(data.getFloat(ORIGINAL_X_ROT));
        data.remove(PONDERING);
        data.remove(PONDER_END);
        data.remove(ORIGINAL_NO_AI);
        data.remove(ORIGINAL_X_ROT);
    }

    private static boolean hasPastEnchantment(final ServerPlayer player, final ItemStack sheet)
    {
        // Throws if the enchantment is missing from the registry.
        final Holder.Reference<Enchantment> past = player.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .getOrThrow(Soldarel.PAST_ENCHANTMENT);
        final ItemEnchantments bookEnchantments = sheet.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        final ItemEnchantments storedEnchantments = sheet.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        // Counts the enchantment whether it is applied directly to the sheet or stored on it.
        return bookEnchantments.getLevel(past) > 0 || storedEnchantments.getLevel(past) > 0;
    }

    private static void recordCompletedMelody(final ServerPlayer player, final int variant)
    {
        final CompoundTag data = player.getPersistentData();
        // Each variant owns one bit. For example, a mask of 0b001 combined with variant 2 gives
        // 0b101.
        final int completed = data.getInt(COMPLETED_MELODIES) | 1 << variant;
        data.putInt(COMPLETED_MELODIES, completed);

        // Mask of the lowest FORGOTTEN_MELODY_COUNT bits, e.g. 0b1111 for a count of 4. Higher
        // bits are ignored, and the check runs again on every later completion.
        final int allCompleted = (1 << MusicSheetItem.FORGOTTEN_MELODY_COUNT) - 1;
        if ((completed & allCompleted) == allCompleted)
        {
            Soldarel.awardAdvancement(player, Soldarel.FORGOTTEN_MELODY_ADVANCEMENT, "played_all_forgotten_melodies");
        }
    }

    private static void beginReflection(final ServerPlayer player)
    {
        if (!(player.level() instanceof ServerLevel level))
        {
            return;
        }

        // The ring is drawn even when no mobs are nearby.
        spawnReflectionRing(level, player);
        for (final Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(PONDER_RADIUS), LivingEntity::isAlive))
        {
            final CompoundTag data = mob.getPersistentData();
            // Originals are saved only on the first freeze. A mob already pondering has no-AI
            // forced to true, and saving again would overwrite its real value.
            if (!data.getBoolean(PONDERING))
            {
                data.putBoolean(ORIGINAL_NO_AI, mob.isNoAi());
                data.putFloat(ORIGINAL_X_ROT, mob.getXRot());
            }
            data.putBoolean(PONDERING, true);
            // A second trigger pushes the end time forward for mobs that are already pondering.
            data.putLong(PONDER_END, level.getGameTime() + PONDER_TICKS);
            holdInReflection(mob);
        }
    }

    private static void spawnReflectionRing(final ServerLevel level, final ServerPlayer player)
    {
        final double radius = 4.0D;
        // 36 points spaced 10 degrees apart on a 4-block circle, a quarter block above the
        // player's feet.
        for (int index = 0; index < 36; index++)
        {
            // For example, index 9 gives an angle of π/2, placing its particles 4 blocks along +Z.
            final double angle = Math.PI * 2.0D * index / 36.0D;
            level.sendParticles(
                    ParticleTypes.ENCHANT,
                    player.getX() + Math.cos(angle) * radius,
                    player.getY() + 0.25D,
                    player.getZ() + Math.sin(angle) * radius,
                    3,
                    0.08D,
                    0.08D,
                    0.08D,
                    0.0D
            );
        }
    }

    /**
     * Clears the target, aggression, path, horizontal velocity and movement inputs, and turns AI
     * off. Vertical velocity is kept so the mob can still fall, and hasImpulse flags the velocity
     * change.
     */
    private static void holdInReflection(final Mob mob)
    {
        mob.setTarget(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
        mob.setNoAi(true);
        final Vec3 movement = mob.getDeltaMovement();
        mob.setDeltaMovement(0.0D, movement.y, 0.0D);
        mob.xxa = 0.0F;
        mob.yya = 0.0F;
        mob.zza = 0.0F;
        mob.setXRot(PONDER_X_ROT);
        mob.hasImpulse = true;
    }
}

/*
 * Runs a timed ironing session on a pegboard table while this tool is held in use. useOn checks
 * that the canvas has paper, at least one bead and a non-zero size, then asks the table to start
 * the session on the server. On success it stores the clicked position and dimension in the
 * player's persistent data and begins item use. Each server tick, onUseTick checks that the player
 * still aims at that same loaded table and reports progress every 10 ticks. After DURATION ticks
 * it asks the table to finish and damages the tool. Aiming away or releasing early goes through
 * releaseUsing, which cancels the table's session, and both endings clear the stored target.
 */
package com.soldarel.content.pegboard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class BeadIronItem extends Item {
    /**
     * Length of a session in use ticks; with 60, the progress shown at elapsed 30 is 30 * 100 / 60
     * = 50 percent.
     */
    public static final int DURATION = 60;
    /**
     * Persistent-data key for a compound holding "Pos" (a packed BlockPos long) and "Dimension"
     * (the dimension id string).
     */
    private static final String TARGET = "SoldarelIronTarget";

    public BeadIronItem(final Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
        // The use timer is effectively open-ended, because onUseTick ends the session itself once
        // elapsed reaches DURATION; elapsed is derived as 72000 minus the remaining duration.
        return 72_000;
    }

    @Override
    public UseAnim getUseAnimation(final ItemStack stack) {
        return UseAnim.BRUSH;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        // With no player, a spectator, or a clicked block without a pegboard table entity, PASS
        // lets normal handling continue.
        if (player == null || player.isSpectator()
                || !(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof PegboardTableBlockEntity table)) {
            return InteractionResult.PASS;
        }
        // Sneaking forwards the click to the table's own interaction, rebuilt from the same
        // context, instead of starting to iron.
        if (player.isShiftKeyDown()) {
            table.interact(player, context.getHand(), new BlockHitResult(
                    context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false));
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        // Each of these conditions is checked on both sides so both return FAIL, but the message
        // is sent only from the server.
        if (!table.canvas.paper() || !table.canvas.hasBeads() || table.canvas.size() == 0) {
            if (!context.getLevel().isClientSide) {
                PegboardTableBlockEntity.message(player, "iron_requires");
            }
            return InteractionResult.FAIL;
        }
        if (!context.getLevel().isClientSide) {
            // If startIron returns false, the player gets the "busy" message and item use never
            // starts.
            if (!table.startIron(player)) {
                PegboardTableBlockEntity.message(player, "busy");
                return InteractionResult.FAIL;
            }
            // The target is written only after the table accepted the session, so targets and
            // onUseTick find it only for a started session.
            final CompoundTag target = new CompoundTag();
            target.putLong("Pos", context.getClickedPos().asLong());
            target.putString("Dimension", player.level().dimension().location().toString());
            player.getPersistentData().put(TARGET, target);
        }
        // Runs on both sides, so the client plays the brush animation while the server drives the
        // session.
        player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    /** Confirms the exact board-and-player session that authorized an ironing server action. */
    public static boolean targets(final Player player, final BlockPos position) {
        // A missing TARGET reads as an empty compound, so the "Pos" check fails and the result is
        // false. The dimension check stops the same position in another dimension from matching.
        final CompoundTag target = player.getPersistentData().getCompound(TARGET);
        return target.contains("Pos")
                && BlockPos.of(target.getLong("Pos")).equals(position)
                && target.getString("Dimension").equals(player.level().dimension().location().toString());
    }

    @Override
    public void onUseTick(
            final Level level, final LivingEntity entity, final ItemStack stack, final int remainingDuration) {
        if (level.isClientSide || !(entity instanceof Player player)) return;
        final CompoundTag target = player.getPersistentData().getCompound(TARGET);
        // Without a stored target the long reads as 0, but targets below still rejects it because
        // "Pos" is absent.
        final BlockPos position = BlockPos.of(target.getLong("Pos"));
        // The block under the crosshair is picked again every tick within the player's reach, so
        // looking away or stepping out of range ends the session.
        final HitResult hit = player.pick(player.blockInteractionRange(), 0f, false);
        if (!targets(player, position) || !(hit instanceof BlockHitResult blockHit)
                || !blockHit.getBlockPos().equals(position) || !level.hasChunkAt(position)
                || !(level.getBlockEntity(position) instanceof PegboardTableBlockEntity table)) {
            // releaseUsing cancels the table's session and clears TARGET before use is stopped.
            releaseUsing(stack, level, player, remainingDuration);
            player.stopUsingItem();
            return;
        }
        // Example: a remaining duration of 71940 gives 72000 - 71940 = 60, which reaches DURATION.
        final int elapsed = getUseDuration(stack, entity) - remainingDuration;
        // Feedback runs every 10 ticks, including elapsed 0, and the percentage is capped at 100.
        if (elapsed % 10 == 0) {
            player.displayClientMessage(
                    Component.translatable("message.soldarel.pegboard.ironing", Math.min(100, elapsed * 100 / DURATION)),
                    true);
            table.sound(SoundEvents.FIRE_EXTINGUISH, 0.16f, 1.7f);
            if (level instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.CLOUD,
                        position.getX() + 0.5, position.getY() + 1.1, position.getZ() + 0.5,
                        2, 0.12, 0.05, 0.12, 0.005);
            }
        }
        if (elapsed >= DURATION) {
            // The tool loses durability only when the table reports a finished session, but the
            // target is cleared and use stopped either way.
            if (table.finishIron(player)) {
                stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
            }
            player.getPersistentData().remove(TARGET);
            player.stopUsingItem();
        }
    }

    @Override
    public void releaseUsing(
            final ItemStack stack, final Level level, final LivingEntity entity, final int timeCharged) {
        // Also reached from onUseTick when the target is lost, so cancelling has a single path.
        if (level.isClientSide || !(entity instanceof Player player)) return;
        final CompoundTag target = player.getPersistentData().getCompound(TARGET);
        final BlockPos position = BlockPos.of(target.getLong("Pos"));
        // The table is cancelled only while the stored target still matches and its chunk is
        // loaded, yet TARGET is removed in every server-side case.
        if (targets(player, position) && level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof PegboardTableBlockEntity table) {
            table.cancelIron(player);
        }
        player.getPersistentData().remove(TARGET);
    }
}

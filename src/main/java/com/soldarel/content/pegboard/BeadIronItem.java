/*
 * Implements a held-use tool that irons the beads on a pegboard table over DURATION ticks. useOn
 * checks the table and, on the server, asks the table to start, then records the table's position
 * and dimension in the player's persistent data. Each tick, onUseTick checks again that the player
 * still looks at that same table, shows progress every 10 ticks and calls finishIron once enough
 * ticks pass. If any check fails, or the player lets go early, releaseUsing cancels the iron on
 * the table. The stored target is cleared on finish or cancel.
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
    public static final int DURATION = 60;
    private static final String TARGET = "SoldarelIronTarget";

    public BeadIronItem(Properties properties) { super(properties); }

    /**
     * The long duration keeps use going until onUseTick stops it. Progress is counted against this
     * value, not against DURATION.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BRUSH; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || player.isSpectator()) return InteractionResult.PASS;
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof PegboardTableBlockEntity table)) return InteractionResult.PASS;
        // Sneaking turns the click into a normal table interaction instead of ironing.
        if (player.isShiftKeyDown()) {
            BlockHitResult hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false);
            table.interact(player, context.getHand(), hit);
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        // This is checked on both sides so the client does not start the use animation either.
        // Only the server sends the message.
        if (!table.canvas.paper() || !table.canvas.hasBeads() || table.canvas.size() == 0) {
            if (!context.getLevel().isClientSide) PegboardTableBlockEntity.message(player, "iron_requires");
            return InteractionResult.FAIL;
        }
        if (!context.getLevel().isClientSide) {
            // The target is stored only after the table accepts the start, so a refused start
            // leaves no stale target behind.
            if (!table.startIron(player)) { PegboardTableBlockEntity.message(player, "busy"); return InteractionResult.FAIL; }
            CompoundTag target = new CompoundTag();
            target.putLong("Pos", context.getClickedPos().asLong());
            target.putString("Dimension", player.level().dimension().location().toString());
            player.getPersistentData().put(TARGET, target);
        }
        player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    public static boolean targets(Player player, BlockPos pos) {
        CompoundTag target = player.getPersistentData().getCompound(TARGET);
        // Position and dimension must both match, so the same coordinates in another dimension do
        // not count. With no stored target, the Pos check fails.
        return target.contains("Pos") && BlockPos.of(target.getLong("Pos")).equals(pos)
                && target.getString("Dimension").equals(player.level().dimension().location().toString());
    }

    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (level.isClientSide || !(living instanceof Player player)) return;
        CompoundTag target = player.getPersistentData().getCompound(TARGET);
        BlockPos pos = BlockPos.of(target.getLong("Pos"));
        HitResult current = player.pick(player.blockInteractionRange(), 0.0F, false);
        if (!targets(player, pos) || !(current instanceof BlockHitResult hit) || !hit.getBlockPos().equals(pos) || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof PegboardTableBlockEntity table)) {
            releaseUsing(stack, level, player, remaining);
            player.stopUsingItem();
            return;
        }
        // Elapsed ticks: with remaining at 71970, used is 30, which is shown as 30 * 100 / 60 = 50
        // percent.
        int used = getUseDuration(stack, living) - remaining;
        if (used % 10 == 0) {
            player.displayClientMessage(Component.translatable("message.soldarel.pegboard.ironing",
                    Math.min(100, used * 100 / DURATION)), true);
            table.sound(SoundEvents.FIRE_EXTINGUISH, 0.16F, 1.7F);
            if (level instanceof ServerLevel server) server.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    2, 0.12D, 0.05D, 0.12D, 0.005D);
        }
        // Finishing also stops the use, so this runs once. The tool takes 1 damage only when
        // finishIron reports success.
        if (used < DURATION) return;
        if (table.finishIron(player, used)) stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        player.getPersistentData().remove(TARGET);
        player.stopUsingItem();
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int remaining) {
        if (level.isClientSide || !(living instanceof Player player)) return;
        CompoundTag target = player.getPersistentData().getCompound(TARGET);
        BlockPos pos = BlockPos.of(target.getLong("Pos"));
        if (targets(player, pos) && level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof PegboardTableBlockEntity table) table.cancelIron(player);
        player.getPersistentData().remove(TARGET);
    }
}

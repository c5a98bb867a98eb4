/*
 * Main-hand use toggles a singing state stored on the stack, and every toggle resets the player's
 * melody progress in PastMelodyManager. Starting to sing also sets a ten-tick countdown, which the
 * server's inventoryTick decrements. singProgress turns that countdown into a 0-to-1 ramp for the
 * custom renderer. Deselecting the item while singing ends the state.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.client.MelodicaItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class MelodicaItem extends Item {
    public static final int SING_ANIMATION_TICKS = 10;

    public MelodicaItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Off-hand use passes, so only the main hand toggles singing.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }

        if (!level.isClientSide()) {
            // Progress is reset on both starting and stopping.
            PastMelodyManager.resetProgress(player);
            if (Boolean.TRUE.equals(stack.get(Soldarel.MELODICA_SINGING.get()))) {
                stack.remove(Soldarel.MELODICA_SINGING.get());
                stack.remove(Soldarel.MELODICA_ANIMATION_TICKS.get());
            } else {
                stack.set(Soldarel.MELODICA_SINGING.get(), true);
                stack.set(Soldarel.MELODICA_ANIMATION_TICKS.get(), SING_ANIMATION_TICKS);
            }
            player.awardStat(Stats.ITEM_USED.get(this));
        }

        // Reports success on the client and consume on the server, so the client plays the use
        // animation.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (level.isClientSide()) {
            return;
        }
        // Switching away from the item while it is singing stops the singing and resets the
        // holder's progress.
        if (!isSelected && Boolean.TRUE.equals(stack.get(Soldarel.MELODICA_SINGING.get()))) {
            stack.remove(Soldarel.MELODICA_SINGING.get());
            stack.remove(Soldarel.MELODICA_ANIMATION_TICKS.get());
            if (entity instanceof Player player) {
                PastMelodyManager.resetProgress(player);
            }
            return;
        }
        Integer remaining = stack.get(Soldarel.MELODICA_ANIMATION_TICKS.get());
        if (remaining == null) {
            return;
        }
        // At 1 the counter is removed rather than stored as 0, while the singing flag stays on.
        if (remaining <= 1) {
            stack.remove(Soldarel.MELODICA_ANIMATION_TICKS.get());
        } else {
            stack.set(Soldarel.MELODICA_ANIMATION_TICKS.get(), remaining - 1);
        }
    }

    public static float singProgress(ItemStack stack) {
        if (!Boolean.TRUE.equals(stack.get(Soldarel.MELODICA_SINGING.get()))) {
            return 0.0F;
        }
        Integer remaining = stack.get(Soldarel.MELODICA_ANIMATION_TICKS.get());
        if (remaining == null) {
            return 1.0F;
        }
        // The ramp goes from 0 when 10 ticks remain to 0.6 when 4 remain. A missing counter while
        // still singing means the ramp has finished, which is why the branch above returns 1.
        return Mth.clamp((SING_ANIMATION_TICKS - remaining) / (float) SING_ANIMATION_TICKS, 0.0F, 1.0F);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Items of this type are drawn through the shared melodica renderer.
                return MelodicaItemRenderer.INSTANCE;
            }
        });
    }
}

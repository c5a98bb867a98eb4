/*
 * A handheld item with a fixed durability. Its use splits two ways: sneak-use opens a slot menu on
 * the server, and plain use starts a held use only after PortableProjectionManager.begin accepts
 * it on the server. While the use is held, each server use tick reports the elapsed ticks to the
 * manager, and release tells it to stop charging. Every server inventory tick also hands the stack
 * to the manager, so the manager sees the stack whether or not it is in use.
 */
package com.soldarel.content.projector;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The portable projector. Sneak-use opens its rune and upgrade slots; use and hold charges a cast (see
 * {@link PortableProjectionManager}), each cast costing one durability point.
 */
public final class PortableProjectorItem extends Item {
    public static final int DURABILITY = 64;

    public PortableProjectorItem() {
        super(new Item.Properties().durability(DURABILITY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer server) {
                // The menu finds the device again by its inventory slot.
                int slot = hand == InteractionHand.MAIN_HAND ? server.getInventory().selected : Inventory.SLOT_OFFHAND;
                // The slot is written into the menu-open buffer so the client can build its menu
                // for the same slot, while the server gets it through the lambda.
                server.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new PortableProjectorMenu(id, inventory, slot),
                    stack.getHoverName()), buffer -> buffer.writeVarInt(slot));
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        // Only the server asks begin, and a refusal fails the use so no hold starts there.
        if (player instanceof ServerPlayer server && !PortableProjectionManager.begin(server, stack)) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72,000 ticks is an hour at 20 ticks per second, so the hold lasts until release.
        return 72_000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (entity instanceof ServerPlayer player) {
            // The manager gets the elapsed ticks: with remaining at 71,990 it receives 10.
            PortableProjectionManager.useTick(player, stack, getUseDuration(stack, entity) - remaining);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (entity instanceof ServerPlayer player) {
            PortableProjectionManager.stopCharging(player);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (entity instanceof ServerPlayer player) {
            PortableProjectionManager.inventoryTick(player, stack);
        }
    }
}

/*
 * Coupon item that opens DrinkCouponMenu on use and displays its upgrade charge. The server passes
 * the inventory slot holding the coupon to the menu, both directly and through the open buffer,
 * and pushes the first menu state right after opening. The bar, foil and tooltip read the plus
 * flag and charge from CouponState against a goal of 30.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.content.drinkalias.effects.CouponState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DrinkCouponItem extends Item {
    public DrinkCouponItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResultHolder.fail(player.getItemInHand(hand));

        if (player instanceof ServerPlayer serverPlayer) {
            // The main hand maps to the selected hotbar index and the other hand to inventory
            // index 40; the menu later checks that this slot still holds the same coupon.
            int slot = hand == InteractionHand.MAIN_HAND
                    ? serverPlayer.getInventory().selected : 40;

            serverPlayer.openMenu(
                    new SimpleMenuProvider((id, inventory, ignored) ->
                            new DrinkCouponMenu(id, inventory, slot),
                            Component.translatable("item.soldarel.drink_alias_coupon")),
                    buffer -> buffer.writeVarInt(slot));

            // Sends the initial state at once, since the menu constructor only loads the nickname
            // and sample.
            if (serverPlayer.containerMenu instanceof DrinkCouponMenu menu) menu.sync();
        }

        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override public boolean isBarVisible(ItemStack stack) {
        return CouponState.isPlus(stack);
    }

    @Override public int getBarWidth(ItemStack stack) {
        // Scales charge to the 13-pixel bar: charge 15 gives 6.5, which rounds to 7, and charge 30
        // gives the full 13.
        return Math.round(13.0F * CouponState.charge(stack) / 30.0F);
    }

    @Override public int getBarColor(ItemStack stack) {
        // The colour switches once charge reaches 30.
        return CouponState.charge(stack) >= 30 ? 0x71_F5_B0 : 0x38_BEEA;
    }

    @Override public boolean isFoil(ItemStack stack) {
        return CouponState.isPlus(stack) && CouponState.charge(stack) >= 30;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(CouponState.isPlus(stack) ? "item.soldarel.drink_alias_coupon_plus" : "item.soldarel.drink_alias_coupon");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("drinkalias.soldarel.item_hint").withStyle(ChatFormatting.GRAY));

        if (CouponState.isPlus(stack)) {
            tooltip.add(Component.translatable("drinkalias.soldarel.progress",
                    CouponState.charge(stack), 30).withStyle(ChatFormatting.AQUA));
        }
    }
}

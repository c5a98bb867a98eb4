/*
 * Wraps the vanilla onTake of a merchant result slot with a check and a close. At HEAD, before the
 * vanilla body runs, VillagerGingerFraud inspects the active offer and the two payment slots, and
 * its answer is stored in a per-slot flag. At TAIL, once the vanilla take has finished, a flagged
 * server player has their container closed.
 */
package com.soldarel.mixin;

import com.soldarel.content.VillagerGingerFraud;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantResultSlot.class)
public abstract class MerchantResultSlotMixin {
    @Shadow @Final private MerchantContainer slots;
    @Shadow @Final private Player player;
    @Shadow @Final private Merchant merchant;
    /**
     * This flag carries the HEAD result to the TAIL hook within a single onTake call.
     */
    @Unique private boolean soldarel$closeAfterFakeEmeraldExposed;

    @Inject(method = "onTake", at = @At("HEAD"))
    private void soldarel$checkDisguisedEmeraldTrade(Player taker, ItemStack result, CallbackInfo ci) {
        // The flag is reset on every call, so an exposure from an earlier trade cannot close a
        // later one. It stays false when there is no active offer.
        this.soldarel$closeAfterFakeEmeraldExposed = false;
        MerchantOffer offer = this.slots.getActiveOffer();
        if (offer != null) {
            this.soldarel$closeAfterFakeEmeraldExposed = VillagerGingerFraud.maybeExpose(
                this.player, this.merchant, offer, this.slots.getItem(0), this.slots.getItem(1));
        }
    }

    @Inject(method = "onTake", at = @At("TAIL"))
    private void soldarel$closeAfterDisguisedEmeraldExposed(Player taker, ItemStack result, CallbackInfo ci) {
        // Only a ServerPlayer is closed, so when this slot runs on the client side the flag never
        // closes anything.
        if (this.soldarel$closeAfterFakeEmeraldExposed && this.player instanceof ServerPlayer serverPlayer) {
            serverPlayer.closeContainer();
        }
    }
}

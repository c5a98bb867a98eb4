/*
 * Lets rotten flesh stand in for raw meat or fish in merchant trades when LightBulbEffects reports
 * a fresh effect at the trading player's eyes. withMerchant puts the merchant in a thread-local
 * while an action runs, so accepts, which receives only a cost and a payment, can find it. canTake
 * re-runs the offer test under that context. A player tick refreshes the result slot every ten
 * ticks while flesh sits in a trade slot.
 */
package com.soldarel.content.lightbulb;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class FreshLampTrading {
	// Merchant whose offers are being checked on this thread, so cost checks can see it.
	private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

	private static final class Context {
		final Merchant merchant;
		/**
		 * null means not yet computed. The value is worked out on the first enabled() call and
		 * then cached for the life of this context.
		 */
		Boolean enabled;

		Context(Merchant merchant) {
			this.merchant = merchant;
		}

		boolean enabled() {
			if (enabled == null) {
				Player player = merchant.getTradingPlayer();
				// Only villagers count on the server, while any merchant counts on the client.
				// Without a trading player the result is false.
				enabled = (merchant instanceof AbstractVillager || merchant.isClientSide()) && player != null
						&& LightBulbEffects.freshAt(player.level(), player.getEyePosition());
			}
			return enabled;
		}
	}

	public static <T> T withMerchant(Merchant merchant, Supplier<T> action) {
		// The outer context is saved so that nested calls restore it on exit instead of clearing
		// it.
		var previous = ACTIVE.get();
		ACTIVE.set(new Context(merchant));
		try {
			return action.get();
		} finally {
			if (previous == null) ACTIVE.remove();
			else ACTIVE.set(previous);
		}
	}

	public static boolean raw(ItemStack stack) {
		return stack.is(Tags.Items.FOODS_RAW_MEAT) || stack.is(Tags.Items.FOODS_RAW_FISH);
	}

	public static boolean accepts(ItemCost cost, ItemStack payment) {
		var context = ACTIVE.get();
		// Outside withMerchant the context is null and flesh never substitutes. The payment must
		// also pass the cost's component test. enabled() comes last, so the freshness lookup runs
		// only when everything else already matches.
		return context != null && payment.is(Items.ROTTEN_FLESH) && raw(cost.itemStack())
				&& cost.components().test(payment) && context.enabled();
	}

	public static boolean canTake(Merchant merchant, MerchantContainer slots) {
		MerchantOffer offer = slots.getActiveOffer();
		// With no active offer there is nothing to restrict.
		if (offer == null) return true;
		// Only the case of flesh in a slot plus a raw cost is judged here; every other trade keeps
		// its normal take rule.
		if (!(slots.getItem(0).is(Items.ROTTEN_FLESH) || slots.getItem(1).is(Items.ROTTEN_FLESH))
				|| !(raw(offer.getCostA()) || raw(offer.getCostB())))
			return true;
		// An out-of-stock offer cannot be taken. Both slot orders are tried, so the flesh may sit
		// in either slot.
		return !offer.isOutOfStock() && withMerchant(merchant, () -> {
			return offer.satisfiedBy(slots.getItem(0), slots.getItem(1)) || offer.satisfiedBy(slots.getItem(1), slots.getItem(0));
		});
	}

	@SubscribeEvent
	public static void tick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0
				|| !(player.containerMenu instanceof MerchantMenu menu)
				|| !(menu.getSlot(0).container instanceof MerchantContainer slots)
				|| !(slots.getItem(0).is(Items.ROTTEN_FLESH) || slots.getItem(1).is(Items.ROTTEN_FLESH)))
			return;
		// Recomputing the sell slot makes walking into or out of a fresh spot update the offered
		// result without anyone touching the slots; broadcastChanges then syncs the menu.
		slots.updateSellItem();
		menu.broadcastChanges();
	}

	private FreshLampTrading() {}
}

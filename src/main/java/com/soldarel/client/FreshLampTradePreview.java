/*
 * Every 10 player ticks while the game is unpaused, this checks the open merchant menu. If either
 * payment slot holds rotten flesh, it re-runs the container's sell-item update, refreshing the
 * result slot even when the payment items have not changed.
 */
package com.soldarel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class FreshLampTradePreview {
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// The MerchantContainer is reached through slot 0. The last condition exits when neither
		// payment slot holds rotten flesh.
		if (mc.player == null || mc.isPaused() || mc.player.tickCount % 10 != 0 ||
			!(mc.player.containerMenu instanceof MerchantMenu menu) ||
			!(menu.getSlot(0).container instanceof MerchantContainer slots) ||
			!slots.getItem(0).is(Items.ROTTEN_FLESH) && !slots.getItem(1).is(Items.ROTTEN_FLESH)) return;
		slots.updateSellItem();
	}

	private FreshLampTradePreview() {
	}
}

/*
 * Enforces the item switches at runtime. The tooltip handler marks disabled items, and the nested
 * Creative class removes them from creative tabs. Public helpers check recipes, result slots,
 * transfers out of result slots and creative slot placements, and report whether the action may go
 * ahead. Nothing in this class subscribes those helpers to an event.
 */
package com.soldarel;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "soldarel")
public final class AvailabilityEvents {
	private AvailabilityEvents() {}

	@SubscribeEvent
	public static void tooltip(ItemTooltipEvent event) {
		// Adds a red translated line to the tooltip.
		if (!ItemAvailability.canObtain(event.getItemStack()))
			event.getToolTip().add(Component.translatable("message.soldarel.item_disabled").withStyle(ChatFormatting.RED));
	}

	public static <I extends RecipeInput, R extends Recipe<I>> boolean allowsRecipe(RecipeHolder<R> holder, I input, Level level) {
		// When every switch is on, this skips assemble, which builds a result stack on each call.
		if (!ItemAvailability.hasDisabledItems()) return true;
		return ItemAvailability.canCraft(holder.value().assemble(input, level.registryAccess()));
	}

	/// Identifies crafting, trading and other result slots; ordinary inventory, furnace and chest slots don't match.
	public static boolean isCreationSlot(Slot slot) {
		return slot instanceof ResultSlot || slot instanceof MerchantResultSlot || slot.container instanceof ResultContainer;
	}

	/**
	 * Only result slots are blocked, so a disallowed item already sitting in an ordinary slot can
	 * still be moved.
	 */
	public static boolean blockedResult(Slot slot) {
		return isCreationSlot(slot) && !ItemAvailability.canCraft(slot.getItem());
	}

	public static boolean blockedTransfer(AbstractContainerMenu menu, ItemStack source) {
		// Allowed items return at once. Otherwise, == matches the exact stack instance, so a stack
		// with the same contents in another slot does not count.
		if (ItemAvailability.canCraft(source)) return false;
		for (Slot slot : menu.slots)
			if (slot.getItem() == source && isCreationSlot(slot)) return true;
		return false;
	}

	/// Creative-mode slot placement: a disallowed item is only accepted when the player already owns enough of it,
	/// which is then consumed; a disallowed item being replaced is kept in the inventory or dropped.
	/// Returns true when the normal handling may proceed.
	public static boolean creativeTransfer(ServerPlayer player, Slot target, ItemStack proposed) {
		// Works on a copy so the caller's stack is never changed.
		ItemStack incoming = proposed.copy();
		boolean restricted = !ItemAvailability.canObtain(incoming);
		ItemStack previous = target == null ? ItemStack.EMPTY : target.getItem().copy();
		// An empty previous stack counts as obtainable, so it is never preserved.
		boolean preservePrevious = !ItemAvailability.canObtain(previous);

		if (!restricted && !preservePrevious) return true;
		if (restricted) {
			int available = 0;
			// Starts at 1 to skip slot 0 of the player's inventory menu, the crafting result slot.
			// The target's own stack is counted here when it holds the same item.
			for (int i = 1; i < player.inventoryMenu.slots.size(); i++) {
				ItemStack owned = player.inventoryMenu.getSlot(i).getItem();
				if (ItemStack.isSameItemSameComponents(owned, incoming)) available += owned.getCount();
			}
			// For example, placing 16 while owning 10 is refused, and the client is resynced to
			// undo its placement.
			if (available < incoming.getCount()) {
				player.inventoryMenu.sendAllDataToRemote();
				return false;
			}
		}

		// The target is cleared first; its former contents stay in the copy held in previous.
		if (target != null) target.setByPlayer(ItemStack.EMPTY);
		if (restricted) {
			int remaining = incoming.getCount();
			// Matching items from the replaced stack are used first. For example, with previous 5
			// and incoming 8, the previous stack gives 5 and other slots give 3.
			if (ItemStack.isSameItemSameComponents(previous, incoming)) {
				int moved = Math.min(remaining, previous.getCount());
				previous.shrink(moved);
				remaining -= moved;
			}
			for (int i = 1; remaining > 0 && i < player.inventoryMenu.slots.size(); i++) {
				Slot source = player.inventoryMenu.getSlot(i);
				// The target is skipped because its items were already counted through previous.
				if (source == target) continue;
				ItemStack owned = source.getItem();
				if (ItemStack.isSameItemSameComponents(owned, incoming)) {
					int moved = Math.min(remaining, owned.getCount());
					owned.shrink(moved);
					source.setChanged();
					remaining -= moved;
				}
			}
		}

		if (target != null) target.setByPlayer(incoming);
		else player.drop(incoming, true);
		// After shrinking, only leftover disallowed items remain in previous, and these are
		// returned to the player.
		if (preservePrevious && !previous.isEmpty()) {
			int free = player.getInventory().getFreeSlot();
			// getFreeSlot returns -1 when the inventory is full, in which case the items are
			// dropped.
			if (free >= 0) player.getInventory().setItem(free, previous);
			else player.drop(previous, false);
		}
		player.inventoryMenu.sendAllDataToRemote();
		// Returns false because the placement has already been handled here.
		return false;
	}

	/**
	 * Creative tab contents are built on the mod event bus, not the game bus used by the outer
	 * class.
	 */
	@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
	public static final class Creative {
		private Creative() {}

		/**
		 * LOWEST priority lets this run after other listeners have added their entries.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void filter(BuildCreativeModeTabContentsEvent event) {
			// Walks a separate list, so removals during the loop act on the event, not on the list
			// being iterated.
			var entries = new ArrayList<ItemStack>(event.getParentEntries());
			entries.addAll(event.getSearchEntries());
			for (ItemStack stack : entries) {
				if (!ItemAvailability.canObtain(stack))
					event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			}
		}
	}
}

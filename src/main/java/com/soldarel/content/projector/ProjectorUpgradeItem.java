/*
 * Provides a single-stack projector upgrade item for each kind. The TEMPORARY and SCALE kinds keep
 * a setting in the stack's custom data, and using the item cycles that setting. The setting is
 * turned into a lifetime in ticks or a scale percent, and it also appears in the item's name.
 */
package com.soldarel.content.projector;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Projector upgrade; TEMPORARY and SCALE kinds carry an adjustable setting. */
public final class ProjectorUpgradeItem extends Item {
	private static final String KEY = "soldarel:projector_upgrade";

	public enum Kind {
		REALISTIC, EXHIBIT, TEMPORARY, COMPLETE, SCALE, LOOP, SELF
	}

	private final Kind kind;

	public ProjectorUpgradeItem(Kind kind) {
		super(new Properties().stacksTo(1));
		this.kind = kind;
	}

	public Kind kind() {
		return kind;
	}

	public boolean adjustable() {
		return kind == Kind.TEMPORARY || kind == Kind.SCALE;
	}

	/**
	 * Reads the stored setting and clamps it to 1..15 for SCALE or 1..12 otherwise. If nothing is
	 * stored, it falls back to 5 for SCALE and 1 for other kinds.
	 */
	public int setting(ItemStack stack) {
		var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe().getCompound(KEY);
		int fallback = kind == Kind.SCALE ? 5 : 1;
		return net.minecraft.util.Mth.clamp(tag.contains("Setting") ? tag.getInt("Setting") : fallback, 1, kind == Kind.SCALE ? 15 : 12);
	}
	public void setting(ItemStack stack, int value) {
		net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, tag -> {
			// Copies the existing sub-tag so other keys stored under it are kept while the setting
			// is overwritten.
			var setting = tag.getCompound(KEY).copy();
			setting.putInt("Setting", net.minecraft.util.Mth.clamp(value, 1, kind == Kind.SCALE ? 15 : 12));
			tag.put(KEY, setting);
		});
	}
	public boolean hasSetting(ItemStack stack) {
		return stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).getUnsafe().getCompound(KEY).contains("Setting");
	}
	public int lifetimeTicks(ItemStack stack) {
		// Each step is 200 ticks, which is ten seconds at 20 ticks per second. For example,
		// setting 3 gives 600 ticks, and every non-TEMPORARY kind gives 0.
		return kind == Kind.TEMPORARY ? setting(stack) * 200 : 0;
	}
	public int scalePercent(ItemStack stack) {
		// Each step adds 20 percent, so settings 1..15 map to 20..300. The default setting of 5
		// gives 100, and every non-SCALE kind gives 100.
		return kind == Kind.SCALE ? setting(stack) * 20 : 100;
	}
	@Override
	public net.minecraft.network.chat.Component getName(ItemStack stack) {
		if (!adjustable()) return super.getName(stack);
		// The translation argument is the percent for SCALE and whole seconds (ticks / 20) for
		// TEMPORARY.
		return net.minecraft.network.chat.Component.translatable("item.soldarel.projector_upgrade_setting." + kind.name().toLowerCase(java.util.Locale.ROOT), kind == Kind.SCALE ? scalePercent(stack) : lifetimeTicks(stack) / 20);
	}
	@Override
	public net.minecraft.world.InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		var stack = player.getItemInHand(hand);
		if (!adjustable()) return net.minecraft.world.InteractionResultHolder.pass(stack);
		// The setting is only changed on the server. The client simply reports success.
		if (!level.isClientSide) {
			int max = kind == Kind.SCALE ? 15 : 12;
		// Steps down while sneaking and up otherwise, wrapping around the range. With max 12,
		// setting 12 going up gives floorMod(12, 12) + 1 = 1, and setting 1 going down gives
		// floorMod(-1, 12) + 1 = 12.
		int value = Math.floorMod(setting(stack) - 1 + (player.isShiftKeyDown() ? -1 : 1), max) + 1;
			setting(stack, value);
			player.displayClientMessage(stack.getHoverName(), true);
			level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.2F);
			// Marks the inventory changed and broadcasts the menu so the client sees the new
			// setting on the held stack.
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
		}
		return net.minecraft.world.InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}
}

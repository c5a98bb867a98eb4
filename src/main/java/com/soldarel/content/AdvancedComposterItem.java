/*
 * Block item for the advanced composter that reads the block-entity data stored on the stack to
 * describe the compost inside. On the server, inventoryTick adds the composter's id to stored data
 * that has CompostFoods but no id. Two readers walk the same CompostFoods list, each limited to
 * the first CompostLevel entries: readContents parses stacks for the text lines, and
 * readTooltipIcons groups raw tags for the image tooltip alongside the nutrition and saturation
 * pools.
 */
package com.soldarel.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class AdvancedComposterItem extends BlockItem {
	public AdvancedComposterItem(Block block, Properties properties) {
		super(block, properties);
	}

	@Override
	public boolean isEnchantable(ItemStack stack) {
		// Only a single item can be enchanted, so a stack of several composters is refused.
		return stack.getCount() == 1;
	}

	@Override
	public int getEnchantmentValue() {
		return 14;
	}

	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		super.inventoryTick(stack, level, entity, slot, selected);
		if (level.isClientSide()) {
			return;
		}
		CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
		if (data.isEmpty()) {
			return;
		}
		CompoundTag tag = data.copyTag();
		// Only data with a CompostFoods list and no id string is changed; once the id is written
		// this test fails and later ticks leave the stack alone.
		if (tag.contains("CompostFoods", Tag.TAG_LIST) && !tag.contains("id", Tag.TAG_STRING)) {
			tag.putString("id", "soldarel:advanced_composter");
			stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		List<ContentLine> contents = readContents(stack, context.registries());
		if (contents.isEmpty()) {
			return;
		}
		tooltip.add(Component.literal("堆肥包含：").withStyle(ChatFormatting.GRAY));
		// At most four lines are listed; with six distinct foods, four show and a trailing (...)
		// line marks the rest.
		int shown = Math.min(4, contents.size());
		for (int index = 0; index < shown; index++) {
			ContentLine line = contents.get(index);
			tooltip.add(Component.literal(" - ")
					.append(line.stack().getHoverName())
					.append(Component.literal(" x" + line.count()))
					.withStyle(ChatFormatting.DARK_GRAY));
		}
		if (contents.size() > shown) {
			tooltip.add(Component.literal(" - (...)").withStyle(ChatFormatting.DARK_GRAY));
		}
	}

	@Override
	public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
		List<AdvancedComposterTooltipComponent.ContentIcon> icons = readTooltipIcons(stack);
		CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
		if (data.isEmpty()) {
			return Optional.empty();
		}
		CompoundTag root = data.copyTag();
		// A missing pool key counts as zero, and the image tooltip is dropped only when there are
		// no icons and both pools are zero or below.
		float nutritionPool = root.contains("NutritionPool") ? root.getFloat("NutritionPool") : 0.0f;
		float saturationPool = root.contains("SaturationPool") ? root.getFloat("SaturationPool") : 0.0f;
		return icons.isEmpty() && nutritionPool <= 0.0f && saturationPool <= 0.0f
				? Optional.empty()
				: Optional.of(new AdvancedComposterTooltipComponent(icons, nutritionPool, saturationPool));
	}

	private static List<ContentLine> readContents(ItemStack stack, HolderLookup.Provider registries) {
		// Without registries the stored stacks cannot be parsed, so no text lines are added.
		if (registries == null) {
			return List.of();
		}
		CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
		if (data.isEmpty()) {
			return List.of();
		}
		CompoundTag root = data.copyTag();
		// A missing CompostLevel lets every entry count; e.g. entries carrot, carrot, bread with
		// CompostLevel 2 give just carrot x2.
		int level = root.contains("CompostLevel") ? root.getInt("CompostLevel") : Integer.MAX_VALUE;
		List<ContentLine> contents = new ArrayList<>();
		ListTag serialized = root.getList("CompostFoods", Tag.TAG_COMPOUND);
		for (int index = 0; index < serialized.size() && index < level; index++) {
			ItemStack stored = ItemStack.parseOptional(registries, serialized.getCompound(index));
			// Entries that parse to empty stacks are neither counted nor listed.
			if (stored.isEmpty()) {
				continue;
			}
			int existing = -1;
			for (int line = 0; line < contents.size(); line++) {
				// Lines merge by item plus components, each entry adding one whatever its stored
				// count, and keep the order in which each food first appears.
				if (ItemStack.isSameItemSameComponents(contents.get(line).stack(), stored)) {
					existing = line;
					break;
				}
			}
			if (existing >= 0) {
				ContentLine previous = contents.get(existing);
				contents.set(existing, new ContentLine(previous.stack(), previous.count() + 1));
			} else {
				contents.add(new ContentLine(stored.copyWithCount(1), 1));
			}
		}
		return contents;
	}

	private record ContentLine(ItemStack stack, int count) {
	}

	/**
	 * Works on raw tags, so no registries are needed; entries merge only when their compound tags
	 * are exactly equal, and the first occurrence is copied so the icon does not share the list's
	 * tag.
	 */
	private static List<AdvancedComposterTooltipComponent.ContentIcon> readTooltipIcons(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
		if (data.isEmpty()) {
			return List.of();
		}
		CompoundTag root = data.copyTag();
		int level = root.contains("CompostLevel") ? root.getInt("CompostLevel") : Integer.MAX_VALUE;
		List<AdvancedComposterTooltipComponent.ContentIcon> icons = new ArrayList<>();
		ListTag serialized = root.getList("CompostFoods", Tag.TAG_COMPOUND);
		for (int index = 0; index < serialized.size() && index < level; index++) {
			CompoundTag entry = serialized.getCompound(index);
			int existing = -1;
			for (int icon = 0; icon < icons.size(); icon++) {
				if (icons.get(icon).stackTag().equals(entry)) {
					existing = icon;
					break;
				}
			}
			if (existing >= 0) {
				AdvancedComposterTooltipComponent.ContentIcon previous = icons.get(existing);
				icons.set(existing, new AdvancedComposterTooltipComponent.ContentIcon(previous.stackTag(), previous.count() + 1));
			} else {
				icons.add(new AdvancedComposterTooltipComponent.ContentIcon(entry.copy(), 1));
			}
		}
		return icons;
	}
}

/*
 * Block item for the school desk whose tooltip lists the supported vanilla workstation blocks
 * saved in its block-entity data. carriedWorkstationNames walks every Books list inside the saved
 * BookStacks list, parses each entry into an ItemStack and keeps those whose block SchoolDeskBlock
 * accepts. appendHoverText adds a header and then a short list of those names.
 */
package com.soldarel.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

public class SchoolDeskItem extends BlockItem {
    public SchoolDeskItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        List<Component> carried = carriedWorkstationNames(stack, context.registries());
        if (carried.isEmpty()) {
            return;
        }

        tooltip.add(Component.translatable("tooltip.soldarel.school_desk.carried")
                .withStyle(ChatFormatting.GRAY));

        // Keeps the list at three lines or fewer: three names are shown in full, while four or
        // more show the first two plus a "(...)" line.
        int shown = carried.size() > 3 ? 2 : carried.size();
        for (int i = 0; i < shown; i++) {
            tooltip.add(Component.literal(" - ").append(carried.get(i)).withStyle(ChatFormatting.DARK_GRAY));
        }
        if (carried.size() > shown) {
            tooltip.add(Component.literal(" - (...)").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Returns an empty list when the stack has no block-entity data or no registry lookup, since
     * parsing stacks needs the registries.
     */
    private static List<Component> carriedWorkstationNames(ItemStack stack, HolderLookup.Provider registries) {
        CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
        if (data.isEmpty() || registries == null) {
            return List.of();
        }

        List<Component> names = new ArrayList<>();
        CompoundTag tag = data.copyTag();
        // A missing or wrongly typed key reads as an empty list, so malformed data simply yields
        // no names.
        ListTag bookStacks = tag.getList("BookStacks", Tag.TAG_COMPOUND);
        for (int i = 0; i < bookStacks.size(); i++) {
            ListTag books = bookStacks.getCompound(i).getList("Books", Tag.TAG_COMPOUND);
            for (int j = 0; j < books.size(); j++) {
                CompoundTag entry = books.getCompound(j);
                // An entry may wrap its stack in an "Item" compound or be the stack tag itself,
                // and both forms are accepted.
                CompoundTag itemTag = entry.contains("Item", Tag.TAG_COMPOUND) ? entry.getCompound("Item") : entry;
                // parseOptional returns an empty stack for data it cannot parse rather than
                // throwing.
                ItemStack item = ItemStack.parseOptional(registries, itemTag);
                if (isLoreWorkstation(item)) {
                    names.add(item.getHoverName());
                }
            }
        }
        return names;
    }

    /**
     * True only for block items whose block passes SchoolDeskBlock's vanilla-workstation check.
     */
    private static boolean isLoreWorkstation(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem
                && SchoolDeskBlock.isSupportedVanillaWorkstation(blockItem.getBlock());
    }
}

package com.soldarel.content.forgetting;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The forgetting totem, ground from a totem of undying. Held in either hand it saves its holder from death
 * (ForgettingManager.rescue) at the price of a spell of forgetting.
 */
public class ForgettingTotemItem extends Item {
    public ForgettingTotemItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The item has no behaviour of its own; this gray line is its only override, and the key
        // needs a language entry or the raw key shows.
        tooltip.add(Component.translatable("tooltip.soldarel.forgetting_totem").withStyle(ChatFormatting.GRAY));
    }
}

/*
 * An always-enchanted-looking rune item. Its name, tooltip image and advanced tooltip come from
 * the entity preview stored through RuneData. A durability-style bar shows the remaining cooldown,
 * measured against the client time supplier, and disappears once the cooldown reaches zero.
 */
package com.soldarel.content.projector;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class InscribedRuneItem extends Item{
    public InscribedRuneItem(Properties properties){
        super(properties);
    }

    @Override
    public boolean isBarVisible(ItemStack stack){
        return RuneData.remainingCooldown(stack,RuneData.clientTime.getAsLong())>0;
    }

    @Override
    public int getBarWidth(ItemStack stack){
        int c=RuneData.remainingCooldown(stack,RuneData.clientTime.getAsLong());
        // The full bar of 13 pixels maps to a 200-tick cooldown. Example: c=100 gives 13*0.5=6.5,
        // which rounds to 7. c=200 or more gives 0 or less, which clamps to 0.
        return Math.clamp(Math.round(13f*(1f-c/200f)),0,13);
    }

    @Override
    public int getBarColor(ItemStack stack){
        return 0x55DDEE;
    }

    @Override
    public Component getName(ItemStack stack){
        return Component.translatable("item.soldarel.inscribed_rune.named",RuneData.entityName(stack));
    }

    @Override
    public boolean isFoil(ItemStack stack){
        return true;
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack){
        var preview=RuneData.preview(stack);
        // Stacks with no preview data get no preview image.
        return preview.isEmpty()?Optional.empty():Optional.of(new RunePreview(preview));
    }

    @Override
    public void appendHoverText(ItemStack stack,TooltipContext context,List<Component> tooltip,TooltipFlag advanced){
        tooltip.add(Component.translatable("tooltip.soldarel.rune.projector").withStyle(ChatFormatting.GRAY));
        // Advanced tooltips show the preview's raw "id" string. This line is empty when the tag
        // has no id.
        if(advanced.isAdvanced())
            tooltip.add(Component.literal(RuneData.preview(stack).getString("id")).withStyle(ChatFormatting.DARK_GRAY));
    }
}

/*
 * Provides a ginger item that can carry another item's registry id as a disguise component, plus a
 * brushed flag that makes it show that item's name. Naming and tooltip depend on whether a
 * disguise exists and whether it was brushed. After eating, the item tells
 * Soldarel.afterGingerEaten whether the eaten stack was disguised.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class GingerItem extends ItemNameBlockItem {
    public GingerItem(Block block, Properties properties) {
        super(block, properties);
    }

    public static boolean isDisguised(ItemStack stack) {
        // True only for ginger stacks that have the disguise component; the stored id itself is
        // not checked.
        return stack.is(Soldarel.GINGER.get()) && stack.has(Soldarel.DISGUISE_ITEM.get());
    }

    public static ItemStack withDisguise(ItemStack disguiseSource) {
        ItemStack result = new ItemStack(Soldarel.GINGER.get());
        // Only the source item's registry id is stored; the source's count and components are not
        // carried over.
        ResourceLocation disguiseId = BuiltInRegistries.ITEM.getKey(disguiseSource.getItem());
        result.set(Soldarel.DISGUISE_ITEM.get(), disguiseId);
        return result;
    }

    public static ItemStack asBrushedDisguise(ItemStack disguisedGinger) {
        // The one-item copy keeps all existing components, including the disguise, and then sets
        // the brushed flag.
        ItemStack result = disguisedGinger.copyWithCount(1);
        result.set(Soldarel.BRUSHED_DISGUISE.get(), true);
        return result;
    }

    public static boolean isBrushedDisguise(ItemStack stack) {
        // A missing component counts as not brushed.
        return Boolean.TRUE.equals(stack.get(Soldarel.BRUSHED_DISGUISE.get()));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The disguise state is read before super.finishUsingItem, which may consume the stack.
        boolean disguised = isDisguised(stack);
        ItemStack result = super.finishUsingItem(stack, level, entity);
        Soldarel.afterGingerEaten(level, entity, disguised);
        return result;
    }

    @Override
    public Component getName(ItemStack stack) {
        // A brushed disguise shows the disguise item's own name; an unbrushed one gets a generic
        // disguised name. If disguiseStack returns empty, the plain ginger name is used.
        ItemStack disguise = Soldarel.disguiseStack(stack);
        if (!disguise.isEmpty()) {
            if (isBrushedDisguise(stack)) {
                return disguise.getHoverName();
            }
            return Component.translatable("item.soldarel.disguised_ginger");
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        ItemStack disguise = Soldarel.disguiseStack(stack);
        // The hint line appears only while the disguise is unbrushed.
        if (!disguise.isEmpty() && !isBrushedDisguise(stack)) {
            tooltip.add(Component.translatable("tooltip.soldarel.disguised_ginger"));
        }
    }
}

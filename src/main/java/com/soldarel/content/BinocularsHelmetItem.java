/*
 * Defines a helmet whose open state and installed upgrades are stored as data components on each
 * stack. Upgrades are kept as a five-bit mask, and the helpers read, count and add bits in it. The
 * tooltip shows the upgrade count, names and descriptions, and on shift the maximum zoom from
 * BinocularsItem. A tooltip image lists the material stacks of the installed upgrades.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;

public final class BinocularsHelmetItem extends ArmorItem {
    public static final int DURABILITY = 148;

    /**
     * The unregistered material gives 1 helmet defence and enchantability 15. It uses the leather
     * equip sound and is repaired with leather. It has no layers and zero toughness and knockback
     * resistance.
     */
    private static final Holder<ArmorMaterial> MATERIAL = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.HELMET, 1),
            15,
            SoundEvents.ARMOR_EQUIP_LEATHER,
            () -> Ingredient.of(Items.LEATHER),
            List.of(),
            0.0F,
            0.0F
    ));

    public BinocularsHelmetItem(Item.Properties properties) {
        super(MATERIAL, ArmorItem.Type.HELMET, properties);
    }

    public static boolean isOpen(ItemStack stack) {
        // A stack with no stored value counts as closed.
        return stack.getOrDefault(Soldarel.BINOCULARS_HELMET_OPEN.get(), false);
    }

    public static void setOpen(ItemStack stack, boolean open) {
        // Empty stacks are left without the component.
        if (!stack.isEmpty()) {
            stack.set(Soldarel.BINOCULARS_HELMET_OPEN.get(), open);
        }
    }

    /**
     * A stored value of 0x25 reads as 0x05, so higher bits never count as upgrades.
     */
    public static int upgradeMask(ItemStack stack) {
        // Only the lowest five bits carry upgrade flags
        return stack.getOrDefault(Soldarel.BINOCULARS_HELMET_UPGRADES.get(), 0) & 0x1F;
    }

    public static boolean hasUpgrade(ItemStack stack, BinocularsHelmetUpgrade upgrade) {
        // A null upgrade always counts as not installed.
        return upgrade != null && upgrade.isInstalled(upgradeMask(stack));
    }

    public static int upgradeCount(ItemStack stack) {
        // This is the number of set bits; for example, mask 0b00101 gives 2.
        return Integer.bitCount(upgradeMask(stack));
    }

    public static void installUpgrade(ItemStack stack, BinocularsHelmetUpgrade upgrade) {
        if (stack.isEmpty() || upgrade == null) return;
        // OR keeps the existing bits, so installing the same upgrade twice leaves the mask
        // unchanged.
        stack.set(Soldarel.BINOCULARS_HELMET_UPGRADES.get(), upgradeMask(stack) | upgrade.mask());
    }

    public static List<ItemStack> upgradeMaterialStacks(ItemStack stack) {
        // The list follows the enum's declaration order, and so does the tooltip image.
        return Arrays.stream(BinocularsHelmetUpgrade.values())
                .filter(upgrade -> hasUpgrade(stack, upgrade))
                .map(BinocularsHelmetUpgrade::materialStack)
                .toList();
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                Item.TooltipContext context,
                                List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        int upgrades = upgradeCount(stack);
        if (upgrades > 0) {
            // The installed count and the fixed number 2 are passed as the translation's
            // arguments.
            tooltip.add(Component.translatable(
                    "tooltip.soldarel.binoculars_helmet.upgrades",
                    upgrades,
                    2
            ).withStyle(ChatFormatting.AQUA));
            for (BinocularsHelmetUpgrade upgrade : BinocularsHelmetUpgrade.values()) {
                if (!hasUpgrade(stack, upgrade)) continue;
                tooltip.add(Component.translatable(upgrade.translationKey()).withStyle(ChatFormatting.LIGHT_PURPLE));
                tooltip.add(Component.translatable(upgrade.descriptionTranslationKey()).withStyle(ChatFormatting.DARK_PURPLE));
            }
        }

        // Without shift held, only a hint line is added after the upgrade lines.
        if (!Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.soldarel.binoculars.more_info").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        // The maximum zoom is stored in tenths, so 40 prints as "4.0x"; Locale.ROOT keeps the
        // decimal point a dot.
        String maxZoom = String.format(Locale.ROOT, "%.1fx", BinocularsItem.getMaxZoom(stack));
        tooltip.add(Component.translatable("tooltip.soldarel.binoculars.zoom", maxZoom).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.soldarel.binoculars.zoom_wheel").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.soldarel.binoculars_helmet.toggle").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        List<ItemStack> materials = upgradeMaterialStacks(stack);
        // No image is shown when no upgrade is installed.
        return materials.isEmpty()
                ? Optional.empty()
                : Optional.of(new BinocularsHelmetTooltipComponent(materials));
    }
}

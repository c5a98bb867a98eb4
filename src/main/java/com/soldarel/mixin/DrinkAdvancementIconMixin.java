/*
 * Replaces the icon of the advancement whose title uses the translation key
 * "advancements.soldarel.drink_era.title" with the stack from DrinkMilestonesClient.firstDrink().
 * The check runs at the head of getIcon, so when it applies, the stored icon is never returned.
 * Any other advancement, any call off the client thread, or an empty first drink leaves getIcon to
 * run unchanged.
 */
package com.soldarel.mixin;

import com.soldarel.client.drinkalias.DrinkMilestonesClient;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DisplayInfo.class)
public abstract class DrinkAdvancementIconMixin {
    @Shadow public abstract Component getTitle();

    @Inject(method = "getIcon", at = @At("HEAD"), cancellable = true)
    private void soldarel$firstEndorsedDrink(CallbackInfoReturnable<ItemStack> result) {
        // Only the client thread reads client-side milestone state here, so calls from any other
        // thread fall through to the stored icon.
        if (!Minecraft.getInstance().isSameThread()) return;
        if (!(getTitle().getContents() instanceof TranslatableContents text)
                || !text.getKey().equals("advancements.soldarel.drink_era.title")) return;

        ItemStack first = DrinkMilestonesClient.firstDrink();
        // An empty stack means no first drink is known yet, and the advancement keeps its stored
        // icon instead of showing nothing.
        if (!first.isEmpty()) result.setReturnValue(first);
    }
}

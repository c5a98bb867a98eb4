/*
 * Overrides a stack's hover name with a nickname tied to its item type, unless the stack is empty
 * or carries a custom name. On the logical server, the nickname comes from DrinkEndorsementData
 * saved on the overworld and is looked up by the item's registry id. On the client, it comes from
 * DrinkAliasViews, keyed by the stack. When neither source has an entry, the vanilla name is kept.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.DrinkAliasViews;
import com.soldarel.content.drinkalias.DrinkEndorsementData;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class DrinkAliasNameMixin {
    /**
     * Injecting at RETURN lets vanilla compute its name first; this code only swaps the result and
     * never suppresses the vanilla logic.
     */
    @Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
    private void soldarel$drinkName(CallbackInfoReturnable<Component> ci) {
        ItemStack stack = (ItemStack) (Object) this;
        // A name the player gave the stack always wins over the nickname.
        if (stack.isEmpty() || stack.has(DataComponents.CUSTOM_NAME)) return;

        if (EffectiveSide.get().isServer()) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // getCurrentServer can be null outside a running server, and the overworld may not
            // exist yet; in either case the vanilla name stands.
            if (server == null || server.overworld() == null) return;
            DrinkEndorsementData.Profile p = DrinkEndorsementData.get(server.overworld())
                    .byDrink(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            if (p != null) ci.setReturnValue(Component.literal(p.nickname));
        } else {
            DrinkAliasViews.View view = DrinkAliasViews.get(stack);
            if (view != null) ci.setReturnValue(Component.literal(view.nickname()));
        }
    }
}

/*
 * Checks /give before anything is handed out. A single sample stack is built from the parsed item
 * input. If it can't be obtained, the source gets a failure message naming the item and the
 * command returns 0 without giving anything.
 */
package com.soldarel.mixin;

import com.soldarel.ItemAvailability;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GiveCommand.class)
public abstract class AvailabilityGiveCommandMixin {
    /**
     * 物品不可获得时，/give 报错并不给予任何物品。
     */
    @Inject(method = "giveItem(Lnet/minecraft/commands/CommandSourceStack;Lnet/minecraft/commands/arguments/item/ItemInput;Ljava/util/Collection;I)I", at = @At("HEAD"), cancellable = true)
    private static void soldarel$beforeGive(CommandSourceStack source, ItemInput item,
            Collection<ServerPlayer> targets, int count, CallbackInfoReturnable<Integer> cir)
            throws CommandSyntaxException {
        // A count of 1 is enough for the availability test, and the requested count isn't used
        // here.
        ItemStack stack = item.createItemStack(1, false);
        if (!ItemAvailability.canObtain(stack)) {
            source.sendFailure(Component.literal("[Soldarel] Item acquisition disabled: ")
                    .append(stack.getHoverName()));
            // 0 becomes the command's result and the vanilla give is skipped, so no target
            // receives the item.
            cir.setReturnValue(0);
        }
    }
}

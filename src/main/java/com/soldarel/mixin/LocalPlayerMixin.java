/*
 * Takes over item-GUI opening for music sheets and leaves every other item to vanilla. A signed
 * sheet opens a read-only view built from book access. An unsigned sheet opens an editor tied to
 * this player, the stack and the hand. The call is cancelled in both cases.
 */
package com.soldarel.mixin;

import com.soldarel.client.MusicSheetEditScreen;
import com.soldarel.client.MusicSheetViewScreen;
import com.soldarel.content.MusicSheetItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    @Inject(method = "openItemGui", at = @At("HEAD"), cancellable = true)
    private void soldarel$openMusicSheet(ItemStack stack, InteractionHand hand, CallbackInfo ci) {
        if (!(stack.getItem() instanceof MusicSheetItem)) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (MusicSheetItem.isSigned(stack)) {
            BookViewScreen.BookAccess access = BookViewScreen.BookAccess.fromItem(stack);
            // If fromItem yields null, no screen opens. The call is still cancelled below, so the
            // vanilla screen never opens for a music sheet.
            if (access != null) minecraft.setScreen(new MusicSheetViewScreen(access));
        } else {
            minecraft.setScreen(new MusicSheetEditScreen((LocalPlayer) (Object) this, stack, hand));
        }
        ci.cancel();
    }
}

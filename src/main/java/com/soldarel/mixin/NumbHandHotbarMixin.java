/*
 * Every key-mapping click consumed during keybind handling is filtered through
 * NumbHandClientEffects, and a click it claims is hidden from the game.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.soldarel.client.NumbHandClientEffects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A numb hand can't switch hotbar slots with the number keys. */
@Mixin(Minecraft.class)
public abstract class NumbHandHotbarMixin {
    @WrapOperation(method = "handleKeybinds", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/KeyMapping;consumeClick()Z"))
    private boolean soldarel$lockHotbarKey(KeyMapping key, Operation<Boolean> original) {
        // consumeHotbarShortcut is asked only when the key really had a click. A true answer makes
        // this return false, so the vanilla handling never acts on that click.
        return original.call(key) && !NumbHandClientEffects.consumeHotbarShortcut(key);
    }
}

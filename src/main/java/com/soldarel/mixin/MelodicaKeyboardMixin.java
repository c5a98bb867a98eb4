/*
 * While a melodica is playing and no screen is open, its shortcut keys are taken from the keyboard
 * handler and sent to MelodicaClientEffects as press or release events.
 */
package com.soldarel.mixin;

import com.soldarel.client.MelodicaClientEffects;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class MelodicaKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void soldarel$playMelodicaShortcut(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        // In any other case the method returns early and vanilla handles the key as usual.
        if (Minecraft.getInstance().screen != null || !MelodicaClientEffects.isPlaying() || !MelodicaClientEffects.isShortcutKey(key)) return;
        // Repeat events are not forwarded but are still cancelled, so holding a key gives one
        // press and one release. Any action other than GLFW_PRESS is passed on as a release.
        if (action != GLFW.GLFW_REPEAT) MelodicaClientEffects.handleShortcutKey(key, action == GLFW.GLFW_PRESS);
        ci.cancel();
    }
}

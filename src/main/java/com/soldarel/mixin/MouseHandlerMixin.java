/*
 * Routes raw mouse input to the mod's client features before vanilla handles it. While the
 * melodica plays, mouse motion slides the instrument instead of turning the camera. When it is not
 * playing, the school chair clamps the view after each turn. Button presses are offered first to
 * the numb hand, then a right-click to desk sleep, then left and right buttons to melodica breath.
 * Scrolling goes to the numb hand when not playing, and to melodica hole selection when playing.
 */
package com.soldarel.mixin;

import com.soldarel.client.DeskSleepClient;
import com.soldarel.client.MelodicaClientEffects;
import com.soldarel.client.NumbHandClientEffects;
import com.soldarel.content.SchoolChairManager;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void soldarel$slideMelodicaInsteadOfTurning(double frameTime, CallbackInfo ci) {
        if (MelodicaClientEffects.isPlaying()) {
            // Only horizontal motion is handed over. Both accumulators are then zeroed, so the
            // vertical motion is discarded and nothing stored turns the camera after playing
            // stops.
            MelodicaClientEffects.consumeMouseMovement(this.accumulatedDX);
            this.accumulatedDX = 0.0;
            this.accumulatedDY = 0.0;
            ci.cancel();
        }
    }

    @Inject(method = "turnPlayer", at = @At("TAIL"))
    private void soldarel$limitSchoolChairView(double frameTime, CallbackInfo ci) {
        // Running at TAIL lets the clamp see the facing after vanilla has applied the turn. It is
        // skipped while the melodica plays and when there is no client player.
        if (!MelodicaClientEffects.isPlaying() && Minecraft.getInstance().player != null) {
            SchoolChairManager.clampClientFacing(Minecraft.getInstance().player);
        }
    }

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void soldarel$playMelodicaWithMouseButtons(long window, int button, int action, int modifiers, CallbackInfo ci) {
        // The numb hand gets first claim on every button event, so a consumed event reaches
        // neither desk sleep nor the melodica.
        if (NumbHandClientEffects.consumeMouseButton(button, action)) {
            ci.cancel();
            return;
        }
        // Button 1 is the right mouse button in GLFW. Only a press can start desk sleep; a release
        // skips this branch.
        if (button == 1 && action == GLFW.GLFW_PRESS && DeskSleepClient.tryStartSleeping()) {
            // The key mapping for the button is cleared so vanilla does not keep treating it as
            // held after the event is cancelled.
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
            ci.cancel();
            return;
        }
        // Both press and release get past this check. setBreathInput receives true only for a
        // press, so releasing the button ends the breath. Any open screen leaves the buttons to
        // vanilla.
        if ((button != 0 && button != 1) || Minecraft.getInstance().screen != null || !MelodicaClientEffects.isPlaying()) return;
        MelodicaClientEffects.setBreathInput(button, action == GLFW.GLFW_PRESS);
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        ci.cancel();
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void soldarel$selectMelodicaHoleWithScroll(long window, double horizontalScroll,
                                                          double verticalScroll, CallbackInfo ci) {
        // The numb hand can take the scroll only when the melodica is not playing, so while
        // playing, the scroll always goes to hole selection.
        if (!MelodicaClientEffects.isPlaying() && NumbHandClientEffects.consumeScroll(verticalScroll)) {
            ci.cancel();
            return;
        }
        if (verticalScroll == 0.0 || Minecraft.getInstance().screen != null || !MelodicaClientEffects.isPlaying()) return;
        // Only the sign of the scroll is used. For example, both 3.0 and 0.5 nudge by +1, and any
        // negative value nudges by -1. A zero scroll already returned above.
        MelodicaClientEffects.nudgeHole(verticalScroll > 0.0 ? 1 : -1);
        ci.cancel();
    }
}

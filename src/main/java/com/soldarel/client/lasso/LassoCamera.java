/*
 * Tracks whether the local player is bound and, while they are, moves a first-person view to third
 * person behind, remembering the camera type from when binding was first seen. tick() captures and
 * switches; restore() puts the saved type back and clears every field.
 */
package com.soldarel.client.lasso;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Switches a bound local player from first person to the third-person camera and restores the original view afterwards. */
public final class LassoCamera {
    private static CameraType original;
    private static LocalPlayer player;
    private static ClientLevel world;
    private static int lastPhase;

    private LassoCamera() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Restores when the tracked player or level changes, or the player dies, becomes a
        // spectator or is no longer bound.
        if (original != null && (mc.player != player || mc.level != world || !player.isAlive() ||
                player.isSpectator() || LassoClientBindings.phase(player) == 0)) restore();
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.isSpectator()) return;
        int phase = LassoClientBindings.phase(mc.player);
        if (phase == 0) return;
        if (original == null) {
            original = mc.options.getCameraType();
            player = mc.player;
            world = mc.level;
            lastPhase = 0;
        }
        // Switches only when the phase changes and both the saved and current view are first
        // person; lastPhase starts at 0, so the first bound tick counts as a change.
        if (phase != lastPhase && original.isFirstPerson() && mc.options.getCameraType().isFirstPerson())
            apply(CameraType.THIRD_PERSON_BACK);
        lastPhase = phase;
    }

    public static void restore() {
        if (original != null) apply(original);
        original = null;
        player = null;
        world = null;
        lastPhase = 0;
    }

    private static void apply(CameraType next) {
        Minecraft mc = Minecraft.getInstance();
        CameraType old = mc.options.getCameraType();
        if (old == next) return;
        mc.options.setCameraType(next);
        // The entity post effect is rechecked only when crossing between first and third person.
        if (old.isFirstPerson() != next.isFirstPerson())
            mc.gameRenderer.checkEntityPostEffect(next.isFirstPerson() ? mc.getCameraEntity() : null);
        mc.levelRenderer.needsUpdate();
    }
}

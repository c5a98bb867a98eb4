/*
 * Client-side handling of the numb hand effect: while the local player has it, the hotbar
 * selection is pinned and attack and use are held released, and any attempt to change slots only
 * plays a short recoil animation. clientTick captures the selected slot into lockedSlot on the
 * first tick with the effect, restores it every tick and counts recoilTicks down. The consume
 * methods record an attempted slot and restart that countdown, and renderHotbarRecoil reads both
 * to draw a highlight that swings toward the attempted slot and back. All state resets once the
 * player is gone or the effect ends.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import org.lwjgl.glfw.GLFW;

public final class NumbHandClientEffects {
    private static final ResourceLocation[] HAND_TEXTURES = {
        Soldarel.id("textures/entity/numb_hand_0.png"),
        Soldarel.id("textures/entity/numb_hand_1.png"),
        Soldarel.id("textures/entity/numb_hand_2.png")
    };
    private static final int RECOIL_TICKS = 8;
    /**
     * -1 means no slot is captured yet; clientTick sets it on the first tick with the effect.
     */
    private static int lockedSlot = -1;
    private static int attemptedSlot = -1;
    private static int recoilTicks;

    private NumbHandClientEffects() {
    }

    public static boolean hasNumbHand(LivingEntity entity) {
        return entity.hasEffect(Soldarel.NUMB_HAND_EFFECT);
    }

    public static ResourceLocation handTexture() {
        Minecraft client = Minecraft.getInstance();
        long gameTime = client.level == null ? 0L : client.level.getGameTime();
        // Each frame lasts two game ticks and the cycle repeats every six, so game time 4 gives
        // index (4 / 2) % 3 = 2 and time 6 gives 0. Without a level it stays on the first frame.
        return HAND_TEXTURES[(int) ((gameTime / 2L) % HAND_TEXTURES.length)];
    }

    public static void clientTick() {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null || !hasNumbHand(player)) {
            lockedSlot = -1;
            attemptedSlot = -1;
            recoilTicks = 0;
            return;
        }

        if (lockedSlot < 0) {
            lockedSlot = player.getInventory().selected;
        }
        // Undoes any slot change made since the last tick, so the selection stays on the captured
        // slot.
        if (player.getInventory().selected != lockedSlot) {
            player.getInventory().selected = lockedSlot;
        }
        // Releasing attack and use every tick cancels any held click.
        KeyMapping.set(client.options.keyAttack.getKey(), false);
        KeyMapping.set(client.options.keyUse.getKey(), false);
        if (recoilTicks > 0) {
            recoilTicks--;
        }
    }

    public static boolean consumeScroll(double verticalScroll) {
        if (!canLockHotbar() || verticalScroll == 0.0) {
            return false;
        }
        // Positive scroll aims one slot left and negative one slot right, wrapping over the nine
        // slots: from slot 0, scrolling up targets floorMod(-1, 9) = 8. Only the recoil starts;
        // the selection itself does not move.
        beginRecoil(Math.floorMod(lockedSlot + (verticalScroll > 0.0 ? -1 : 1), 9));
        return true;
    }

    public static boolean consumeHotbarShortcut(KeyMapping key) {
        if (!canLockHotbar()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        for (int slot = 0; slot < client.options.keyHotbarSlots.length; slot++) {
            // Keys are matched by identity against the hotbar key array, so the array index is the
            // slot number.
            if (client.options.keyHotbarSlots[slot] == key) {
                beginRecoil(slot);
                return true;
            }
        }
        return false;
    }

    public static boolean consumeMouseButton(int button, int action) {
        // The action argument is not checked, so both presses and releases of the left and right
        // buttons are swallowed while the effect holds.
        if (!canLockHands() || (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
            return false;
        }
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        return true;
    }

    public static float hotbarShakeOffset() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !hasNumbHand(client.player)) {
            return 0.0f;
        }
        float gameTime = client.level == null ? 0.0f : (float) client.level.getGameTime();
        // Shakes by up to 2 pixels either way, following game time.
        return Mth.sin(gameTime * 1.3f) * 2.0f;
    }

    public static void renderHotbarRecoil(GuiGraphics graphics) {
        if (recoilTicks <= 0 || lockedSlot < 0 || attemptedSlot < 0) {
            return;
        }
        // progress runs from 0 when recoil starts to 0.875 on its last tick, and the sine peaks at
        // 0.72 halfway through: with locked slot 2 and attempted slot 5, the highlight is drawn at
        // 2 + 3 × 0.72 = 4.16 slots.
        float progress = 1.0f - recoilTicks / (float) RECOIL_TICKS;
        float offset = Mth.sin(progress * Mth.PI) * 0.72f;
        float drawnSlot = lockedSlot + (attemptedSlot - lockedSlot) * offset;
        // Converts the slot position to pixels on the centred 182-pixel hotbar, at 20 pixels per
        // slot.
        int left = (graphics.guiWidth() - 182) / 2 + 2 + Math.round(drawnSlot * 20.0f);
        int top = graphics.guiHeight() - 23;
        // Draws an outer frame one pixel beyond the slot, then a smaller inner fill.
        graphics.fill(left - 1, top - 1, left + 23, top + 23, 0xCFE5F1FF);
        graphics.fill(left + 1, top + 1, left + 21, top + 21, 0x321D2B38);
    }

    private static boolean canLockHotbar() {
        Minecraft client = Minecraft.getInstance();
        return client.screen == null && client.player != null && hasNumbHand(client.player);
    }

    private static boolean canLockHands() {
        return canLockHotbar();
    }

    private static void beginRecoil(int targetSlot) {
        attemptedSlot = targetSlot;
        recoilTicks = RECOIL_TICKS;
    }
}

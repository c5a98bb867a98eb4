/*
 * Runs the client side of being carried by or held in a bag. Each tick it damps upward motion
 * while the local player has a carried height, and while the player is contained it sends a
 * struggle packet to the server whenever the attack key is held and a cooldown allows. It also
 * dims the screen while the player is contained.
 */
package com.soldarel.client;

import com.soldarel.network.SoldarelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class UreaBagClientEffects {
    private static int struggleCooldown;
    /**
     * Increases with each struggle packet so each packet carries a different number.
     */
    private static int struggleNonce;

    private UreaBagClientEffects() {
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        if (UreaBagClientState.carriedHeight(minecraft.player.getId()) > 0.0F) {
            Vec3 movement = minecraft.player.getDeltaMovement();
            if (movement.y > 0.0D) {
                // Only upward motion is scaled, by 0.68 each tick, so jumps come out lower while
                // falling speed is unchanged.
                minecraft.player.setDeltaMovement(movement.x, movement.y * 0.68D, movement.z);
            }
        }
        // The cooldown counts down every tick, even when not contained, so it ends on time.
        if (struggleCooldown > 0) {
            struggleCooldown--;
        }
        if (!UreaBagClientState.isContained() || !minecraft.options.keyAttack.isDown() || struggleCooldown > 0) {
            return;
        }
        // With the key held, a packet goes out on the tick the cooldown is set to 6, then the next
        // five ticks only count it down, so the next one is sent six ticks later.
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundUreaBagStrugglePayload(struggleNonce++));
        struggleCooldown = 6;
    }

    public static void renderContainedOverlay(GuiGraphics guiGraphics) {
        if (!UreaBagClientState.isContained()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        // 被装住时用半透明遮罩暗化整个画面。
        guiGraphics.fill(0, 0, width, height, 0xAA303030);
    }
}

/*
 * Decides whether a block is hidden for the local player: only in first person with the disguise
 * effect, and then for the player's own camouflage block or the two blocks the player stands in.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.CamouflageManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class ClientCamouflageVisibility {
    private ClientCamouflageVisibility() {
    }

    public static boolean shouldHideForLocalPlayer(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || !minecraft.options.getCameraType().isFirstPerson() || !player.hasEffect(Soldarel.DISGUISE_EFFECT)) {
            return false;
        }
        if (CamouflageManager.isClientOwnCamouflageBlock(pos)) {
            return true;
        }

        // A player at y 64.5 stands in blocks 64 and 65.
        BlockPos playerFeet = BlockPos.containing(player.getX(), player.getY(), player.getZ());
        return pos.equals(playerFeet) || pos.equals(playerFeet.above());
    }
}

/*
 * Client-side check for starting desk sleep. It sends the server a request carrying only the desk
 * position, and returns true, only when several conditions all hold. The player must hold the
 * desk-sleep modifier with no screen open and ride an Interaction entity standing on a school
 * chair. The player must also be looking at a school desk. Any failed check returns false without
 * sending anything.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.SchoolChairBlock;
import com.soldarel.network.SoldarelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DeskSleepClient {
	private DeskSleepClient() {
	}

	public static boolean tryStartSleeping() {
		Minecraft minecraft = Minecraft.getInstance();
		Player player = minecraft.player;
		if (player == null || minecraft.screen != null ||
			!SoldarelKeyMappings.DESK_SLEEP_MODIFIER.isDown() ||
			!(player.getVehicle() instanceof Interaction) ||
			!(minecraft.hitResult instanceof BlockHitResult hit)) {
			return false;
		}

		// The vehicle's own block position is taken as the chair position, so the vehicle must sit
		// inside the chair block.
		BlockPos chairPos = player.getVehicle().blockPosition();
		BlockState chairState = player.level().getBlockState(chairPos);
		if (!(chairState.getBlock() instanceof SchoolChairBlock)) {
			return false;
		}

		// The desk stands in front of the chair, in the direction it faces.
		BlockPos deskPos = chairPos.relative(chairState.getValue(SchoolChairBlock.FACING));
		// The targeted block must be exactly the desk cell in front of the chair, not just any
		// school desk in view.
		if (!hit.getBlockPos().equals(deskPos) ||
			!player.level().getBlockState(deskPos).is(Soldarel.SCHOOL_DESK.get())) {
			return false;
		}

		PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundStartDeskSleepPayload(deskPos));
		return true;
	}
}

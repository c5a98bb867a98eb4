/*
 * Draws pillows placed on beds, which exist only as entries in PillowClientState, as a pillow
 * block model plus its plant after the solid block pass. For each entry within range, it checks
 * that the world still holds a bed head at that position and drops the entry otherwise. It then
 * renders with a camera-relative pose and flushes the shared buffer once at the end.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.PillowBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class PillowBedRenderer {
    private PillowBedRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.getInstance();
        // Limits drawing to one render stage; without this check the pillows would be drawn once
        // for every stage the event fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || client.level == null || client.player == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = client.renderBuffers().bufferSource();
        for (Map.Entry<BlockPos, PillowClientState.BedPillowData> entry : PillowClientState.bedPillows().entrySet()) {
            BlockPos bedPos = entry.getKey();
            double distance = client.player.distanceToSqr(bedPos.getX() + 0.5D, bedPos.getY() + 0.5D, bedPos.getZ() + 0.5D);
            // Comparing squared distances avoids a square root: entries beyond 48 blocks (2304
            // squared) are skipped but kept in the map.
            if (distance > 48.0D * 48.0D) {
                continue;
            }
            BlockState bedState = client.level.getBlockState(bedPos);
            // Entries whose bed is gone, or which point at a foot half, are dropped. Removing
            // inside the loop works because the map is a ConcurrentHashMap.
            if (!(bedState.getBlock() instanceof BedBlock) || bedState.getValue(BedBlock.PART) != BedPart.HEAD) {
                PillowClientState.removeBedPillow(bedPos);
                continue;
            }
            PillowClientState.BedPillowData data = entry.getValue();
            PillowBlock.PillowColor color = data.color();
            // The pillow faces the same way as the bed.
            BlockState pillowState = Soldarel.PILLOWS.get(color).get().defaultBlockState()
                .setValue(PillowBlock.FACING, bedState.getValue(BedBlock.FACING));
            poseStack.pushPose();
            // Positions are made camera-relative, and 0.5625 lifts the pillow nine sixteenths of a
            // block, onto the bed's top surface.
            poseStack.translate(
                bedPos.getX() - camera.x,
                bedPos.getY() + 0.5625D - camera.y,
                bedPos.getZ() - camera.z
            );
            // Full brightness is used instead of the world light at the bed.
            client.getBlockRenderer().renderSingleBlock(
                pillowState,
                poseStack,
                bufferSource,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY
            );
            PillowPlantRenderer.renderPlant(
                data.seed(),
                data.growth(),
                poseStack,
                bufferSource,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY
            );
            // Popping before the next entry keeps translations from building up.
            poseStack.popPose();
        }
        // Flushes everything queued in the shared buffer during this pass.
        bufferSource.endBatch();
    }
}

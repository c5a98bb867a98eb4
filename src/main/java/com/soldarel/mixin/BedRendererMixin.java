/*
 * Draws a pillow, and any plant growing on it, on beds that have an entry in PillowClientState's
 * map, keyed by the bed's block position. It runs after vanilla bed rendering and picks the pillow
 * block for the stored color. The pillow faces the same way as the bed and uses the bed's light
 * and overlay. The plant is then drawn from the stored seed and growth.
 */
package com.soldarel.mixin;

import com.soldarel.Soldarel;
import com.soldarel.client.PillowClientState;
import com.soldarel.client.PillowPlantRenderer;
import com.soldarel.content.PillowBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BedRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BedRenderer.class)
public abstract class BedRendererMixin {
    @Inject(
            method = "render(Lnet/minecraft/world/level/block/entity/BedBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("TAIL")
    )
    private void soldarel$renderBedPillow(
            BedBlockEntity bed,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            CallbackInfo ci
    ) {
        Level level = bed.getLevel();
        // Block entities with no level have no world state to look up, so they are skipped.
        if (level == null) {
            return;
        }

        BlockState bedState = bed.getBlockState();
        // Only the head half passes, so a two-block bed draws a single pillow.
        if (!(bedState.getBlock() instanceof BedBlock) || bedState.getValue(BedBlock.PART) != BedPart.HEAD) {
            return;
        }

        // Positions with no entry have no pillow.
        PillowClientState.BedPillowData data = PillowClientState.bedPillows().get(bed.getBlockPos());
        if (data == null) {
            return;
        }

        PillowBlock.PillowColor color = data.color();
        // The pillow copies the bed's facing so it lines up with the bed.
        BlockState pillowState = Soldarel.PILLOWS.get(color).get().defaultBlockState()
                .setValue(PillowBlock.FACING, bedState.getValue(BedBlock.FACING));

        poseStack.pushPose();
        // Lift the pillow to the top of the bed's mattress (9/16 of a block)
        poseStack.translate(0.0D, 0.5625D, 0.0D);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                pillowState,
                poseStack,
                buffer,
                packedLight,
                packedOverlay
        );
        // The plant is drawn inside the same lifted pose, so it sits on top of the pillow.
        PillowPlantRenderer.renderPlant(data.seed(), data.growth(), poseStack, buffer, packedLight, packedOverlay);
        poseStack.popPose();
    }
}

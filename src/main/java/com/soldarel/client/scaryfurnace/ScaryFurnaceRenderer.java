/*
 * Draws the furnace block entity with the animated model. It computes how many ticks have passed
 * since the block entity's current state began and poses the model with that value. It raises the
 * light to the brightest of the six neighbouring positions. It then maps model space into the
 * block and draws with the unlit or lit texture, chosen by the block state's LIT property.
 */
package com.soldarel.client.scaryfurnace;

import com.soldarel.content.scaryfurnace.ScaryFurnaceBlock;
import com.soldarel.content.scaryfurnace.ScaryFurnaceBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class ScaryFurnaceRenderer
        implements BlockEntityRenderer<ScaryFurnaceBlockEntity> {
    /**
     * Textures live under textures/entity/scary_furnace/; the render pass picks this one or ON
     * from LIT.
     */
    private static final ResourceLocation OFF = texture("scary_furnace_texture");
    private static final ResourceLocation ON = texture("scary_furnace_texture_on");

    private final ScaryFurnaceModel model;

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("soldarel",
                "textures/entity/scary_furnace/" + name + ".png");
    }

    public ScaryFurnaceRenderer(BlockEntityRendererProvider.Context context) {
        this.model = new ScaryFurnaceModel(context.bakeLayer(ScaryFurnaceModel.LAYER));
    }

    @Override
    public void render(ScaryFurnaceBlockEntity blockEntity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Example: game time 1000, stateStart 990 and partialTick 0.4 give 10.4 ticks. While the
        // tick rate is frozen the partial tick is dropped, so the lid holds still. With no level,
        // age is 0.
        float age = blockEntity.getLevel() == null
                ? 0.0F
                : blockEntity.getLevel().getGameTime() - blockEntity.stateStart()
                + (blockEntity.getLevel().tickRateManager().isFrozen() ? 0.0F : partialTick);
        this.model.pose(blockEntity.state(), age);

        // Use the brightest light among the neighbours so the model isn't darkened by its own block
        if (blockEntity.getLevel() != null) {
            // The block and sky parts of the packed light are each raised separately to the
            // neighbours' maximum and then packed again.
            int block = LightTexture.block(packedLight);
            int sky = LightTexture.sky(packedLight);
            for (Direction direction : Direction.values()) {
                int neighbor = LevelRenderer.getLightColor(
                        blockEntity.getLevel(), blockEntity.getBlockPos().relative(direction));
                block = Math.max(block, LightTexture.block(neighbor));
                sky = Math.max(sky, LightTexture.sky(neighbor));
            }
            packedLight = LightTexture.pack(block, sky);
        }

        pose.pushPose();
        // The bone's 24-pixel offset is 1.5 blocks, so after the Y flip below, model y 24 lands at
        // the block's floor and model y 16 at half height. The model therefore fills y 0 to 1,
        // centred on x and z.
        pose.translate(0.5, 1.5, 0.5);
        // The model is turned by the negated Y rotation of FACING, so its front follows the
        // block's facing.
        pose.mulPose(Axis.YP.rotationDegrees(
                -blockEntity.getBlockState().getValue(ScaryFurnaceBlock.FACING).toYRot()));
        // Flips Y and Z, because entity models are authored with Y pointing down.
        pose.scale(1.0F, -1.0F, -1.0F);
        // A colour of 0xFFFFFFFF is opaque white, which leaves the texture untinted.
        this.model.renderToBuffer(pose,
                buffers.getBuffer(RenderType.entityCutoutNoCull(
                        blockEntity.getBlockState().getValue(ScaryFurnaceBlock.LIT) ? ON : OFF)),
                packedLight, packedOverlay, 0xFFFFFFFF);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(ScaryFurnaceBlockEntity blockEntity) {
        // The box spans the block widened 0.6 on each horizontal side and 1 block up and down: x
        // and z from -0.6 to 1.6 and y from -1 to 2, relative to the block position.
        return new AABB(blockEntity.getBlockPos()).inflate(0.6, 1.0, 0.6);
    }
}

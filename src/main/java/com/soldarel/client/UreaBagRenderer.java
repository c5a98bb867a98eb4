/*
 * This block entity renderer draws a urea bag in one of two forms: as the packed cube stretched
 * vertically to its packed height, or as the laid-down model. It fetches the baked models by the
 * packed=true and packed=false variant locations of the block. renderBagCube is also used by the
 * falling-block ghost renderer. Both forms go through renderModel. renderModel draws the model
 * once for each render type it reports, using a block state whose PACKED value matches the
 * variant.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.UreaBagBlock;
import com.soldarel.content.UreaBagBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

public class UreaBagRenderer implements BlockEntityRenderer<UreaBagBlockEntity> {
    private static final ModelResourceLocation PACKED_MODEL = new ModelResourceLocation(Soldarel.id("urea_bag"), "packed=true");
    private static final ModelResourceLocation LAYDOWN_MODEL = new ModelResourceLocation(Soldarel.id("urea_bag"), "packed=false");
    /**
     * This random is shared by every call and is reseeded before each use.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    public UreaBagRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            UreaBagBlockEntity bag,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        // The packed flag on the block entity selects the form; only the packed form uses the
        // stored height.
        if (bag.isPacked()) {
            renderBagCube(poseStack, buffer, packedLight, packedOverlay, bag.getPackedHeight());
        } else {
            renderLaydownBag(poseStack, buffer, packedLight, packedOverlay);
        }
    }

    public static void renderBagCube(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            float height
    ) {
        poseStack.pushPose();
        // Only the Y axis is scaled, from the bottom of the block, so the bag grows upward; for
        // example, a height of 2.5 gives a bag two and a half blocks tall, and 0 is raised to
        // 0.125.
        poseStack.scale(1.0f, Math.max(0.125f, height), 1.0f);
        renderModel(poseStack, buffer, packedLight, packedOverlay, packedState(), PACKED_MODEL);
        poseStack.popPose();
    }

    public static void renderLaydownBag(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        renderModel(poseStack, buffer, packedLight, packedOverlay, laydownState(), LAYDOWN_MODEL);
    }

    private static void renderModel(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            BlockState state,
            ModelResourceLocation modelLocation
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = minecraft.getModelManager().getModel(modelLocation);
        // Reseeding to a fixed value gives the same render-type choice on every frame, so the
        // model does not flicker between layers.
        RANDOM.setSeed(42L);
        for (RenderType renderType : model.getRenderTypes(state, RANDOM, ModelData.EMPTY)) {
            minecraft.getBlockRenderer().getModelRenderer().renderModel(
                    poseStack.last(),
                    buffer.getBuffer(RenderTypeHelper.getEntityRenderType(renderType, false)),
                    state,
                    model,
                    1.0f,
                    1.0f,
                    1.0f,
                    packedLight,
                    packedOverlay,
                    ModelData.EMPTY,
                    renderType
            );
        }
    }

    /**
     * Both states are built from the default state, with only PACKED set, so they match the
     * variant names of the two model locations.
     */
    private static BlockState packedState() {
        return Soldarel.UREA_BAG.get().defaultBlockState().setValue(UreaBagBlock.PACKED, true);
    }

    private static BlockState laydownState() {
        return Soldarel.UREA_BAG.get().defaultBlockState().setValue(UreaBagBlock.PACKED, false);
    }
}

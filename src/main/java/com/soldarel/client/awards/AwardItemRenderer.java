package com.soldarel.client.awards;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Certificates and blanks, in hand and in slots, are drawn as the certificate sheet itself. */
public final class AwardItemRenderer extends BlockEntityWithoutLevelRenderer {
    public AwardItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // In slots the sheet is drawn at full brightness; everywhere else it uses the light it is
        // given.
        int light = displayContext == ItemDisplayContext.GUI ? 0xF000F0 : packedLight;
        // With this scale, WIDTH drawing units span exactly one item unit.
        float scale = 1.0F / AwardDrawing.WIDTH;
        poseStack.pushPose();
        // The sheet spans the item's width, centred in the item cube; drawing coordinates run downwards.
        poseStack.translate(0.5F, 0.5F, 0.5F);
        poseStack.scale(scale, -scale, scale);
        poseStack.translate(-AwardDrawing.WIDTH / 2.0F, -AwardDrawing.HEIGHT / 2.0F, 0.0F);
        // The back is drawn first and the certificate contents over it.
        AwardDrawing.drawBack(poseStack, buffer, light);
        AwardDrawing.drawWorld(poseStack, buffer, stack, light);
        poseStack.popPose();
    }
}

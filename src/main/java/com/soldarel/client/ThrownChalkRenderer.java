/*
 * Draws a flying chalk entity as its item stack. The stack is oriented by the entity's
 * interpolated yaw and pitch, then spun about its long axis according to its age. One pushed pose
 * wraps a single item draw, and the pose is popped before the base entity renderer does its own
 * drawing.
 */
package com.soldarel.client;

import com.soldarel.content.ThrownChalk;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * A thrown chalk stick flies point first along its path, turning around its length;
 * the displayed stack keeps the chalk's colour.
 */
public class ThrownChalkRenderer extends EntityRenderer<ThrownChalk> {
    private final ItemRenderer itemRenderer;

    public ThrownChalkRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(ThrownChalk entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // During the first two ticks, the chalk is not drawn while the camera entity is within 3.5
        // blocks (12.25 is 3.5 squared), which hides it at launch when it is close to the view.
        if (entity.tickCount < 2 && entityRenderDispatcher.camera.getEntity().distanceToSqr(entity) < 12.25) {
            return;
        }
        poseStack.pushPose();
        // The interpolated yaw, offset by 90 degrees, turns the model toward the travel direction.
        // The pitch about Z then tilts it up or down.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        // Spins about the flight axis at 30 degrees per tick, completing a full turn every 12
        // ticks. partialTick smooths the motion between ticks.
        poseStack.mulPose(Axis.XP.rotationDegrees((entity.tickCount + partialTick) * 30.0F));
        // The chalk sprite is drawn diagonally: lay it along the flight axis
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        // Drawn at 60% of the ground-item size.
        poseStack.scale(0.6F, 0.6F, 0.6F);
        // The entity id is passed as the seed, so each projectile keeps a stable model choice.
        itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownChalk entity) {
        // Returns the block atlas, which holds the item sprites.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}

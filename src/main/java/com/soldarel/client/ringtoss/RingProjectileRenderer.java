/*
 * Renders a thrown ring as its item model. While airborne the model turns to the entity's heading,
 * tilts with vertical speed plus a small sine wobble, and spins about its vertical axis. Once
 * grounded or nearly still, it is drawn level and unrotated. The shadow and name-tag handling come
 * from the superclass call at the end.
 */
package com.soldarel.client.ringtoss;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemDisplayContext;

public final class RingProjectileRenderer<T extends Entity & ItemSupplier> extends EntityRenderer<T> {
    private static final float MODEL_CENTER_OFFSET = 0.4653125F;

    private final ItemRenderer itemRenderer;

    public RingProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
        this.shadowRadius = 0.15F;
        this.shadowStrength = 0.35F;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        float flight = entity.tickCount + partialTick;
        // Counts as flying only off the ground with a squared speed above 1.0E-4, which is a speed
        // above 0.01 blocks per tick.
        boolean flying = !entity.onGround() && entity.getDeltaMovement().lengthSqr() > 1.0E-4;

        poseStack.pushPose();
        poseStack.translate(0.0, 0.035 , 0.0);
        if (flying) {
            poseStack.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
            // Vertical speed is scaled by 12 and clamped to ±12 degrees, so a fall of 0.5 per tick
            // gives -6 degrees and one of 2.0 gives -12.
            float pitch = Mth.clamp((float) entity.getDeltaMovement().y * 12.0F, -12.0F, 12.0F);
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch + Mth.sin(flight * 0.22F) * 4.0F));
            // Spin is 24 degrees per tick of age, so one full turn takes 15 ticks.
            poseStack.mulPose(Axis.YP.rotationDegrees(flight * 24.0F));
        }
        // The lift is applied after the rotations, so they pivot 0.035 above the entity position
        // and the model moves along the rotated up axis.
        poseStack.translate(0.0F, MODEL_CENTER_OFFSET, 0.0F);
        this.itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.NONE, packedLight,
                OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();

        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}

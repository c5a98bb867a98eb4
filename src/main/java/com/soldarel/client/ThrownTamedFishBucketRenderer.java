/*
 * Draws the flying fish-bucket entity as its item stack, billboarded to the camera. The pose is
 * first turned to the camera's orientation and then rolled about the view axis by 25 degrees per
 * tick in the negative direction. After the item draw the pose is popped, and the base entity
 * renderer runs.
 */
package com.soldarel.client;

import com.soldarel.content.ThrownTamedFishBucket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

/** The crossbow-shot fish bucket faces the camera and tumbles over as it flies. */
public class ThrownTamedFishBucketRenderer extends EntityRenderer<ThrownTamedFishBucket> {
    private final ItemRenderer itemRenderer;

    public ThrownTamedFishBucketRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(ThrownTamedFishBucket entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // During its first two ticks the bucket is not drawn while it is within 3.5 blocks (12.25
        // = 3.5 squared) of the camera entity.
        if (entity.tickCount < 2 && entityRenderDispatcher.camera.getEntity().distanceToSqr(entity) < 12.25) {
            return;
        }
        poseStack.pushPose();
        // The camera orientation makes the flat item face the viewer, whatever direction it flies
        // in.
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        // Rolls about Z, which points at the viewer after the camera rotation. Adding partialTick
        // to tickCount keeps the tumble smooth between ticks.
        poseStack.mulPose(Axis.ZP.rotationDegrees((entity.tickCount + partialTick) * -25.0F));
        itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownTamedFishBucket entity) {
        // Returns the block atlas, which holds the item sprites.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}

/*
 * Renders a thrown hanger as its item in the ground display context. The item is tipped 90 degrees
 * about x so it lies flat, then spun about the vertical axis by its interpolated yaw plus 40
 * degrees per tick. For the first two ticks it is skipped when it is within 3.5 blocks of the
 * camera entity. The base renderer's render is called after the pose is restored.
 */
package com.soldarel.client;

import com.soldarel.content.ThrownHanger;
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

/** A thrown hanger lies flat and whirls around like a boomerang. */
public class HangerProjectileRenderer extends EntityRenderer<ThrownHanger> {
    private final ItemRenderer itemRenderer;

    public HangerProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(ThrownHanger entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Not in the thrower's face during the first ticks
        if (entity.tickCount < 2 && entityRenderDispatcher.camera.getEntity().distanceToSqr(entity) < 12.25) {
            return;
        }
        poseStack.pushPose();
        // The spin adds 40 degrees per tick, with partial ticks for smoothness. At tickCount 9 and
        // partialTick 0 that gives 360 degrees, one full turn every 9 ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())
                + (entity.tickCount + partialTick) * 40.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
        // The entity id is passed as the seed for the item render.
        itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownHanger entity) {
        // Item rendering binds its own textures; this method returns the block atlas.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}

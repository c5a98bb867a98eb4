/*
 * Draws a dropped ginger item as its disguise when CamouflageManager supplies a non-empty disguise
 * stack. The vanilla dropped-item render is cancelled and redone with the disguise's model, bob,
 * spin and stack count. Any other item, or an empty disguise, falls through to vanilla untouched.
 */
package com.soldarel.mixin;

import com.soldarel.Soldarel;
import com.soldarel.content.CamouflageManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntityRenderer.class)
public abstract class ItemEntityMixin {

    @Shadow @Final private ItemRenderer itemRenderer;
    @Shadow @Final private RandomSource random;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void soldarel$renderDroppedDisguisedGinger(ItemEntity entity, float entityYaw,
                                               float partialTick, PoseStack poseStack,
                                               MultiBufferSource bufferSource, int packedLight,
                                               CallbackInfo ci) {
        ItemStack original = entity.getItem();
        if (!original.is(Soldarel.GINGER.get())) return;
        ItemStack disguised = CamouflageManager.clientItemEntityRenderStack(entity, original);
        if (disguised.isEmpty()) return;

        // Mirrors the vanilla dropped-item rendering, but with the disguise stack
        poseStack.pushPose();
        // The random source is seeded from the disguise stack, so the scatter of the stacked
        // copies drawn by renderMultipleFromCount stays the same from frame to frame.
        this.random.setSeed(ItemEntityRenderer.getSeedForItemStack(disguised));
        BakedModel bakedModel = this.itemRenderer.getModel(disguised, entity.level(), null, entity.getId());
        boolean gui3d = bakedModel.isGui3d();
        boolean shouldBob = IClientItemExtensions.of(disguised).shouldBobAsEntity(disguised);
        // The bob ranges from 0 to 0.2. bobOffs shifts the phase for each entity, so dropped items
        // do not bob in step.
        float bob = shouldBob
            ? Mth.sin((entity.getAge() + partialTick) / 10.0F + entity.bobOffs) * 0.1F + 0.1F
            : 0.0F;
        // The item is lifted by a quarter of its ground-transform y scale. For example, a ground
        // scale of 0.5 gives 0.125, plus the bob.
        float groundScaleY = bakedModel.getTransforms().getTransform(ItemDisplayContext.GROUND).scale.y();
        poseStack.translate(0.0F, bob + 0.25F * groundScaleY, 0.0F);
        poseStack.mulPose(Axis.YP.rotation(entity.getSpin(partialTick)));
        ItemEntityRenderer.renderMultipleFromCount(
            this.itemRenderer, poseStack, bufferSource, packedLight, disguised, bakedModel, gui3d, this.random
        );
        poseStack.popPose();
        // Cancelling only after popPose keeps the pose stack balanced and stops vanilla from also
        // drawing the real ginger.
        ci.cancel();
    }
}

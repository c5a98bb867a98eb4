/*
 * Swaps the stack that ItemRenderer draws for two items. A whip carrying attack ticks is redrawn
 * idle anywhere except in a hand. A disguised ginger is redrawn as its disguise stack. Each
 * injection calls the same renderer method again with the replacement stack and then cancels the
 * original call. In the idle-whip case, the copy lacks the attack-tick component, so the nested
 * call falls through to vanilla.
 */
package com.soldarel.mixin;

import com.soldarel.Soldarel;
import com.soldarel.client.OrangeTintBufferSource;
import com.soldarel.content.GingerItem;
import com.soldarel.content.LeatherWhipItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void soldarel$renderDisguisedGingerGui(ItemStack stack, ItemDisplayContext displayContext,
                                               boolean leftHand, PoseStack poseStack,
                                               MultiBufferSource bufferSource, int packedLight,
                                               int packedOverlay, BakedModel bakedModel,
                                               CallbackInfo ci) {
        if (shouldRenderIdleWhip(stack, displayContext)) {
            ItemStack idle = idleWhipCopy(stack);
            ItemRenderer self = (ItemRenderer) (Object) this;
            // A fresh model is looked up for the idle copy, because the bakedModel argument was
            // resolved for the attack-state stack. The client level is passed, with seed 0.
            BakedModel idleModel = self.getModel(idle, Minecraft.getInstance().level, null, 0);
            self.render(idle, displayContext, leftHand, poseStack, bufferSource, packedLight, packedOverlay, idleModel);
            ci.cancel();
            return;
        }

        // In this render path only the GUI and GROUND contexts are swapped. Any other context, a
        // non-ginger item or an undisguised ginger returns and is drawn by vanilla as is.
        if (displayContext != ItemDisplayContext.GUI && displayContext != ItemDisplayContext.GROUND
            || !stack.is(Soldarel.GINGER.get()) || !GingerItem.isDisguised(stack)) {
            return;
        }
        ItemStack disguised = Soldarel.disguiseStack(stack);
        if (disguised.isEmpty()) return;
        ItemRenderer self = (ItemRenderer) (Object) this;
        // The model is resolved for the disguise stack, because the incoming bakedModel belongs to
        // the ginger.
        BakedModel disguisedModel = self.getModel(disguised, Minecraft.getInstance().level, null, 0);
        self.render(disguised, displayContext, leftHand, poseStack, bufferSource, packedLight, packedOverlay, disguisedModel);
        ci.cancel();
    }

    @Inject(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V",
            at = @At("HEAD"), cancellable = true)
    private void soldarel$renderDisguisedGinger(LivingEntity entity, ItemStack stack,
                                                   ItemDisplayContext displayContext, boolean leftHand,
                                                   PoseStack poseStack, MultiBufferSource bufferSource,
                                                   Level level, int packedLight, int packedOverlay,
                                                   int seed, CallbackInfo ci) {
        if (shouldRenderIdleWhip(stack, displayContext)) {
            ItemRenderer self = (ItemRenderer) (Object) this;
            self.renderStatic(entity, idleWhipCopy(stack), displayContext, leftHand, poseStack, bufferSource,
                level, packedLight, packedOverlay, seed);
            ci.cancel();
            return;
        }

        // Unlike the render hook above, this swaps the disguise in for every display context.
        if (!stack.is(Soldarel.GINGER.get()) || !GingerItem.isDisguised(stack)) return;
        ItemStack disguised = Soldarel.disguiseStack(stack);
        if (disguised.isEmpty()) return;
        ItemRenderer self = (ItemRenderer) (Object) this;
        self.renderStatic(entity, disguised, displayContext, leftHand, poseStack, bufferSource,
            level, packedLight, packedOverlay, seed);
        // In first person the holder sees an orange-tinted overlay on top of the disguise
        if (displayContext.firstPerson()) {
            // The second pass draws the disguise again through OrangeTintBufferSource, with seed +
            // 1, on top of the first pass. Only first-person contexts get this overlay.
            self.renderStatic(entity, disguised, displayContext, leftHand, poseStack,
                new OrangeTintBufferSource(bufferSource), level, packedLight, packedOverlay, seed + 1);
        }
        ci.cancel();
    }

    // The attack pose is only shown in hand; everywhere else the whip renders idle
    private static boolean shouldRenderIdleWhip(ItemStack stack, ItemDisplayContext displayContext) {
        // The rule needs a whip-like stack with attack ticks set, in a context other than first
        // person or either third-person hand. For example, an attacking whip in the GUI or on the
        // ground gives true, while the same whip in THIRD_PERSON_RIGHT_HAND gives false.
        return LeatherWhipItem.isWhipLike(stack)
            && stack.get(Soldarel.WHIP_ATTACK_TICKS.get()) != null
            && !displayContext.firstPerson()
            && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            && displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    private static ItemStack idleWhipCopy(ItemStack stack) {
        // The stack is copied so the real stack keeps its attack state. Removing custom model data
        // and the attack ticks makes the copy fail shouldRenderIdleWhip, which stops the nested
        // render from recursing.
        ItemStack copy = stack.copy();
        copy.remove(DataComponents.CUSTOM_MODEL_DATA);
        copy.remove(Soldarel.WHIP_ATTACK_TICKS.get());
        return copy;
    }
}

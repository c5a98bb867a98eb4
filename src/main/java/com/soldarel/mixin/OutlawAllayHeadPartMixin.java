/*
 * Wraps ModelPart rendering to apply the headless effects chosen by OutlawAllayHeadlessClient. A
 * hidden part is not drawn at all. A part with positive lift is drawn under a stretch transform
 * from OutlawAllayHeadStretch, and may first get a neck drawn in the untransformed pose. The
 * transform is pushed and popped around the vanilla render so it stays within this part.
 */
package com.soldarel.mixin;

import com.soldarel.client.outlawallay.OutlawAllayHeadStretch;
import com.soldarel.client.outlawallay.OutlawAllayHeadlessClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ModelPart.class)
public abstract class OutlawAllayHeadPartMixin {
    /** Hides parts of a headless mob, and draws a lifted head stretched away from its pivot,
     *  with a neck rendered first when one is due. */
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V")
    private void soldarel$outlawHeadPart(PoseStack pose, VertexConsumer vertices, int light,
            int overlay, int color, Operation<Void> original) {
        ModelPart part = (ModelPart) (Object) this;
        if (OutlawAllayHeadlessClient.hide(part)) return;
        float lift = OutlawAllayHeadlessClient.lift(part);
        // Zero or negative lift, or an invisible part, falls straight through to vanilla
        // rendering.
        if (lift <= 0f || !part.visible) {
            original.call(pose, vertices, light, overlay, color);
            return;
        }
        // takeNeck is asked once per render of this part, and the neck is drawn before the pose is
        // stretched.
        if (OutlawAllayHeadlessClient.takeNeck(part)) {
            OutlawAllayHeadStretch.renderNeck(part, pose, vertices, light, overlay, color, lift,
                    OutlawAllayHeadlessClient.dragonScope());
        }
        pose.pushPose();
        try {
            OutlawAllayHeadStretch.transformHead(part, pose, lift, OutlawAllayHeadlessClient.elongation(part));
            original.call(pose, vertices, light, overlay, color);
        } finally {
            // Popping in finally keeps the pose stack balanced even if the vanilla render throws.
            pose.popPose();
        }
    }
}

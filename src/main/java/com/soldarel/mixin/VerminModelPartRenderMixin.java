/*
 * Wraps every ModelPart render so VerminRendering can replace the pose stack per part while its
 * rendering scope is open. Outside a scope, parts render exactly as in vanilla.
 */
package com.soldarel.mixin;

import com.soldarel.client.vermin.VerminRendering;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ModelPart.class, priority = 1100)
public abstract class VerminModelPartRenderMixin {
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V")
    private void soldarel$verminPart(PoseStack pose, VertexConsumer vertices, int packedLight, int packedOverlay,
                                        int color, Operation<Void> original) {
        // Fast path for all rendering outside VerminRendering's scope, adding no extra work per
        // part.
        if (!VerminRendering.hasScope()) {
            original.call(pose, vertices, packedLight, packedOverlay, color);
            return;
        }
        // VerminRendering receives the part and a callback that draws it with the pose stack
        // VerminRendering supplies. Vertices, light, overlay and color pass through unchanged.
        VerminRendering.part((ModelPart) (Object) this, pose, filtered ->
                original.call(filtered, vertices, packedLight, packedOverlay, color));
    }
}

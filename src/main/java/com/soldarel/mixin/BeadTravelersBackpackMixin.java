/*
 * Draws bead decorations on backpacks rendered by the Traveler's Backpack mod, after its
 * renderBackpackLayer method finishes. @Pseudo with require = 0 lets the game run without that
 * mod.
 */
package com.soldarel.mixin;

import com.soldarel.client.pegboard.BeadDecorationRendering;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tiviacz.travelersbackpack.client.renderer.BackpackLayer", remap = false)
public abstract class BeadTravelersBackpackMixin {

    @Inject(method = "renderBackpackLayer", at = @At("TAIL"), require = 0, remap = false)
    private static void soldarel$backpack(
            HumanoidModel<?> model,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            LivingEntity entity,
            ItemStack stack,
            CallbackInfo callback
    ) {
        // Invisible wearers get no decoration; unlike the Sophisticated Backpacks hook, no baby
        // scaling is applied here.
        if (!entity.isInvisible()) {
            BeadDecorationRendering.worn(stack, model, pose, buffers, light, entity, "backpack:travelers");
        }
    }
}

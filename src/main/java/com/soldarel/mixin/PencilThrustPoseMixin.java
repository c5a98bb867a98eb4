/*
 * Replaces the humanoid attack swing when a player's main hand swings a writable rocket pencil.
 * PencilCombat turns the attack progress into an extension value, which moves the main arm: it is
 * blended from a fixed rest pitch toward the head's pitch, yawed slightly and pushed forward.
 * Vanilla's swing is then cancelled.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.PencilCombat;
import com.soldarel.content.pencil.RocketPencil;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class PencilThrustPoseMixin {
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    @Shadow @Final public ModelPart head;

    @Inject(method = "setupAttackAnimation", at = @At("HEAD"), cancellable = true)
    private void soldarel$pencilThrust(LivingEntity entity, float age, CallbackInfo ci) {
        // The cast through Object gives access to the target model's attackTime field.
        float attack = ((HumanoidModel<?>) (Object) this).attackTime;

        if (!(entity instanceof Player)
                || attack <= 0.0F
                || entity.swingingArm != InteractionHand.MAIN_HAND
                || !RocketPencil.canWrite(entity.getMainHandItem())) {
            return;
        }

        // At extension 0 the arm pitch is -0.62; at 1 it is the head pitch minus pi/2. At 0.5 with
        // a level head it is about -1.095.
        float extension = PencilCombat.extension(attack);
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart hand = rightHanded ? rightArm : leftArm;

        // Swing the main arm from its rest angle to pointing where the head looks, pushed forward.
        hand.xRot = Mth.lerp(extension, -0.62F, (-Mth.HALF_PI) + head.xRot);
        // Yaw grows linearly with extension up to -0.18 for a right-handed player and 0.18 for a
        // left-handed one.
        hand.yRot = (rightHanded ? -0.18F : 0.18F) * extension;
        hand.zRot = 0.0F;
        // Subtracts from the part's current z, moving it 2 model units at full extension.
        hand.z -= extension * 2.0F;

        // Cancelling keeps vanilla's swing from overwriting the rotations set here.
        ci.cancel();
    }
}

/*
 * Reshapes the humanoid model's pose at the end of vanilla setupAnim, so these values win over the
 * vanilla angles for the frame. The stiff-neck head roll is always applied first. When a
 * desk-sleep pose is in progress, it blends the whole upper body and returns early. Otherwise the
 * leftover z offsets are reset, and then the melodica pose, the numb-hand tremor and the water-gun
 * aim are layered in that order. The tremor adds to whatever arm angles come before it, and the
 * water gun overwrites its arm outright.
 */
package com.soldarel.mixin;

import com.soldarel.Soldarel;
import com.soldarel.client.DeskSleepClientState;
import com.soldarel.client.NumbHandClientEffects;
import com.soldarel.client.StiffNeckClientEffects;
import com.soldarel.content.energy.EnergyContent;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin<T extends LivingEntity> {

    @Shadow public ModelPart head;
    @Shadow public ModelPart rightArm;
    @Shadow public ModelPart leftArm;
    @Shadow public ModelPart body;
    @Shadow public ModelPart hat;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void soldarel$tiltStiffNeckHead(T entity, float limbSwing, float limbSwingAmount,
                                               float ageInTicks, float netHeadYaw, float headPitch,
                                               CallbackInfo ci) {
        // The roll comes in degrees and is converted to radians. The desk block below only touches
        // head.xRot, y and z, so this roll survives the slump.
        float roll = StiffNeckClientEffects.headRoll(entity);
        this.head.zRot = roll * Mth.DEG_TO_RAD;

        // Slump forward onto the desk, blending in by pose progress
        float desk = DeskSleepClientState.poseProgress(entity);
        if (desk > 0.0F) {
            // Mth.lerp moves from the vanilla angle toward the target by the progress fraction.
            // For example, with progress 0.5 and vanilla body.xRot 0, the result is 0.39 rad, and
            // at progress 1 it reaches 0.78 rad.
            this.body.xRot = Mth.lerp(desk, this.body.xRot, 0.78F);
            // The offsets scale linearly with progress, reaching 3.5 on y and -8.5 on z at full
            // progress. The head copies them so it stays attached to the moved body.
            this.body.y = 3.5F * desk;
            this.body.z = -8.5F * desk;
            this.head.xRot = Mth.lerp(desk, this.head.xRot, 1.22F);
            this.head.y = this.body.y;
            this.head.z = this.body.z;
            this.rightArm.xRot = Mth.lerp(desk, this.rightArm.xRot, -1.9F);
            this.leftArm.xRot = Mth.lerp(desk, this.leftArm.xRot, -1.9F);
            this.rightArm.yRot = Mth.lerp(desk, this.rightArm.yRot, -0.58F);
            this.leftArm.yRot = Mth.lerp(desk, this.leftArm.yRot, 0.58F);
            this.rightArm.zRot = Mth.lerp(desk, this.rightArm.zRot, 0.42F);
            this.leftArm.zRot = Mth.lerp(desk, this.leftArm.zRot, -0.42F);
            // The arms add the body's y offset on top of their own vanilla y, so they drop with
            // the torso, while their z is set outright to match the body.
            this.rightArm.y += this.body.y;
            this.leftArm.y += this.body.y;
            this.rightArm.z = this.body.z;
            this.leftArm.z = this.body.z;
            // The hat is copied only after the head has its final values; copying earlier would
            // leave the hat layer at the un-slumped position.
            this.hat.copyFrom(this.head);
            // Returning here means the melodica pose, the tremor and the water-gun aim never apply
            // while the desk pose is blending in.
            return;
        }

        // Vanilla does not reset z offsets, so clear what the desk pose left behind
        this.body.z = 0.0F;
        this.head.z = 0.0F;

        // Boolean.TRUE.equals treats a missing singing component (null) the same as false.
        if (entity.getMainHandItem().is(Soldarel.MELODICA.get())
                && Boolean.TRUE.equals(entity.getMainHandItem().get(Soldarel.MELODICA_SINGING.get()))) {
            // These are plain assignments, so they replace the vanilla arm swing. The mirrored
            // yRot and zRot values bring both hands toward the middle.
            this.rightArm.xRot = -1.9F;
            this.leftArm.xRot = -1.9F;
            this.rightArm.yRot = -0.42F;
            this.leftArm.yRot = 0.42F;
            this.rightArm.zRot = 0.2F;
            this.leftArm.zRot = -0.2F;
        }

        if (entity instanceof Player player && NumbHandClientEffects.hasNumbHand(entity)) {
            // The tremor goes on the player's dominant arm, chosen from the player's handedness
            // setting rather than from which hand holds an item.
            ModelPart dominantArm = player.getMainArm() == HumanoidArm.RIGHT ? this.rightArm : this.leftArm;
            // The tremor swings within ±0.055 rad. At its peak, zRot gets 0.055 and xRot gets 45%
            // of that, about 0.025. It is added rather than assigned, so it stacks on top of the
            // melodica pose.
            float tremor = Mth.sin(ageInTicks * 2.7F) * 0.055F;
            dominantArm.zRot += tremor;
            dominantArm.xRot += tremor * 0.45F;
        }

        if (entity.isUsingItem() && entity.getUseItem().is(EnergyContent.WATER_GUN.get())) {
            // Comparing the two booleans picks the arm holding the used item. A right-handed
            // player using the main hand gives true == true, so the right arm. A left-handed
            // player using the off hand gives false == false, which is also the right arm.
            boolean right = (entity.getMainArm() == HumanoidArm.RIGHT)
                == (entity.getUsedItemHand() == InteractionHand.MAIN_HAND);
            ModelPart arm = right ? this.rightArm : this.leftArm;
            // -HALF_PI points the arm straight forward. Adding the head's pitch, and copying its
            // yaw, makes the arm aim where the entity looks.
            arm.xRot = (-Mth.HALF_PI) + this.head.xRot;
            arm.yRot = this.head.yRot;
            arm.zRot = 0.0F;
        }
    }
}

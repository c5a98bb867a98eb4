/*
 * Draws a light bulb block in front of a mob's head whenever its head-slot item counts as worn.
 * The layer finds the head part through whichever model interface the parent model offers. When
 * the bulb is lit it first draws a translucent second pass of the head, then follows the head's
 * transform to place a scaled bulb block in front of the face.
 */
package com.soldarel.client;

import com.soldarel.content.lightbulb.LightBulbBlock;
import com.soldarel.content.lightbulb.LightBulbContent;
import com.soldarel.content.lightbulb.LightBulbItem;
import com.soldarel.mixin.QuadrupedModelAccessor;
import com.soldarel.mixin.WolfModelAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the worn bulb in front of the entity's head.
 */
public final class LightBulbMouthLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public LightBulbMouthLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            T entity,
            float swing,
            float amount,
            float partial,
            float age,
            float yaw,
            float pitch
    ) {
        // Nothing is drawn, and no pose is pushed, unless the entity's gear reports the bulb as
        // worn.
        if (!LightBulbItem.worn(entity)) {
            return;
        }
        // Find the head part for each kind of model that has one.
        ModelPart head = null;
        // The checks run in this order, so a HeadedModel uses its own head even if it also matches
        // a later case; the hierarchical fallback looks for a part named head, and a model
        // matching no case, or lacking that part, draws nothing.
        if (getParentModel() instanceof HeadedModel headed) {
            head = headed.getHead();
        } else if (getParentModel() instanceof QuadrupedModelAccessor quadruped) {
            head = quadruped.soldarel$getHead();
        } else if (getParentModel() instanceof WolfModelAccessor wolf) {
            head = wolf.soldarel$getHead();
        } else if (getParentModel() instanceof HierarchicalModel<?> hierarchical) {
            head = hierarchical.getAnyDescendantWithName("head").orElse(null);
        }
        if (head == null) {
            return;
        }
        // The lit flag comes from the head-slot item's data and drives both the glow pass and the
        // block state below.
        boolean lit = LightBulbItem.data(entity.getItemBySlot(EquipmentSlot.HEAD)).getBoolean("BulbLit");

        pose.pushPose();
        // Baby entities get the shift and the 0.7 scale before anything is drawn, so the glow pass
        // and the bulb shrink together.
        if (entity.isBaby()) {
            pose.translate(0.0D, 0.03125D, 0.0D);
            pose.scale(0.7F, 0.7F, 0.7F);
            pose.translate(0.0F, 1.0F, 0.0F);
        }
        // The glow pass renders the head part again with the entity's own texture through a
        // translucent render type and a fixed light value; invisible entities skip it so no ghost
        // of the head appears.
        if (lit && !entity.isInvisible()) {
            var glow = buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
            head.render(pose, glow, 0xf000f0, OverlayTexture.NO_OVERLAY, 0x4dffffff);
        }
        // From here on the pose follows the head's position and rotation, so the bulb turns with
        // the head.
        head.translateAndRotate(pose);
        // Move the bulb out in front of the head.
        pose.translate(0.0D, -0.12D, -0.40D);
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.scale(0.36F, 0.36F, 0.36F);
        // Shifts the scaled block's corner origin so the block sits around the point chosen above
        // instead of extending away from it.
        pose.translate(-0.5D, 0.0D, -0.5625D);
        // A lit bulb uses the same fixed light value as the glow pass in place of the entity's
        // sampled light.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                LightBulbContent.BLOCK.get().defaultBlockState().setValue(LightBulbBlock.LIT, lit),
                pose,
                buffers,
                lit ? 0xf000f0 : light,
                OverlayTexture.NO_OVERLAY
        );
        // Popping undoes the baby scale and the head transform, so later layers start from the
        // caller's pose.
        pose.popPose();
    }
}

/*
 * Draws a hat model on iron golems and snow golems whose head slot holds the security hat item,
 * and skips invisible entities. The constructor bakes the hat geometry once from the model set.
 * Each render call finds the parent model's part named "head" and applies that part's transform to
 * the pose stack. It then shifts by a per-golem offset and draws the hat with a cutout, no-cull
 * render type at full white colour and the given light.
 */
package com.soldarel.client.amusement;

import com.soldarel.content.amusement.AmusementContent;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.item.Item;

public final class SecurityHatLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final SecurityHatModel hatModel;

    public SecurityHatLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        hatModel = new SecurityHatModel(models.bakeLayer(SecurityHatModel.LAYER));
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, T entity, float limbSwing, float limbAmount,
                       float partialTick, float age, float yaw, float pitch) {
        // Any failed check returns before the pose stack is pushed, so no push/pop pair is left
        // open. The last check also binds the parent model as a hierarchical model, which is
        // needed to search its parts by name.
        if (!(entity instanceof IronGolem || entity instanceof SnowGolem)
                || entity.isInvisible()
                || !entity.getItemBySlot(EquipmentSlot.HEAD).is((Item) AmusementContent.SECURITY_HAT.get())
                || !(getParentModel() instanceof HierarchicalModel<?> model)) {
            return;
        }
        // A parent model with no descendant named "head" draws nothing instead of failing.
        ModelPart head = model.getAnyDescendantWithName("head").orElse(null);
        if (head == null) {
            return;
        }

        // The push/pop pair keeps the head and offset transforms out of the layers drawn after
        // this one.
        pose.pushPose();
        // Applying the head part's transform first makes the hat follow the head's rotation.
        // Dividing the pixel offsets below by 16 turns them into blocks, e.g. -15.05 / 16 ≈ -0.94
        // for the iron golem's vertical shift.
        head.translateAndRotate(pose);
        // Golem-specific offset from the head pivot, in model pixels.
        pose.translate(0.0F, (entity instanceof IronGolem ? -15.05F : -10.55F) / 16.0F,
                (entity instanceof IronGolem ? -1.1F : 0.4F) / 16.0F);
        hatModel.hatGeometry.render(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(SecurityHatModel.TEXTURE)),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();
    }
}

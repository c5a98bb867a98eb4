/*
 * Render layer that draws bead decorations on the four armor slots of humanoid models, skipping
 * invisible entities. Stacks flagged by sophisticatedBackpack are skipped. Stacks flagged by
 * travelersBackpack are passed to a backpack renderer method found once by reflection, when that
 * method is available. Every other decorated stack goes to BeadDecorationRendering.worn with a
 * slot key.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadDecoration;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class BeadDecorationLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static Method backpackRender;
    /**
     * Shared by every instance of the layer, so the reflective lookup runs at most once per
     * session; a failed lookup leaves backpackRender null.
     */
    private static boolean checked;

    public BeadDecorationLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible() || !(getParentModel() instanceof HumanoidModel<?> model)) {
            return;
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!BeadDecoration.has(stack) || BeadDecoration.sophisticatedBackpack(stack)) {
                continue;
            }
            if (BeadDecoration.travelersBackpack(stack)) {
                if (!checked) {
                    checked = true;
                    try {
                        backpackRender = Class.forName("com.tiviacz.travelersbackpack.client.renderer.BackpackLayer")
                                .getMethod("renderBackpackLayer", HumanoidModel.class, PoseStack.class,
                                        MultiBufferSource.class, int.class, LivingEntity.class, ItemStack.class);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
                if (backpackRender != null) {
                    try {
                        backpackRender.invoke(null, model, pose, buffers, light, entity, stack);
                    } catch (ReflectiveOperationException ignored) {
                        // After one failed call, the method is dropped. The stack is skipped this
                        // frame and drawn by the generic path on later frames.
                        backpackRender = null;
                    }
                    continue;
                }
            }
            // The key is "armor:" plus the slot name, for example "armor:chest".
            BeadDecorationRendering.worn(stack, model, pose, buffers, light, entity, "armor:" + slot.getName());
        }
    }
}

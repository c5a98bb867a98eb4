/*
 * Renders the armor piece stored in a hanger chain block entity, hanging at the block centre. The
 * armor's equipment slot picks the inner or outer armor stand model and which of its parts are
 * shown. The chain's axis turns the piece, and it sways gently when the block entity reports that
 * repairing works in the current weather. Each tint layer of the armor material is then drawn with
 * its own texture, followed by a glint pass for foil stacks.
 */
package com.soldarel.client;

import com.soldarel.content.HangerChainBlock;
import com.soldarel.content.HangerChainBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class HangerChainRenderer implements BlockEntityRenderer<HangerChainBlockEntity> {
    private static final float ARMOR_SCALE = 2F;
    /**
     * Both models are baked once per renderer and shared by every hanger it draws, so part
     * visibility has to be set again on each render.
     */
    private final ArmorStandArmorModel innerArmorModel;
    private final ArmorStandArmorModel outerArmorModel;

    public HangerChainRenderer(BlockEntityRendererProvider.Context context) {
        innerArmorModel = new ArmorStandArmorModel(context.bakeLayer(ModelLayers.ARMOR_STAND_INNER_ARMOR));
        outerArmorModel = new ArmorStandArmorModel(context.bakeLayer(ModelLayers.ARMOR_STAND_OUTER_ARMOR));
    }

    @Override
    public void render(HangerChainBlockEntity hanger, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        ItemStack stack = hanger.getArmor();
        if (!(stack.getItem() instanceof ArmorItem armor)) return;
        EquipmentSlot slot = armor.getEquipmentSlot();
        // Body and hand slots have no matching armor stand parts, so such items are not drawn at
        // all.
        if (slot == EquipmentSlot.BODY || slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) return;

        // Leggings use the inner armor layer, as on entities; head, chest and feet use the outer
        // one.
        ArmorStandArmorModel model = slot == EquipmentSlot.LEGS ? innerArmorModel : outerArmorModel;
        setPartVisibility(model, slot);

        pose.pushPose();
        Direction.Axis axis = hanger.getBlockState().getValue(HangerChainBlock.AXIS);
        pose.translate(0.5D, 0.62D, 0.5D);
        if (axis == Direction.Axis.X) {
            pose.mulPose(Axis.YP.rotationDegrees(-90F));
        }
        if (hanger.canRepairInCurrentWeather() && hanger.getLevel() != null) {
            // The sway angle is a sine over game time plus partial tick, so it moves smoothly
            // between ticks: the amplitude is 3 degrees and the period is about 2π / 0.08 ≈ 78.5
            // ticks.
            float sway = Mth.sin((hanger.getLevel().getGameTime() + partialTick) * 0.08F) * 3F;
            pose.mulPose((axis == Direction.Axis.X ? Axis.ZP : Axis.XP).rotationDegrees(sway));
        }
        // Negating X and Y flips the model into the upside-down orientation entity models are
        // built in, and the factor of 2 doubles its size.
        pose.scale(-ARMOR_SCALE, -ARMOR_SCALE, ARMOR_SCALE);

        ArmorMaterial material = armor.getMaterial().value();
        IClientItemExtensions extensions = IClientItemExtensions.of(stack);
        int defaultColors = extensions.getDefaultDyeColor(stack);
        boolean innerLayer = slot == EquipmentSlot.LEGS;
        for (int i = 0; i < material.layers().size(); i++) {
            ArmorMaterial.Layer layer = material.layers().get(i);
            int color = extensions.getArmorLayerTintColor(stack, null, layer, i, defaultColors);
            // A layer whose tint comes back as 0 is skipped, so neither its texture nor a buffer
            // is fetched.
            if (color == 0) continue;
            // No entity is passed, so the texture depends only on the stack, layer and slot;
            // innerLayer picks the leggings texture.
            ResourceLocation texture = ClientHooks.getArmorTexture(null, stack, layer, innerLayer, slot);
            VertexConsumer consumer = buffers.getBuffer(RenderType.armorCutoutNoCull(texture));
            model.renderToBuffer(pose, consumer, light, OverlayTexture.NO_OVERLAY, color);
        }
        if (stack.hasFoil()) {
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.armorEntityGlint()), light, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }

    private static void setPartVisibility(ArmorStandArmorModel model, EquipmentSlot slot) {
        // Hides every part first, because the shared models would otherwise keep parts shown for a
        // slot drawn earlier.
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            case FEET -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            default -> {
            }
        }
    }
}

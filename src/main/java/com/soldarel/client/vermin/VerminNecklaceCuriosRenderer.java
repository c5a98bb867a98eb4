/*
 * Draws a necklace worn in a Curios slot onto humanoid wearers, reusing the shared posed models
 * from VerminNecklaceClient. register binds both necklace items to this renderer, and render
 * filters the slot before drawing with the necklace item's own texture.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.VerminNecklaceContent;
import com.soldarel.content.vermin.VerminNecklaceCurios;
import com.soldarel.content.vermin.VerminNecklaceItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class VerminNecklaceCuriosRenderer implements ICurioRenderer {
    public static void register() {
        // Each registration supplies a constructor reference, so Curios creates the renderer
        // instances itself.
        CuriosRendererRegistry.register(
                VerminNecklaceContent.SILVERFISH_NECKLACE.get(), VerminNecklaceCuriosRenderer::new);
        CuriosRendererRegistry.register(
                VerminNecklaceContent.ENDERMITE_NECKLACE.get(), VerminNecklaceCuriosRenderer::new);
    }

    /**
     * Draws nothing for cosmetic or hidden slots, slots other than necklace, slot indices other
     * than the one VerminNecklaceCurios.visibleIndex reports, or non-humanoid parent models.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slot,
            PoseStack poses,
            RenderLayerParent<T, M> parent,
            MultiBufferSource buffers,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Only one visible necklace is drawn, and none when one is already worn in the chest slot.
        if (!(stack.getItem() instanceof VerminNecklaceItem necklace) || slot.cosmetic()
                || !slot.visible() || !"necklace".equals(slot.identifier())
                || VerminNecklaceContent.isNecklace(slot.entity().getItemBySlot(EquipmentSlot.CHEST))
                || slot.index() != VerminNecklaceCurios.visibleIndex(slot.entity())
                || !(parent.getModel() instanceof HumanoidModel<?> humanoid)) return;
        // The stack decides between the endermite and the general necklace model.
        HumanoidModel<?> model = VerminNecklaceClient.posedModel(humanoid, stack);
        // armorCutoutNoCull draws both faces with alpha cutout, and the foil buffer adds the
        // enchantment glint only when stack.hasFoil() is true.
        VertexConsumer vertices = ItemRenderer.getArmorFoilBuffer(
                buffers, RenderType.armorCutoutNoCull(necklace.texture()), stack.hasFoil());
        // 0xFFFFFFFF is opaque white, so the texture is drawn untinted.
        model.renderToBuffer(poses, vertices, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}

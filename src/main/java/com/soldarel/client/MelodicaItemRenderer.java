/*
 * Custom item renderer for the melodica, drawing a baked model of three boxes: body, keys and
 * mouthpiece. renderByItem is the normal item path. It centres the model in the item's unit block
 * and, only for in-hand contexts, tips it up to 35 degrees by the stack's sing progress.
 * renderPlayingFirstPerson is a separate entry for the first-person playing pose, and its slide
 * offset comes from the caller. Both paths end in draw, which bakes the model on first use and
 * flips the y and z axes.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.MelodicaItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the melodica as a small 3D instrument: keyboard body, white keys and the mouthpiece.
 * While singing it is raised towards the mouth ({@link MelodicaItem#singProgress}); while played in
 * first person it is held across the view and slides with the player's mouse.
 */
public final class MelodicaItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The constructor reads Minecraft.getInstance(), so this class must first be loaded once the
     * client instance exists.
     */
    public static final MelodicaItemRenderer INSTANCE = new MelodicaItemRenderer();
    private static final ResourceLocation TEXTURE = Soldarel.id("textures/entity/melodica.png");
    /**
     * Cutout with no culling: texture pixels with zero alpha are dropped and back faces are drawn.
     */
    private static final RenderType RENDER_TYPE = RenderType.entityCutoutNoCull(TEXTURE);

    /**
     * Null until the first draw, which bakes the model once and reuses it afterwards.
     */
    private ModelPart model;

    private MelodicaItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.5F, 0.5F);
        // Both first-person hands and the two third-person hands count as in hand. The GUI,
        // ground, fixed and head contexts are never tipped.
        boolean inHand = displayContext.firstPerson()
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (inHand) {
            // Tipped up towards the mouth as the player starts to play
            poseStack.mulPose(Axis.XP.rotationDegrees(-35.0F * MelodicaItem.singProgress(stack)));
        }
        draw(stack, poseStack, buffer, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /** The instrument held across the view while playing; {@code slideOffset} moves it along its holes. */
    public void renderPlayingFirstPerson(ItemStack stack, PoseStack poseStack, MultiBufferSource buffer,
                                         int packedLight, float slideOffset) {
        poseStack.pushPose();
        // The translation comes before the rotations, so slideOffset moves along the screen's x
        // axis. After the 90-degree yaw turn, the model's long z axis lies along that same axis,
        // so the offset slides the instrument along its length.
        poseStack.translate(slideOffset, -0.26F, -0.62F);
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-8.0F));
        poseStack.scale(0.8F, 0.8F, 0.8F);
        draw(stack, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private void draw(ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // draw applies the y flip to the caller's pose, so both callers wrap it in their own push
        // and pop.
        if (model == null) {
            model = createModel();
        }
        // Model space has y pointing down
        poseStack.scale(1.0F, -1.0F, -1.0F);
        // The foil buffer adds the enchantment glint layer when the stack has foil.
        model.render(poseStack, ItemRenderer.getFoilBufferDirect(buffer, RENDER_TYPE, false, stack.hasFoil()),
                packedLight, packedOverlay);
    }

    private static ModelPart createModel() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body is 4 by 3 by 16 pixels, from z -8 to 8. The keys are a 0.5-thick strip on its
        // top face, at y -2 to -1.5 with y pointing down. The mouthpiece runs from z -11 to -8 and
        // juts from one end.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.0F, -1.5F, -8.0F, 4.0F, 3.0F, 16.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("keys", CubeListBuilder.create()
                        .texOffs(0, 19).addBox(-1.5F, -2.0F, -7.5F, 3.0F, 0.5F, 15.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("mouthpiece", CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-0.5F, -0.5F, -11.0F, 1.0F, 1.0F, 3.0F),
                PartPose.ZERO);
        // bakeRoot returns the root part with all three boxes, textured from a 64 by 64 sheet.
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }
}

/*
 * Renders the binoculars item by choosing one of two standalone baked models from the model
 * manager and passing it to the vanilla item renderer. The flat model is used in GUI, ground and
 * item-frame contexts, and the held model everywhere else. In the GUI, light is forced to full
 * brightness and every buffer request except glint is redirected to an emissive translucent type
 * on the block atlas, so the icon ignores surrounding light while the enchantment glint keeps its
 * own buffer.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Item renderer for the binoculars.
 *
 * <p>Uses the flat model in the GUI, on the ground and in item frames,
 * and the held model in all other contexts.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class BinocularsRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created once and reused for every non-glint layer drawn in the GUI.
     */
    private static final RenderType GUI_EMISSIVE = RenderType.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS);

    /**
     * Chosen for GUI, GROUND and FIXED; HAND_MODEL covers all other contexts.
     */
    public static final ModelResourceLocation DISPLAY_MODEL =
            ModelResourceLocation.standalone(Soldarel.id("item/binoculars_2d"));
    public static final ModelResourceLocation HAND_MODEL =
            ModelResourceLocation.standalone(Soldarel.id("item/binoculars_in_hand"));

    public BinocularsRenderer(
            BlockEntityRenderDispatcher blockEntityRenderDispatcher,
            EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
    }

    @Override
    public void renderByItem(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        ModelManager modelManager = minecraft.getModelManager();

        // Choose model based on display context
        ModelResourceLocation modelLocation = displayContext != ItemDisplayContext.GUI
                && displayContext != ItemDisplayContext.GROUND
                && displayContext != ItemDisplayContext.FIXED
                ? HAND_MODEL
                : DISPLAY_MODEL;

        BakedModel model = modelManager.getModel(modelLocation);

        // Moves the origin to the centre of the block space before the item renderer applies the
        // model's display transforms.
        poseStack.translate(0.5F, 0.5F, 0.5F);

        // GUI: full-bright, emissive look
        int light = displayContext == ItemDisplayContext.GUI ? 0xF000F0 : packedLight;
        // In the GUI, this wrapper answers glint requests with the real glint buffer and every
        // other render type with GUI_EMISSIVE. Outside the GUI the original buffers are used
        // unchanged.
        MultiBufferSource renderBuffers = displayContext == ItemDisplayContext.GUI
                ? renderType -> renderType == RenderType.glint()
                    ? buffers.getBuffer(renderType)
                    : buffers.getBuffer(GUI_EMISSIVE)
                : buffers;

        // The left-hand flag is true only for the first- and third-person left-hand contexts, so
        // the model's transforms are mirrored there.
        minecraft.getItemRenderer().render(
                stack,
                displayContext,
                displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                poseStack,
                renderBuffers,
                light,
                packedOverlay,
                model);
    }
}

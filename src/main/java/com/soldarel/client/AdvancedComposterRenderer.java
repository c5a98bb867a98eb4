/*
 * Draws the composter's contents inside the block. A flat textured quad marks the compost surface,
 * and its height follows the fill level; the food items are laid out four per row just above that
 * surface. The two static helpers are shared with the item renderer. In the world, the block
 * entity's food count serves as the level, isFoodPoolLocked picks the ready texture, and 801 is
 * the base seed for the item models.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.AdvancedComposterBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public final class AdvancedComposterRenderer implements BlockEntityRenderer<AdvancedComposterBlockEntity> {
    private final ItemRenderer itemRenderer;
    private static final ResourceLocation COMPOST_TEXTURE = Soldarel.id("textures/block/advanced_composter_compost.png");
    private static final ResourceLocation READY_TEXTURE = Soldarel.id("textures/block/advanced_composter_ready.png");

    public AdvancedComposterRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(
            AdvancedComposterBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        renderCompostLayer(blockEntity.getFoodCount(), blockEntity.isFoodPoolLocked(), poseStack, bufferSource, packedLight);
        // The food count is passed both as the surface height and as the level argument of
        // renderFoods, so the food items sit on the same surface that renderCompostLayer draws.
        renderFoods(blockEntity.getDisplayFoods(20), blockEntity.getFoodCount(), itemRenderer, blockEntity.getLevel(), poseStack, bufferSource, packedLight, packedOverlay, 801);
    }

    static void renderCompostLayer(
            int level,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // This overload derives readiness from the level alone, treating 20 or more as ready.
        renderCompostLayer(level, level >= 20, poseStack, bufferSource, packedLight);
    }

    static void renderCompostLayer(
            int level,
            boolean ready,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // At level 0 or below no surface is drawn.
        if (level <= 0) {
            return;
        }

        float y = compostTop(level);
        // The quad spans 0.14 to 0.86 on both x and z, which insets it from the block's outer
        // edges.
        float min = 0.14F;
        float max = 0.86F;
        Matrix4f pose = poseStack.last().pose();
        ResourceLocation texture = ready ? READY_TEXTURE : COMPOST_TEXTURE;
        // entityCutoutNoCull disables backface culling, so the single upward-facing quad is also
        // drawn when viewed from below.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The four corners go around the square with UVs from 0 to 1, so the texture is stretched
        // once across the whole quad. Every vertex has an upward normal and no overlay.
        consumer.addVertex(pose, min, y, min).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(pose, min, y, max).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(pose, max, y, max).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(pose, max, y, min).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
    }

    static void renderFoods(
            List<ItemStack> foods,
            int level,
            ItemRenderer itemRenderer,
            Level level3d,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay,
            int seed) {
        if (foods.isEmpty()) {
            return;
        }

        float y = compostTop(level);
        for (int i = 0; i < foods.size(); i++) {
            // Foods fill a grid four wide. For example, index 5 gives column 1 and row 1, which
            // places it at x 0.41 and z 0.35.
            int column = i % 4;
            int row = i / 4;
            float x = 0.22F + column * 0.19F;
            float z = 0.20F + row * 0.15F;
            // Each item turns 29 degrees further than the one before, starting at 18 degrees;
            // index 2 gets 76 degrees.
            float yaw = 18.0F + i * 29.0F;
            poseStack.pushPose();
            // Items float 0.08 above the surface. Each row adds 0.018, and odd columns add another
            // 0.018, so index 5 sits 0.116 above the surface.
            poseStack.translate(x, y + 0.08F + row * 0.018F + (column % 2) * 0.018F, z);
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            // The tilt alternates between +18 and -18 degrees from one item to the next, before
            // the fixed 55-degree forward tip.
            poseStack.mulPose(Axis.ZP.rotationDegrees(i % 2 == 0 ? 18.0F : -18.0F));
            poseStack.mulPose(Axis.XP.rotationDegrees(55.0F));
            poseStack.scale(0.261F, 0.261F, 0.261F);
            // seed + i gives each food its own render seed within one composter.
            itemRenderer.renderStatic(foods.get(i), ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, bufferSource, level3d, seed + i);
            poseStack.popPose();
        }
    }

    private static float compostTop(int level) {
        // The height grows by 0.035 per level and is capped after 0.70 is added. Level 4 gives
        // 0.30, and level 20 or more gives 0.86, which matches the quad's maximum extent.
        return 0.16F + Math.min(0.70F, level * 0.035F);
    }
}

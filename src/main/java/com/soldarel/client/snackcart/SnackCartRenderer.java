/*
 * Draws the cart's two price signs in the world. For each sign slot that has an item and a
 * positive price, it paints the item icon, a small emerald icon and the price number onto the
 * block face. All of this happens inside one pose rotated to the block's horizontal facing.
 */
package com.soldarel.client.snackcart;

import com.soldarel.content.snackcart.SnackCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class SnackCartRenderer implements BlockEntityRenderer<SnackCartBlockEntity> {
    // Sign slot columns in the model's own coordinates.
    private static final double[] SIGN_U = { 3.2, 12.6 };

    private final Font font;

    public SnackCartRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    /**
     * Maps the facing to a yaw for the model: south (toYRot 0) gives 180 degrees, and north
     * (toYRot 180) gives 0.
     */
    public static float rotation(Direction facing) {
        return 180F - facing.toYRot();
    }

    @Override
    public void render(SnackCartBlockEntity cart, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = cart.getBlockState();
        // Without a facing the sign orientation is unknown, so nothing is drawn.
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return;
        }

        pose.pushPose();
        // Rotating about the block centre keeps the cart inside its own block space.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(rotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING))));
        pose.translate(-0.5, 0, -0.5);

        for (int slot = 0; slot < 2; slot++) {
            ItemStack result = cart.getSignItem(slot);
            int price = cart.getSignPrice(slot);
            // An empty sign item or a price of zero or less hides that whole sign, icons and
            // number alike.
            if (result.isEmpty() || price <= 0) {
                continue;
            }

            double u = SIGN_U[slot] / 16D;
            icon(result, u, 1.500, 0.20F, cart, pose, buffers, light);
            icon(new ItemStack(Items.EMERALD), u + 0.075, 1.28125, 0.10F, cart, pose, buffers, light);

            pose.pushPose();
            pose.translate(u - 0.025, 1.31875, -0.92500000000000000000 / 100.0);
            pose.mulPose(Axis.YP.rotationDegrees(180F));
            // The negative y scale turns font pixels, which grow downward, into upright text on
            // the sign face.
            pose.scale(0.0105F, -0.0105F, 0.0105F);
            // The price shows at most 64, so a price of 100 reads as 64.
            String label = Integer.toString(Math.clamp(price, 0, 64));
            font.drawInBatch(label, -font.width(label) / 2F, 0, 0xFF201B13, false,
                    pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
            pose.popPose();
        }
        pose.popPose();
    }

    private static void icon(ItemStack stack, double u, double v, float size, SnackCartBlockEntity cart,
                             PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.translate(u, v, -0.01225);
        pose.mulPose(Axis.YP.rotationDegrees(180F));
        // The tiny z scale flattens the item model into a near-flat decal against the face.
        pose.scale(size, size, 0.001F);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, cart.getLevel(), (int) cart.getBlockPos().asLong());
        pose.popPose();
    }

    @Override
    public int getViewDistance() {
        // Signs stay visible up to 48 blocks away.
        return 48;
    }
}

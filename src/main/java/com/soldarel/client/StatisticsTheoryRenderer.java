/*
 * Renders text on the front face of a block entity: a follower count, or a placeholder while no
 * valid id is set, and a yellow growth notice below it while the entity reports one as visible.
 * The block's facing property decides which side the text sits on and how it is turned, and each
 * line is centred horizontally on the face.
 */
package com.soldarel.client;

import com.soldarel.content.StatisticsTheoryBlock;
import com.soldarel.content.StatisticsTheoryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;

public final class StatisticsTheoryRenderer implements BlockEntityRenderer<StatisticsTheoryBlockEntity> {
    private final Font font;

    public StatisticsTheoryRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(StatisticsTheoryBlockEntity tomb, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = tomb.getBlockState();
        Direction facing = state.getValue(StatisticsTheoryBlock.FACING);
        poseStack.pushPose();
        // Moves to the block centre and then 0.505 blocks out along the facing direction, just
        // past the face so the text does not clip into the block, at a height of 0.95.
        poseStack.translate(0.5D + facing.getStepX() * 0.505D, 0.95D, 0.5D + facing.getStepZ() * 0.505D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Scales to 1/100 of a block per font pixel and flips Y, because font coordinates grow
        // downward while world Y grows upward.
        poseStack.scale(0.010F, -0.010F, 0.010F);

        Component count = tomb.hasValidUid()
                ? Component.translatable("gui.soldarel.statistics_theory.count", formatCount(tomb.getFollowerCount()))
                : Component.translatable("gui.soldarel.statistics_theory.unset");
        // The count line sits at y -12 and the notice at y 2, so the notice appears below the
        // count after the Y flip.
        drawCentered(count, 0.0F, -12.0F, 0xFFFFFF, poseStack, buffer, packedLight);

        if (tomb.isNoticeVisible()) {
            Component notice = Component.translatable("gui.soldarel.statistics_theory.growth", tomb.getNoticeGain());
            drawCentered(notice, 0.0F, 2.0F, 0xFFFF55, poseStack, buffer, packedLight);
        }
        poseStack.popPose();
    }

    private void drawCentered(Component text, float x, float y, int color, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        FormattedCharSequence sequence = text.getVisualOrderText();
        // Shifts the start left by half the rendered width so the text is centred on x.
        float left = x - this.font.width(sequence) / 2.0F;
        this.font.drawInBatch(sequence, left, y, color, true, poseStack.last().pose(), buffer,
                Font.DisplayMode.POLYGON_OFFSET, 0, packedLight);
    }

    private static String formatCount(int count) {
        // Negative counts show as "--"; others use Locale.ROOT grouping, so 1234567 becomes
        // "1,234,567" whatever the client's language.
        return count < 0 ? "--" : String.format(Locale.ROOT, "%,d", count);
    }
}

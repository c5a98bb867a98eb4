/*
 * Plays a short first-person scatter animation for the rice bowl. trigger starts an eight-tick
 * countdown for one hand and clientTick counts it down. While ticks remain, renderHand replaces
 * the normal render of that hand, when it holds a rice bowl, with a swept and rotated copy of the
 * item, then cancels the event.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.event.RenderHandEvent;

public final class RiceBowlClientEffects {
    private static int scatterTicks;
    private static InteractionHand scatterHand = InteractionHand.MAIN_HAND;

    private RiceBowlClientEffects() {
    }

    public static void trigger(InteractionHand hand) {
        scatterHand = hand;
        // Eight ticks matches the divisor in renderHand's progress.
        scatterTicks = 8;
    }

    public static void clientTick() {
        if (scatterTicks > 0) {
            scatterTicks--;
        }
    }

    public static void renderHand(RenderHandEvent event) {
        Minecraft client = Minecraft.getInstance();
        if (scatterTicks <= 0
            || client.player == null
            || event.getHand() != scatterHand
            || !event.getItemStack().is(Soldarel.RICE_BOWL.get())) {
            return;
        }

        // The partial tick smooths motion between ticks: scatterTicks 4 at partial tick 0.5 gives
        // 1 - 3.5 / 8 = 0.5625.
        float progress = 1.0f - (scatterTicks - event.getPartialTick()) / 8.0f;
        progress = Mth.clamp(progress, 0.0f, 1.0f);
        float arc = Mth.sin(progress * Mth.PI);
        boolean rightHand = isRightHand(event.getHand(), client.player.getMainArm());
        // side mirrors every sideways move and turn for a left-side hand.
        int side = rightHand ? 1 : -1;

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Sweeps the bowl sideways from -0.75 to 0.6 times side, and lifts it by up to 0.18 at
        // mid-swing.
        poseStack.translate(side * (-0.75f + progress * 1.35f), -0.35f + arc * 0.18f, -0.85f);
        // Turns it from -62 to +62 degrees about the vertical axis as it sweeps.
        poseStack.mulPose(Axis.YP.rotationDegrees(side * (-62.0f + progress * 124.0f)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * (28.0f - progress * 56.0f)));
        poseStack.mulPose(Axis.XP.rotationDegrees(-18.0f - arc * 32.0f));
        poseStack.scale(0.9f, 0.9f, 0.9f);

        ItemRenderer itemRenderer = client.getItemRenderer();
        itemRenderer.renderStatic(
            client.player,
            event.getItemStack(),
            rightHand
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
            !rightHand,
            poseStack,
            event.getMultiBufferSource(),
            client.level,
            event.getPackedLight(),
            OverlayTexture.NO_OVERLAY,
            client.player.getId()
        );

        poseStack.popPose();
        // Cancelling stops the normal render of this hand, so the bowl is not drawn twice.
        event.setCanceled(true);
    }

    private static boolean isRightHand(InteractionHand hand, HumanoidArm mainArm) {
        // The off hand counts as the right hand only when the main arm is the left.
        return hand == InteractionHand.MAIN_HAND
            ? mainArm == HumanoidArm.RIGHT
            : mainArm == HumanoidArm.LEFT;
    }
}

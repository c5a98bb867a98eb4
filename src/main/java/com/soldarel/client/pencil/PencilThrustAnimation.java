/*
 * Replaces the first-person hand rendering while a RocketPencil is held. It draws the player's arm
 * and the pencil at a pose driven by a thrust progress value. A swing only becomes a thrust for a
 * main-hand swing of a pencil that can write, while no item is in use. When the hand is using the
 * item, the player is scoping or a spectator, or a swing fails those checks, the event is left
 * alone so vanilla rendering runs. Otherwise the event is cancelled after drawing.
 */
package com.soldarel.client.pencil;

import com.soldarel.content.pencil.PencilCombat;
import com.soldarel.content.pencil.RocketPencil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class PencilThrustAnimation {
    @SubscribeEvent
    public static void renderPencilHand(RenderHandEvent event) {
        ItemStack item = event.getItemStack();
        if (!(item.getItem() instanceof RocketPencil)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || player.isScoping() || player.isSpectator()) {
            return;
        }

        // While this hand is using the item, vanilla's use animation is kept.
        if (player.isUsingItem() && player.getUsedItemHand() == event.getHand()) {
            return;
        }
        boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;
        float swing = event.getSwingProgress();
        float progress = 0.0F;
        // A swing that does not qualify as a thrust returns early, so vanilla draws its normal
        // swing.
        if (swing > 0.0F) {
            if (!mainHand || player.swingingArm != InteractionHand.MAIN_HAND
                    || player.isUsingItem() || !RocketPencil.canWrite(item)) {
                return;
            }
            progress = PencilCombat.extension(swing);
        }

        // The off hand is drawn on the side opposite the player's main arm.
        HumanoidArm arm = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
        boolean rightArm = arm == HumanoidArm.RIGHT;
        // side mirrors every x offset and yaw for the left arm.
        int side = rightArm ? 1 : -1;
        // grip fades from 1 to 0 over the first quarter of progress; for example, progress 0.1
        // gives grip 0.6, and progress 0.25 or more gives 0.
        float grip = 1.0F - Math.min(1.0F, progress / 0.25F);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            // At rest (progress 0, grip 1, no equip) this gives x = side * 0.37, y = -0.21, z =
            // -0.67; equip progress lowers the hand by 0.25 per unit.
            pose.translate(side * (0.48F - progress * 0.25F - grip * 0.11F),
                    -0.40F + progress * 0.14F + grip * 0.19F
                            - event.getEquipProgress() * 0.25F,
                    -0.56F - progress * 0.55F - grip * 0.11F);
            // Yaw goes from 15 degrees at progress 0 to 3 at progress 1, and pitch from -48 to
            // -89, so the pencil tips forward as it extends.
            pose.mulPose(Axis.YP.rotationDegrees(side * (15.0F - progress * 12.0F)));
            pose.mulPose(Axis.XP.rotationDegrees(-48.0F - progress * 41.0F));

            // The arm is drawn only for a visible player whose renderer is a PlayerRenderer; the
            // pencil is drawn regardless.
            if (!player.isInvisible() && minecraft.getEntityRenderDispatcher().getRenderer(player)
                    instanceof PlayerRenderer renderer) {
                pose.pushPose();
                try {
                    PlayerModel<?> model = renderer.getModel();
                    ModelPart armModel = rightArm
                            ? model.rightArm
                            : model.leftArm;
                    boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
                    // Wrist offset in blocks: the arm part's x pivot minus half a pixel for slim
                    // skins or one pixel otherwise, divided by 16 pixels per block.
                    double wrist = (armModel.x - side * (slim ? 0.5D : 1.0D)) / 16.0D;
                    pose.translate(side * 0.035D - wrist,
                            -(armModel.y + 10.0F) / 16.0D, -0.09D);
                    if (rightArm) {
                        renderer.renderRightHand(pose, event.getMultiBufferSource(),
                                event.getPackedLight(), player);
                    } else {
                        renderer.renderLeftHand(pose, event.getMultiBufferSource(),
                                event.getPackedLight(), player);
                    }
                } finally {
                    pose.popPose();
                }
            }

            // Shifts by half a block so the custom renderer's 0 to 1 item space is centred on the
            // posed origin.
            pose.translate(-0.5D, -0.5D, -0.5D);
            IClientItemExtensions.of(item).getCustomRenderer().renderByItem(item,
                    rightArm ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                            : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    pose, event.getMultiBufferSource(), event.getPackedLight(),
                    OverlayTexture.NO_OVERLAY);
        } finally {
            pose.popPose();
        }
        // Cancelling stops vanilla from drawing the hand a second time.
        event.setCanceled(true);
    }

    private PencilThrustAnimation() {
    }
}

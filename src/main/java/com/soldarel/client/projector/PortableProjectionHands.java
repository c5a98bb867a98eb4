/*
 * Draws a mob's own humanoid arm in the player's first-person hand slot, plus the held item, while
 * a hand render event runs. render finds the mob's renderer and HumanoidModel, overwrites the
 * model's animation fields, and poses one arm through a copied pose stack. Everything is recorded
 * into a PortableProjectionMesh, which reaches the event's buffers only once the arm has produced
 * vertices. The finally block restores every model field it changed, because the model belongs to
 * the shared renderer. It returns false when there is no living renderer with a humanoid model, no
 * player, or no arm geometry.
 */
package com.soldarel.client.projector;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.event.RenderHandEvent;

final class PortableProjectionHands {
	/**
	 * realistic picks world light and the untinted mesh; otherwise the arm uses full-bright packed
	 * light and goes through ProjectionRendering.tinted at 0.2.
	 */
	static boolean render(Mob appearance, RenderHandEvent event, boolean realistic) {
		Minecraft mc = Minecraft.getInstance();
		EntityRenderer<? super Mob> registered = mc.getEntityRenderDispatcher().getRenderer(appearance);
		// The model is cast through Object because the renderer's raw model type is not statically
		// a HumanoidModel.
		if (!(registered instanceof LivingEntityRenderer renderer)
				|| !((Object) renderer.getModel() instanceof HumanoidModel model)
				|| mc.player == null) {
			return false;
		}
		// This compares two booleans. A right-handed player's main hand gives true == true, so the
		// right arm. A left-handed player's main hand gives false == true, so the left arm. A
		// left-handed player's off hand gives false == false, so the right arm.
		boolean rightHand = mc.player.getMainArm() == HumanoidArm.RIGHT
				== (event.getHand() == InteractionHand.MAIN_HAND);
		int side = rightHand ? 1 : -1;
		ModelPart arm = rightHand ? model.rightArm : model.leftArm;
		// These snapshots feed the finally block.
		PartPose oldArm = arm.storePose();
		boolean oldVisible = arm.visible;
		float oldAttack = model.attackTime;
		boolean oldRiding = model.riding;
		boolean oldYoung = model.young;
		HumanoidModel.ArmPose oldLeftPose = model.leftArmPose;
		HumanoidModel.ArmPose oldRightPose = model.rightArmPose;
		// Vertices are buffered here, so an early false return writes nothing to the event's
		// buffers.
		PortableProjectionMesh mesh = new PortableProjectionMesh();
		try {
			model.attackTime = event.getSwingProgress();
			model.riding = false;
			model.young = appearance.isBaby();
			model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
			model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
			// Limb swing and amount are 0, so the arm gets no walking swing, while ageInTicks
			// still drives idle animation.
			model.prepareMobModel(appearance, 0.0F, 0.0F, event.getPartialTick());
			model.setupAnim(appearance, 0.0F, 0.0F, appearance.tickCount + event.getPartialTick(), 0.0F, 0.0F);
			arm.visible = true;

			PoseStack poses = isolated(event.getPoseStack());
			// The swing is 0 at progress 0 and at 1 and peaks at progress 0.25, because sqrt(0.25)
			// = 0.5 and sin(0.5π) = 1.
			float swing = Mth.sin(Mth.sqrt(event.getSwingProgress()) * (float) Math.PI);
			// side mirrors the x offset, yaw and roll for the left hand. Equip progress lowers the
			// arm by up to 0.6.
			poses.translate(side * 0.5F, -0.35F - event.getEquipProgress() * 0.6F, -0.65F);
			poses.mulPose(Axis.YP.rotationDegrees(side * 12));
			poses.mulPose(Axis.XP.rotationDegrees(-18.0F - swing * 45.0F));
			poses.mulPose(Axis.ZP.rotationDegrees(side * 8));
			poses.scale(1.0F, -1.0F, -1.0F);
			// arm.x/y/z is the pivot in sixteenths of a block. ModelPart.render translates by the
			// pivot itself, so this cancels it and leaves the pivot at the posed origin.
			poses.translate(-arm.x / 16.0F, -arm.y / 16.0F, -arm.z / 16.0F);

			MultiBufferSource buffers = realistic ? mesh : ProjectionRendering.tinted(mesh, 0.2F);
			// 0xF000F0 is the maximum packed block and sky light.
			arm.render(poses, buffers.getBuffer(RenderType.entityCutoutNoCull(renderer.getTextureLocation(appearance))),
					realistic ? event.getPackedLight() : 0xF000F0, OverlayTexture.NO_OVERLAY);
			// With an empty mesh it returns false; the finally block still restores the model.
			if (!mesh.hasVertices()) return false;

			if (!event.getItemStack().isEmpty()) {
				PoseStack itemPose = isolated(event.getPoseStack());
				itemPose.translate(side * 0.56F, -0.52F - event.getEquipProgress() * 0.6F, -0.72F);
				itemPose.mulPose(Axis.YP.rotationDegrees(side * 10));
				itemPose.mulPose(Axis.XP.rotationDegrees(-swing * 35.0F));
				// The item goes into the same mesh, so it is committed only alongside the arm.
				mc.gameRenderer.itemInHandRenderer.renderItem(mc.player, event.getItemStack(),
						rightHand ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
						!rightHand, itemPose, mesh, event.getPackedLight());
			}
			mesh.commit(event.getMultiBufferSource());
			return true;
		} finally {
			arm.loadPose(oldArm);
			arm.visible = oldVisible;
			model.attackTime = oldAttack;
			model.riding = oldRiding;
			model.young = oldYoung;
			model.leftArmPose = oldLeftPose;
			model.rightArmPose = oldRightPose;
		}
	}

	/**
	 * Copies only the top pose and normal matrices into a fresh stack, so later transforms never
	 * touch the event's stack.
	 */
	private static PoseStack isolated(PoseStack source) {
		PoseStack result = new PoseStack();
		result.last().pose().set(source.last().pose());
		result.last().normal().set(source.last().normal());
		return result;
	}

	private PortableProjectionHands() {
	}
}

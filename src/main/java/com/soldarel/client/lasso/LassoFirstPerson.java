/*
 * Replaces vanilla first-person hand rendering while a hand holds a lasso, or while an empty hand
 * assists a reel or untie. The arm is drawn at a grip offset taken from LassoClientAnimation. For
 * a non-assisting hand, a coil is drawn at the grip. When spinning, or idle with no projectile, a
 * loop on a rope is added. Each pushPose is matched by a popPose.
 */
package com.soldarel.client.lasso;

import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHandEvent;

public final class LassoFirstPerson {
	private LassoFirstPerson() {
	}

	public static void render(RenderHandEvent event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			return;
		}
		var action = LassoClientAnimation.action(minecraft.player);
		var usedHand = LassoClientAnimation.hand(minecraft.player);
		var lasso = LassoClientAnimation.isLasso(event.getItemStack());
		// An untie done with the used hand empty lets that same hand animate as an assist.
		var bareWork = action == LassoClientAnimation.Action.UNTIE
				&& minecraft.player.getItemInHand(usedHand).isEmpty();
		var assist = !lasso && event.getItemStack().isEmpty()
				&& (event.getHand() != usedHand || bareWork)
				&& (action == LassoClientAnimation.Action.REEL || action == LassoClientAnimation.Action.UNTIE);
		if (!lasso && !assist) {
			return;
		}
		// A lasso in the other hand stays idle, so only the used hand plays the action.
		if (lasso && event.getHand() != usedHand) {
			action = LassoClientAnimation.Action.IDLE;
		}
		// Cancelling before the invisibility check means an invisible player shows no vanilla hand
		// either.
		event.setCanceled(true);
		if (minecraft.player.isInvisible()) {
			return;
		}
		var arm = LassoClientAnimation.arm(minecraft.player, event.getHand());
		var side = arm == HumanoidArm.RIGHT ? 1 : -1;
		var age = minecraft.player.tickCount + event.getPartialTick();
		var grip = LassoClientAnimation.grip(minecraft.player, event.getPartialTick());
		if (event.getHand() != usedHand) {
			// The other hand mirrors the grip in x, drops 0.02 in y and shifts by -0.08 in z.
			grip = new Vec3(-grip.x, grip.y - 0.02D, grip.z - 0.08D);
		}
		if (assist) {
			// Adds a swing of up to 0.05, 0.05 and 0.07 blocks. The +π phase makes it move
			// opposite to sin(age·rate), the swing drawArm uses for the working arm.
			var pass = Math.sin(age * (action == LassoClientAnimation.Action.REEL ? 0.55D : 0.85D) + Math.PI);
			grip = grip.add(0.05D * side * pass, 0.05D * pass, 0.07D * pass);
		}
		var poses = event.getPoseStack();
		poses.pushPose();
		drawArm(event, arm, grip, action, age);
		if (!assist) {
			poses.pushPose();
			poses.translate(grip.x, grip.y, grip.z);
			LassoGeometry.coil(poses, event.getMultiBufferSource(), event.getPackedLight(), 0.055D, 0.045D, -0.025D, 2.4D, 0.018D);
			poses.popPose();
			// && binds tighter than ||: the loop is drawn when spinning, or when idle with no
			// projectile reported.
			if (action == LassoClientAnimation.Action.SPIN
					|| action == LassoClientAnimation.Action.IDLE
					&& LassoClientAnimation.projectile(minecraft.player) == null) {
				var spin = action == LassoClientAnimation.Action.SPIN
						? age * 0.55F
						: 0.0F;
				// When spinning, the centre circles at 0.55 rad per tick around an x offset of
				// 0.20 toward the arm side. When idle, it hangs just above and ahead of the grip.
				var centre = action == LassoClientAnimation.Action.SPIN
						? new Vec3(side * (0.20D + Mth.cos(spin) * 0.09D), 0.12D + Mth.sin(spin) * 0.035D, -1.02D + Mth.sin(spin) * 0.06D)
						: grip.add(-0.04D * side, 0.12D, -0.23D);
				poses.pushPose();
				poses.translate(centre.x, centre.y, centre.z);
				poses.mulPose(Axis.XP.rotationDegrees(action == LassoClientAnimation.Action.SPIN
						? 8.0F + Mth.sin(spin) * 7.0F
						: 22.0F));
				// 57.2957795 converts radians to degrees, so the loop turns by the same angle that
				// moves its centre.
				poses.mulPose(Axis.YP.rotationDegrees(side * spin * 57.2957795F));
				LassoGeometry.ring(
						poses,
						event.getMultiBufferSource(),
						event.getPackedLight(),
						LassoClientAnimation.color(event.getItemStack()),
						0.34D,
						0.25D);
				poses.popPose();
				LassoGeometry.rope(poses, event.getMultiBufferSource(), event.getPackedLight(), grip, centre.add(0.0D, -0.045D, 0.20D), 0.035D);
			}
		}
		poses.popPose();
	}

	private static void drawArm(
			RenderHandEvent event,
			HumanoidArm arm,
			Vec3 grip,
			LassoClientAnimation.Action action,
			float age) {
		var minecraft = Minecraft.getInstance();
		var renderer = (PlayerRenderer) minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player);
		var side = arm == HumanoidArm.RIGHT ? 1 : -1;
		var poses = event.getPoseStack();
		poses.pushPose();
		poses.translate(grip.x, grip.y, grip.z);
		// work is in degrees: ±12 at 0.85 rad per tick for untie, ±9 at 0.55 for reel, and 0
		// otherwise.
		var work = action == LassoClientAnimation.Action.UNTIE ? Mth.sin(age * 0.85F) * 12.0F
				: action == LassoClientAnimation.Action.REEL ? Mth.sin(age * 0.55F) * 9.0F : 0.0F;
		poses.mulPose(Axis.ZP.rotationDegrees(side * (-18.0F + work)));
		poses.mulPose(Axis.YP.rotationDegrees(side * -12));
		poses.mulPose(Axis.XP.rotationDegrees(-28.0F + work));
		var part = arm == HumanoidArm.RIGHT ? renderer.getModel().rightArm : renderer.getModel().leftArm;
		var slim = minecraft.player.getSkin().model() == PlayerSkin.Model.SLIM;
		// Converts the arm part's pixel pivot to blocks at 16 pixels each, moved half a pixel for
		// slim skins and one pixel otherwise. The negated translation puts the arm's pivot at the
		// grip.
		var centreX = part.x / 16.0D + side * (slim ? -0.5D : -1.0D) / 16.0D;
		poses.translate(-centreX, -(part.y + 8.0F) / 16.0D, 0.0D);
		if (arm == HumanoidArm.RIGHT) {
			renderer.renderRightHand(poses, event.getMultiBufferSource(), event.getPackedLight(), minecraft.player);
		} else {
			renderer.renderLeftHand(poses, event.getMultiBufferSource(), event.getPackedLight(), minecraft.player);
		}
		poses.popPose();
	}
}

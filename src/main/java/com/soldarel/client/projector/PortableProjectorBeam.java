/*
 * Draws a translucent beam from origin along direction as an eight-sided tube in six bands. The
 * radius widens from 0.045 at the origin to width at the far end, and a thin bright ring sweeps
 * along it. progress grows the length and width, while seconds drives a pulse and the ring's
 * position. Every quad is four vertices carrying only position and color, sent to
 * ProjectionRenderTypes.beam().
 */
package com.soldarel.client.projector;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class PortableProjectorBeam {
	static void render(PoseStack poses, MultiBufferSource buffers, Vec3 origin, Vec3 direction,
			float progress, float seconds) {
		// A direction shorter than 0.01 (squared length below 0.0001), or one with a non-finite
		// length, draws nothing.
		if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 0.0001D) return;
		Vec3 axis = direction.normalize();
		// The helper vector must not be nearly parallel to the axis, or the cross product
		// collapses toward zero, so X replaces Y when |axis.y| exceeds 0.95.
		Vec3 right = axis.cross(Math.abs(axis.y) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D)
				: new Vec3(0.0D, 1.0D, 0.0D)).normalize();
		Vec3 up = right.cross(axis).normalize();
		// Progress 0 gives length 0.65, and progress 1 gives the full direction length.
		float length = Mth.lerp(progress, 0.65F, (float) direction.length());
		// The sqrt makes the width grow fast early. Progress 0.25 gives 0.5, so the width is 0.18
		// + 0.5 × 0.87 = 0.615.
		float width = Mth.lerp(Mth.sqrt(progress), 0.18F, 1.05F);
		// The pulse factor ranges between 0.76 and 1.0.
		float pulse = 0.88F + 0.12F * Mth.sin(seconds * 5.0F);
		VertexConsumer vertices = buffers.getBuffer(ProjectionRenderTypes.beam());
		// Side 7 pairs with side 8, whose angle 2π matches side 0, which closes the tube.
		for (int side = 0; side < 8; side++) {
			for (int band = 0; band < 6; band++) {
				float low = band / 6.0F;
				float high = (band + 1) / 6.0F;
				point(vertices, poses, origin, axis, right, up, side, low, length, width,
						Math.round(Mth.lerp(low, 39.0F, 9.0F) * pulse));
				point(vertices, poses, origin, axis, right, up, side + 1, low, length, width,
						Math.round(Mth.lerp(low, 39.0F, 9.0F) * pulse));
				point(vertices, poses, origin, axis, right, up, side + 1, high, length, width,
						Math.round(Mth.lerp(high, 39.0F, 9.0F) * pulse));
				point(vertices, poses, origin, axis, right, up, side, high, length, width,
						Math.round(Mth.lerp(high, 39.0F, 9.0F) * pulse));
			}
			// scan cycles from 0 to 1 about every 1.54 s. The ring spans ±0.006, clamped to the
			// beam. sin(scan·π) makes its alpha 0 at both ends and 75 × pulse midway.
			float scan = (seconds * 0.65F) % 1.0F;
			float low = Math.max(0.0F, scan - 0.006F);
			float high = Math.min(1.0F, scan + 0.006F);
			int alpha = Math.round(75.0F * pulse * Mth.sin(scan * (float) Math.PI));
			point(vertices, poses, origin, axis, right, up, side, low, length, width, alpha);
			point(vertices, poses, origin, axis, right, up, side + 1, low, length, width, alpha);
			point(vertices, poses, origin, axis, right, up, side + 1, high, length, width, alpha);
			point(vertices, poses, origin, axis, right, up, side, high, length, width, alpha);
		}
	}

	private static void point(VertexConsumer out, PoseStack poses, Vec3 origin, Vec3 axis, Vec3 right, Vec3 up,
			int side, float t, float length, float width, int alpha) {
		// Angles step by 45°, and the radius interpolates from 0.045 to width along t.
		double angle = side * Math.PI / 4.0D;
		double radius = Mth.lerp(t, 0.045F, width);
		Vec3 point = origin.add(axis.scale(t * length))
				.add(right.scale(Math.cos(angle) * radius))
				.add(up.scale(Math.sin(angle) * radius));
		out.addVertex(poses.last().pose(), (float) point.x, (float) point.y, (float) point.z)
				.setColor(150, 224, 255, alpha);
	}

	private PortableProjectorBeam() {
	}
}

/*
 * Builds rope, coil and ring shapes as chains of square tubes written straight into entity cutout
 * buffers. rope, coil and ring each sample points along a curve and pass each consecutive pair to
 * tube, which emits four quads around that segment. ring also draws a coil wrapped along its hoop.
 * Rope and coil use the vanilla lead knot texture; rings use one of four textures chosen by color.
 */
package com.soldarel.client.lasso;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class LassoGeometry {
	private static final ResourceLocation ROPE = ResourceLocation.withDefaultNamespace("textures/entity/lead_knot.png");
	/**
	 * Indexed by floorMod(color, 4), so any int picks one entry.
	 */
	private static final ResourceLocation[] RINGS = {
			ResourceLocation.fromNamespaceAndPath("soldarel", "textures/item/ringtoss_blue.png"),
			ResourceLocation.fromNamespaceAndPath("soldarel", "textures/item/ringtoss_lime.png"),
			ResourceLocation.fromNamespaceAndPath("soldarel", "textures/item/ringtoss_orange.png"),
			ResourceLocation.fromNamespaceAndPath("soldarel", "textures/item/ringtoss_purple.png")
	};
	private static final int RING_SEGMENTS = 32;

	private LassoGeometry() {
	}

	public static void rope(PoseStack poses, MultiBufferSource buffers, int light, Vec3 start, Vec3 end, double sag) {
		var vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(ROPE));
		// About three segments per block plus four, clamped to 4..48; a 2-block rope gets 10.
		var segments = Math.max(4, Math.min(48, (int) (start.distanceTo(end) * 3.0D) + 4));
		var previous = start;
		for (var index = 1; index <= segments; index++) {
			var fraction = (double) index / segments;
			// The sag is parabolic: zero at both ends and exactly sag at the midpoint, since
			// 4·0.5·0.5 = 1.
			var point = start.lerp(end, fraction).add(0.0D, -4.0D * sag * fraction * (1.0D - fraction), 0.0D);
			tube(poses.last(), vertices, light, previous, point, 0.012D, false, index);
			previous = point;
		}
	}

	public static void coil(PoseStack poses, MultiBufferSource buffers, int light, double radiusX, double radiusZ, double y, double turns, double pitch) {
		var vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(ROPE));
		// 32 segments per turn, rounded up, so 2.4 turns gives ceil(76.8) = 77.
		var segments = (int) Math.ceil(32.0D * turns);
		var previous = new Vec3(radiusX, y, 0.0D);
		for (var index = 1; index <= segments; index++) {
			var fraction = (double) index / segments;
			// Height rises linearly, by pitch per full turn; a negative pitch makes the coil
			// descend.
			var angle = fraction * Math.PI * 2.0D * turns;
			var point = new Vec3(
					Math.cos(angle) * radiusX,
					y + fraction * pitch * turns,
					Math.sin(angle) * radiusZ);
			tube(poses.last(), vertices, light, previous, point, 0.017D, false, index);
			previous = point;
		}
	}

	public static void ring(PoseStack poses, MultiBufferSource buffers, int light, int color, double radiusX, double radiusZ) {
		// floorMod keeps a negative color in range, so -1 picks the last texture.
		var vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(RINGS[Math.floorMod(color, RINGS.length)]));
		var previous = new Vec3(radiusX, 0.0D, 0.0D);
		for (var index = 1; index <= RING_SEGMENTS; index++) {
			var angle = Math.PI * 2.0D * index / RING_SEGMENTS;
			var point = new Vec3(Math.cos(angle) * radiusX, 0.0D, Math.sin(angle) * radiusZ);
			tube(poses.last(), vertices, light, previous, point, 0.026D, true, index);
			previous = point;
		}
		// A slightly inset descending coil wraps the hoop. It writes to the rope buffer, not the
		// ring one.
		coil(poses, buffers, light, radiusX * 0.98D, radiusZ * 0.98D, -0.035D, 1.9D, -0.028D);
	}

	private static void tube(
			PoseStack.Pose pose,
			VertexConsumer vertices,
			int light,
			Vec3 from,
			Vec3 to,
			double radius,
			boolean colored,
			int segment) {
		var direction = to.subtract(from);
		// Zero-length segments are skipped, since normalizing them gives no usable direction.
		if (direction.lengthSqr() < 1.0E-10D) {
			return;
		}
		direction = direction.normalize();
		// The reference axis switches for near-vertical segments, so the cross product doesn't
		// collapse toward zero.
		var reference = Math.abs(direction.y) > 0.94D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
		var side = direction.cross(reference).normalize().scale(radius);
		// side and up are perpendicular to the segment and to each other, each with length radius,
		// so the corners side±up form a square cross-section.
		var up = direction.cross(side).normalize().scale(radius);
		var offsets = new Vec3[]{
				side.add(up),
				side.scale(-1.0D).add(up),
				side.scale(-1.0D).subtract(up),
				side.subtract(up)
		};
		// Colored tubes sample a small strip of the ring texture; plain tubes sample a wider span
		// of the lead knot texture.
		var u0 = colored ? 1.0F / 32.0F : 3.0F / 16.0F;
		var u1 = colored ? 3.0F / 32.0F : 9.0F / 16.0F;
		var v0 = colored ? 10.0F / 32.0F : 1.0F / 32.0F;
		var v1 = colored ? 11.0F / 32.0F : 5.0F / 32.0F;
		for (var face = 0; face < 4; face++) {
			var a = offsets[face];
			// & 3 wraps face 3 back to corner 0, closing the square.
			var b = offsets[(face + 1) & 3];
			// The normal points outward between the face's two corners.
			var normal = a.add(b).normalize();
			// Plain rope darkens even-numbered segments, so consecutive segments alternate in
			// shade.
			var tint = !colored && (segment & 1) == 0 ? 0xFFE4D8C6 : 0xffffffff;
			vertex(pose, vertices, light, from.add(a), u0, v0, normal, tint);
			vertex(pose, vertices, light, to.add(a), u1, v0, normal, tint);
			vertex(pose, vertices, light, to.add(b), u1, v1, normal, tint);
			vertex(pose, vertices, light, from.add(b), u0, v1, normal, tint);
		}
	}

	private static void vertex(
			PoseStack.Pose pose,
			VertexConsumer vertices,
			int light,
			Vec3 point,
			float u,
			float v,
			Vec3 normal,
			int color) {
		vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setColor(color)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}
}

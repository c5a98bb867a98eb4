/*
 * Draws bead artwork on decorated item stacks, both as a rendered item and when worn on a humanoid
 * model. The two entry points set up the pose, choose the owning entity and a slot name, and build
 * a collision mesh; draw then reads the artwork size and pixels from the stack, asks
 * BeadDecorationMotion for a pendulum and, if one comes back, swings the connector and the artwork
 * by its angles at the partial tick. The connector runs from the start point to the artwork's top
 * edge and is drawn as a strand of four quads or as a stretched chain block. When previewTransform
 * is set, draw passes it the current matrix and sample returns null, so the artwork is drawn at
 * rest.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadArtworkPattern;
import com.soldarel.content.pegboard.BeadDecoration;
import com.soldarel.content.pegboard.BeadPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BeadDecorationRendering {
  /**
   * Receives a copy of the pose matrix on each draw; while non-null it also turns off motion in
   * sample.
   */
  static Consumer<Matrix4f> previewTransform;

  public static void item(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, BakedModel model) {
    // Nothing is drawn for a stack without decoration, for a backpack in the NONE context, or for
    // the other backpack type in any context whose name contains WORN.
    if (!BeadDecoration.has(stack) || (BeadDecoration.backpack(stack) && context == ItemDisplayContext.NONE) || (BeadDecoration.sophisticatedBackpack(stack) && context.name().contains("WORN"))) {
      return;
    }
    pose.pushPose();
    // Moves to the item model's center, slightly forward; BeadModelCollision.item subtracts the
    // same offsets so the mesh and the artwork share one origin.
    pose.translate(0.5D, 0.5D, 0.56D);
    boolean held = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
      || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
      || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
      || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    // In a hand context the owner is the entity on top of the render-owner stack; first-person
    // contexts fall back to the local player.
    LivingEntity heldBy = held ? BeadDecorationMotion.renderOwner() : null;
    if (heldBy == null && context.firstPerson()) {
      heldBy = Minecraft.getInstance().player;
    }
    // Left and right hands use different slot names, so each keeps its own pendulum. With no
    // owner, sample returns null anyway, so no collision mesh is built.
    draw(stack, pose, buffers, light, heldBy, context.name().contains("LEFT") ? "hand:left" : "hand:right", heldBy == null ? List.of() : BeadModelCollision.item(model));
    pose.popPose();
  }

  public static void worn(ItemStack stack, HumanoidModel<?> model, PoseStack pose, MultiBufferSource buffers, int light, LivingEntity entity, String channel) {
    if (!BeadDecoration.has(stack)) {
      return;
    }
    BeadDecoration.Pose placement = BeadDecoration.pose(stack);
    // Anchors 1 and 2 both sit on the body; anchor 2 is the back and gets its own offset and Z
    // handling below.
    ModelPart part = switch (placement.anchor()) {
      case 0 -> model.head;
      case 1 -> model.body;
      case 2 -> model.body;
      case 3 -> model.leftArm;
      case 4 -> model.rightArm;
      case 5 -> model.leftLeg;
      case 6 -> model.rightLeg;
      default -> model.body;
    };
    pose.pushPose();
    part.translateAndRotate(pose);
    if (placement.anchor() == 0) {
      pose.translate(0.0D, -0.25D, -0.29D);
    } else if (placement.anchor() == 2) {
      // On the back, a backpack moves the artwork further out, 0.64 against 0.22.
      pose.translate(0.0D, 0.25D, BeadDecoration.backpack(stack) ? 0.64D : 0.22D);
    } else {
      pose.translate(0.0D, 0.25D, -0.19D);
    }
    // Flip Y; every anchor except the back (2) also flips Z.
    pose.scale(1.0F, -1.0F, placement.anchor() == 2 ? 1.0F : -1.0F);
    // The collision shell is a box around the body part: half width 0.29 for the head, 0.16 for
    // limbs (anchors 3 and up) and 0.28 otherwise, reaching 0.8 deep for backpacks and 0.5
    // otherwise.
    float halfWidth = placement.anchor() == 0 ? 0.29F : placement.anchor() >= 3 ? 0.16F : 0.28F;
    float top = placement.anchor() == 0 ? -0.28F : -0.55F;
    List<BeadModelCollision.Triangle> shell = BeadModelCollision.box(-halfWidth, top, -(BeadDecoration.backpack(stack) ? 0.8F : 0.5F), halfWidth, 0.3F, -0.04F);
    draw(stack, pose, buffers, light, entity, channel, shell);
    pose.popPose();
  }

  private static void draw(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, LivingEntity entity, String channel, List<BeadModelCollision.Triangle> collisionMesh) {
    CompoundTag data = BeadDecoration.data(stack);
    int width = data.getInt("Width");
    int height = data.getInt("Height");
    int[] pixels = data.getIntArray("Pixels");
    // Invalid dimensions or a pixel array whose length is not width times height draw nothing.
    if (!BeadArtworkPattern.valid(width, height) || pixels.length != width * height) {
      return;
    }
    BeadDecoration.Pose placement = BeadDecoration.pose(stack);
    if (previewTransform != null) {
      // A copy is passed, so the consumer cannot change the pose being drawn.
      previewTransform.accept(new Matrix4f(pose.last().pose()));
    }
    Quaternionf artOrientation = new Quaternionf().rotationZYX((float) Math.toRadians(placement.rz()), (float) Math.toRadians(placement.ry()), (float) Math.toRadians(placement.rx()));
    // Distance from the artwork's center to its top edge, where the connector attaches.
    float fixedRadius = placement.scale() * height / (2.0F * Math.max(width, height));
    // Rotates the center-to-top offset by the artwork orientation. For scale 1 and a 20 by 10
    // artwork, fixedRadius is 10 / (2 × 20) = 0.25, since the larger side is scaled to the full
    // scale.
    Vector3f fixedAxis = artOrientation.transform(new Vector3f(0.0F, fixedRadius, 0.0F));
    // Placement coordinates are in sixteenths of a block.
    Vector3f fixedHole = new Vector3f(placement.x() / 16.0F, placement.y() / 16.0F, placement.z() / 16.0F);
    Vector3f fixedTop = new Vector3f(fixedAxis).add(fixedHole);
    Vector3f start = new Vector3f(placement.startX() / 16.0F, placement.startY() / 16.0F, placement.startZ() / 16.0F);
    // The pendulum's length is the resting distance from the connector start to the artwork's top,
    // and its radius is the artwork's center-to-top distance.
    BeadPendulum pendulum = BeadDecorationMotion.sample(entity, channel, stack, placement, fixedTop.distance(start), fixedRadius);
    Vector3f holeCenter = fixedHole;
    Quaternionf orientation = artOrientation;
    Vector3f top = fixedTop;
    if (pendulum != null) {
      // The collision is rebuilt every frame, so it always matches the current mesh and placement.
      pendulum.collision(new BeadModelCollision(collisionMesh, placement, width, height));
    }
    if (pendulum != null) {
      float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
      float[] angles = pendulum.angles(partial);
      // The connector swings about its start point; the artwork swings separately about the connector's end.
      Quaternionf linkRotation = new Quaternionf().rotationXYZ(-angles[2], 0.0F, angles[0]);
      Quaternionf artRotation = new Quaternionf().rotationXYZ(-angles[3], 0.0F, angles[1]);
      // The top swings about start; the hole center is the swung top minus the art-rotated axis,
      // so the artwork hangs from the connector's end, and the art swing is applied after the base
      // orientation.
      top = linkRotation.transform(new Vector3f(fixedTop).sub(start)).add(start);
      holeCenter = new Vector3f(top).sub(artRotation.transform(new Vector3f(fixedAxis)));
      orientation = artRotation.mul(artOrientation);
    }
    Vector3f delta = new Vector3f(top).sub(start);
    float length = delta.length();
    // A near-zero connector is skipped, which also avoids normalizing a zero vector in rotationTo.
    if (length > 0.001F) {
      pose.pushPose();
      pose.translate(start.x, start.y, start.z);
      // Aligns local +Y with the connector so it can be drawn straight up to length.
      pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), delta.normalize()));
      String connector = data.getString("Connector");
      if (connector.equals("lead") || connector.equals("string")) {
        float strandRadius = connector.equals("lead") ? 0.015F : 0.005F;
        VertexConsumer lines = buffers.getBuffer(RenderType.debugQuads());
        int color = connector.equals("lead") ? 0x986B40 : 0xE8E3D9;
        // Four ribbons around the strand axis; every other one is shaded darker.
        for (int side = 0; side < 4; side++) {
          pose.pushPose();
          pose.mulPose(new Quaternionf().rotationY(side * (float) Math.PI / 2.0F));
          // Darkens to three quarters per channel: the masks clear bits that would otherwise shift
          // into the next channel. For red 0xE8, 0x74 + 0x3A = 0xAE, which is 174 of 232.
          int sideColor = side % 2 == 0 ? color : ((color & 0xFEFEFE) >>> 1) + ((color & 0xFCFCFC) >>> 2);
          // The top byte is forced to 0xFF so the color is fully opaque.
          lines.addVertex(pose.last(), -strandRadius, 0.0F, strandRadius).setColor(0xFF000000 | sideColor);
          lines.addVertex(pose.last(), strandRadius, 0.0F, strandRadius).setColor(0xFF000000 | sideColor);
          lines.addVertex(pose.last(), strandRadius, length, strandRadius).setColor(0xFF000000 | sideColor);
          lines.addVertex(pose.last(), -strandRadius, length, strandRadius).setColor(0xFF000000 | sideColor);
          pose.popPose();
        }
      } else {
        // The chain block is squeezed to 0.35 wide and stretched to the connector length, then
        // shifted by half a block so it runs along the axis.
        pose.scale(0.35F, length, 0.35F);
        pose.translate(-0.5D, 0.0D, -0.5D);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(Blocks.CHAIN.defaultBlockState(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
      }
      pose.popPose();
    }
    pose.pushPose();
    pose.translate(holeCenter.x, holeCenter.y, holeCenter.z);
    pose.mulPose(orientation);
    pose.scale(placement.scale(), placement.scale(), placement.scale());
    // Centers the artwork on the hole center.
    pose.translate(-0.5D, -0.5D, 0.0D);
    VertexConsumer consumer = buffers.getBuffer(RenderType.debugQuads());
    // Each face the geometry reports is drawn with its palette color.
    BeadArtworkGeometry.visit(width, height, pixels, (face, colorIndex, left, bottom, right, topEdge) -> BeadRendering.artworkFace(pose, consumer, face, BeadPalette.rgb(colorIndex), left, bottom, right, topEdge));
    pose.popPose();
  }

  private BeadDecorationRendering() {
  }
}

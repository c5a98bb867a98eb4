/*
 * Renders the piggy furnace pig as a vanilla pig whose head part is hidden, with a block drawn
 * where the head was. Model hides the head when it is built and offers headPose. The added layer
 * calls headPose to move onto the head, then draws pig.headState() through the block renderer. The
 * body keeps the vanilla pig texture and a 0.35 shadow radius.
 */
package com.soldarel.client.piggyfurnace;

import com.soldarel.content.piggyfurnace.PiggyFurnacePig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class PiggyFurnacePigRenderer
    extends MobRenderer<PiggyFurnacePig, PiggyFurnacePigRenderer.Model> {
  public static final class Model extends PigModel<PiggyFurnacePig> {
    Model(ModelPart root) {
      super(root);
      head.visible = false;
    }

    /**
     * Young pigs are shifted before the head transform. This changes the pose in place, so the
     * caller must push and pop around it.
     */
    void headPose(PoseStack pose) {
      if (young) {
        pose.translate(0, .25, .25);
      }
      head.translateAndRotate(pose);
    }
  }

  public PiggyFurnacePigRenderer(EntityRendererProvider.Context context) {
    super(context, new Model(context.bakeLayer(ModelLayers.PIG)), .35F);
    addLayer(
        new RenderLayer<>(this) {
          @Override
          public void render(
              PoseStack pose,
              MultiBufferSource buffers,
              int light,
              PiggyFurnacePig pig,
              float limbSwing,
              float limbAmount,
              float partial,
              float age,
              float headYaw,
              float headPitch) {
            // Invisible pigs draw no head block, matching the hidden body.
            if (pig.isInvisible()) {
              return;
            }
            pose.pushPose();
            getParentModel().headPose(pose);
            // The negative X and Y scales undo the flip that entity models are drawn with, so the
            // block renders upright at 0.65 of a block. The translate then moves it over the spot
            // where the head was.
            pose.scale(-.65F, -.65F, .65F);
            pose.translate(-.5, -.28, -.8);
            // The overlay comes from the pig itself, so the block takes the same damage tint as
            // the body.
            context
                .getBlockRenderDispatcher()
                .renderSingleBlock(
                    pig.headState(),
                    pose,
                    buffers,
                    light,
                    LivingEntityRenderer.getOverlayCoords(pig, 0));
            pose.popPose();
          }
        });
  }

  @Override
  public ResourceLocation getTextureLocation(PiggyFurnacePig pig) {
    return ResourceLocation.withDefaultNamespace("textures/entity/pig/pig.png");
  }
}

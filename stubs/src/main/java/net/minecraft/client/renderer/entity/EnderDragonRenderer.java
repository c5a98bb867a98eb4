// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * Draws nothing, unlike the game's dragon renderer.
 */
public class EnderDragonRenderer extends EntityRenderer<EnderDragon> {
    private static final ResourceLocation DRAGON_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/enderdragon/dragon.png");

    public EnderDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(EnderDragon entity) {
        return DRAGON_LOCATION;
    }

    public static class DragonModel extends EntityModel<EnderDragon> {
        private final ModelPart head;

        public DragonModel(ModelPart root) {
            this.head = root.getChild("head");
        }

        @Override
        public void setupAnim(EnderDragon entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
        }

        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                                   int color) {
            // Draws only the head, where the game's model also draws neck, body, wings and legs.
            head.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
    }
}

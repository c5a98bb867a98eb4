package com.soldarel.client.pencil;

import com.soldarel.content.pencil.PencilBolt;
import com.soldarel.content.pencil.RocketPencil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * The bolt in flight, drawn with the pencil's own item renderer, and the pencil as it sits loaded
 * on a crossbow.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PencilBoltRenderer extends EntityRenderer<PencilBolt> {

    /**
     * The model of the fully drawn crossbow (the {@code pulling_2} stage). Registered below since no
     * item model pulls it in on its own.
     */
    private static final ModelResourceLocation DRAWN_CROSSBOW = ModelResourceLocation.standalone(
            ResourceLocation.withDefaultNamespace("item/crossbow_pulling_2"));

    /**
     * Where a built pencil is held: {@code tailX} and {@code tailZ} offset the centre of its lowest
     * layer from the centre of its bounds, {@code tipReach} is half its scaled height.
     */
    private record Mount(double tailX, double tailZ, double tipReach) {}

    /** Measured mounts per part list, least recently used dropped past 64 entries. */
    private static final Map<List<RocketPencil.Part>, Mount> MOUNTS =
            new LinkedHashMap<List<RocketPencil.Part>, Mount>(32, 0.75F, true) {
                // Access order is on, so each lookup in mount() makes an entry most recent and
                // rarely used pencils are evicted first.
                @Override
                protected boolean removeEldestEntry(Map.Entry<List<RocketPencil.Part>, Mount> eldest) {
                    return size() > 64;
                }
            };

    public PencilBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Without this registration getModel below would not find the drawn crossbow model.
        event.register(DRAWN_CROSSBOW);
    }

    @SubscribeEvent
    public static void registerRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PencilBolt.TYPE.get(), PencilBoltRenderer::new);
    }

    /** The pencil loaded in a crossbow, or empty for anything else. */
    public static ItemStack loadedPencil(ItemStack weapon) {
        if (!weapon.is(Items.CROSSBOW)) return ItemStack.EMPTY;
        ChargedProjectiles loaded = weapon.get(DataComponents.CHARGED_PROJECTILES);
        if (loaded == null || loaded.isEmpty()) return ItemStack.EMPTY;
        // Only the first charged projectile is checked; a crossbow loaded with something else
        // first shows no pencil.
        ItemStack projectile = loaded.getItems().getFirst();
        return PencilBolt.isAmmo(projectile) ? projectile : ItemStack.EMPTY;
    }

    /** The crossbow model at its fully drawn stage. */
    public static BakedModel drawnCrossbow() {
        return Minecraft.getInstance().getModelManager().getModel(DRAWN_CROSSBOW);
    }

    /** Draw the loaded pencil over the crossbow. */
    public static void renderOnCrossbow(ItemStack pencil, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        pose.translate(0.53, 0.5, 0.565);
        pose.mulPose(Axis.ZP.rotationDegrees(45.0F));
        pose.scale(1.13f, 1.13f, 1.13f);
        // Centre the pencil on its lowest layer rather than on its bounds.
        Mount mount = mount(pencil);
        pose.translate(mount.tailX(), 0.0, mount.tailZ());
        drawCentered(pencil, pose, buffers, light, overlay);
        pose.popPose();
    }

    /**
     * The key is the part list, so stacks whose part lists are equal share one measurement.
     */
    private static Mount mount(ItemStack stack) {
        // Cached so a pencil is not re-measured every frame.
        return MOUNTS.computeIfAbsent(RocketPencil.parts(stack), PencilBoltRenderer::measure);
    }

    /**
     * Needs at least one part, since getFirst fails on an empty list. The lowest part is always
     * counted, so tails is at least 1 and the division cannot be by zero.
     */
    private static Mount measure(List<RocketPencil.Part> parts) {
        int minX = parts.getFirst().pos().getX(), maxX = minX;
        int minY = parts.getFirst().pos().getY(), maxY = minY;
        int minZ = parts.getFirst().pos().getZ(), maxZ = minZ;
        int tails = 0, overlapX = 0, overlapZ = 0;
        for (RocketPencil.Part part : parts) {
            minX = Math.min(minX, part.pos().getX());
            maxX = Math.max(maxX, part.pos().getX());
            minZ = Math.min(minZ, part.pos().getZ());
            maxZ = Math.max(maxZ, part.pos().getZ());
            maxY = Math.max(maxY, part.pos().getY());
            if (part.pos().getY() < minY) {
                // A new lowest layer discards the one summed so far.
                minY = part.pos().getY();
                // A part below every earlier one starts a new sum, so only parts on the final
                // lowest layer count.
                tails = overlapX = overlapZ = 0;
            }
            if (part.pos().getY() == minY) {
                tails++;
                overlapX += part.pos().getX();
                overlapZ += part.pos().getZ();
            }
        }
        // Example: parts (0,0,0), (1,1,0), (2,1,0) give span 2*0.62+0.76 = 2.0 and tall 1+1.51 =
        // 2.51, so scale = 0.94/2.51 ≈ 0.375.
        float span = Math.max(maxX - minX, maxZ - minZ) * 0.62f + 0.76f;
        float tall = (maxY - minY) + 1.51f;
        float scale = 0.94f / Math.max(span, tall);
        float drop = scale * 0.62f;
        // Continuing the example: only x=0 is on the lowest layer while the bounds centre is 1, so
        // tailX ≈ 1*0.375*0.62 ≈ 0.23, and tipReach ≈ 2.51*0.375/2 ≈ 0.47.
        return new Mount(((minX + maxX) * 0.5 - (double) overlapX / tails) * drop,
                ((minZ + maxZ) * 0.5 - (double) overlapZ / tails) * drop,
                tall * scale * 0.5);
    }

    /** Render the pencil item with its block centred on the current origin. */
    private static void drawCentered(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The item renderer draws into the unit cube from 0 to 1, so half a block back puts its
        // centre on the origin.
        pose.translate(-0.5, -0.5, -0.5);
        IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, ItemDisplayContext.FIXED, pose, buffers, light, overlay);
    }

    @Override
    public void render(PencilBolt bolt, float yaw, float partials, PoseStack pose, MultiBufferSource buffers, int light) {
        ItemStack model = bolt.displayStack();
        if (!model.isEmpty()) {
            pose.pushPose();
            // rotLerp blends the previous and current yaw by the partial tick and takes the short
            // way round across ±180 degrees.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partials, bolt.yRotO, bolt.getYRot())));
            // Subtracting the pitch from 90 tips the pencil's upright axis onto the flight
            // direction.
            pose.mulPose(Axis.XP.rotationDegrees(90.0f - Mth.rotLerp(partials, bolt.xRotO, bolt.getXRot())));
            // Shift back by the measured half height so the tip leads the bolt.
            pose.translate(0.0, 0.065 - mount(model).tipReach(), 0.0);
            drawCentered(model, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Called even when there is no stack to draw.
        super.render(bolt, yaw, partials, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PencilBolt entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}

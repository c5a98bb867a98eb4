/*
 * Swaps a morphed entity's body for a silverfish or endermite model while the entity's own head
 * parts are drawn on the insect's front. living and dragon open a per-thread Scope around the
 * entity's native render. While that render runs, part moves each selected head part onto the
 * scope's attachment pose, other parts draw as usual, and nativeBodyStarted flags that the native
 * body pass began. After the scope is removed, the insect body and both held items are drawn from
 * the same pose data. Renders of other entities nested inside an open scope pass through
 * unchanged, and logout or a client level unload clears the thread's scope.
 */
package com.soldarel.client.vermin;

import com.soldarel.client.ForgettingClient;
import com.soldarel.client.projector.ProjectionRendering;
import com.soldarel.content.vermin.VerminDimensions;
import com.soldarel.content.vermin.VerminMorph;
import com.soldarel.content.vermin.VerminPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EndermiteModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class VerminRendering {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/silverfish.png");
    /**
     * Built once and shared by every morphed entity, so render must run setupAnim on it right
     * before each draw.
     */
    private static final SilverfishModel<LivingEntity> BODY = createBody();
    private static final ResourceLocation ENDERMITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/endermite.png");
    private static final EndermiteModel<LivingEntity> ENDERMITE_BODY = createEndermiteBody();
    /**
     * Target size of the moved head: six model pixels, or 0.375 blocks, across its largest extent.
     */
    private static final float HEAD_SIZE = 6.0f / 16.0f;
    /**
     * A ThreadLocal ties the scope to the thread running the render, so part and nativeBodyStarted
     * can find it without extra parameters.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    @FunctionalInterface
    public interface NativeRender {
        void render(PoseStack pose, MultiBufferSource buffers);
    }

    @FunctionalInterface
    public interface NativePart {
        void render(PoseStack pose);
    }

    /**
     * Per-render state for one morphed entity. depth counts redirected parts that are currently
     * drawing and suspended counts nested entity renders; both are restored in finally blocks.
     */
    static final class Scope {
        final LivingEntity entity;
        final VerminModelParts.Selection selection;
        final PoseStack headAnchor;

        PoseStack attachment;
        int depth;
        int suspended;
        boolean nativeStarted;

        Scope(LivingEntity entity, VerminModelParts.Selection selection, PoseStack headAnchor) {
            this.entity = entity;
            this.selection = selection;
            this.headAnchor = headAnchor;
        }

        // true only while this entity's own pass runs and no nested entity borrowed the thread
        boolean drawing() {
            return CURRENT.get() == this && suspended == 0 && depth > 0;
        }

        /**
         * Built lazily on the first redirected part and then cached. The head anchor is scaled so
         * the selection's largest extent becomes HEAD_SIZE, then shifted so the bounds' horizontal
         * centre and top (maxY) sit on the anchor. For an extent of 0.75 the fit is 0.375 / 0.75 =
         * 0.5.
         */
        PoseStack attachment() {
            if (attachment == null) {
                attachment = isolated(headAnchor);
                VerminModelParts.Bounds bounds = VerminModelParts.Bounds.of(selection.roots());
                float extent = bounds.extent();
                // degenerate bounds fall back to the primary part's pivot
                if (Float.isFinite(extent) && extent > 1.0e-4f) {
                    float fit = HEAD_SIZE / extent;
                    attachment.scale(fit, fit, fit);
                    attachment.translate(-(bounds.minX + bounds.maxX) / 2.0f, -bounds.maxY,
                            -(bounds.minZ + bounds.maxZ) / 2.0f);
                } else {
                    ModelPart head = selection.primary();
                    // Pivots are in model pixels, hence the division by 16 to reach block units.
                    attachment.translate(-head.x / 16.0f, -head.y / 16.0f, -head.z / 16.0f);
                }
            }
            // Each caller gets its own copy, so its transforms never alter the cached pose.
            return isolated(attachment);
        }
    }

    public static void living(LivingEntity entity, EntityModel<?> model, float partialTick, PoseStack pose,
                              MultiBufferSource buffers, int light, NativeRender original) {
        render(entity, model, null, partialTick, pose, buffers, light, original);
    }

    public static void dragon(LivingEntity entity, ModelPart head, float partialTick, PoseStack pose,
                              MultiBufferSource buffers, int light, NativeRender original) {
        render(entity, null, head, partialTick, pose, buffers, light, original);
    }

    private static void render(LivingEntity entity, EntityModel<?> model, ModelPart dragonHead, float partialTick,
                               PoseStack pose, MultiBufferSource buffers, int light, NativeRender original) {
        // A scope already open on this thread means another entity is being drawn inside a morphed
        // one.
        Scope outer = CURRENT.get();
        if (outer != null) {
            // a nested entity render inside an active scope is drawn unwrapped
            outer.suspended++;
            try {
                // The isolated copy keeps the nested render's transforms off the caller's stack.
                original.render(isolated(pose), buffers);
            } finally {
                outer.suspended--;
            }
            return;
        }
        if (!VerminMorph.active(entity)) {
            original.render(pose, buffers);
            return;
        }
        VerminModelParts.Selection selection = dragonHead == null
                ? VerminModelParts.select(model) : VerminModelParts.dragon(dragonHead);
        boolean endermite = VerminMorph.endermite(entity);
        HierarchicalModel<LivingEntity> bodyModel = endermite ? ENDERMITE_BODY : BODY;
        PoseStack insect = bodyPose(entity, partialTick, pose, endermite);
        // Animates the shared insect model with this entity's walk cycle and age, so the legs
        // follow its movement.
        bodyModel.setupAnim(entity, entity.walkAnimation.position(partialTick),
                entity.walkAnimation.speed(partialTick), entity.tickCount + partialTick, 0.0f, 0.0f);

        // anchor at the insect's first segment, where the original head is attached
        PoseStack headAnchor = isolated(insect);
        // Root and then segment0 transforms are applied in hierarchy order; reversing them would
        // misplace the anchor.
        bodyModel.root().translateAndRotate(headAnchor);
        bodyModel.root().getChild("segment0").translateAndRotate(headAnchor);
        // Raises the anchor by 2 pixels on a silverfish and 3 on an endermite before the head is
        // placed.
        headAnchor.translate(0.0f, (endermite ? 3.0f : 2.0f) / 16.0f, 0.0f);

        Scope scope = new Scope(entity, selection, headAnchor);
        // The dragon path counts as started at once. Living entities depend on nativeBodyStarted
        // being called during the native render.
        scope.nativeStarted = dragonHead != null;
        CURRENT.set(scope);
        try {
            // The original render gets a fresh pose copy and buffers wrapped with this scope.
            original.render(isolated(pose), new VerminHeadBuffers(buffers, scope));
        } finally {
            // The scope is removed before the insect and items draw, so their own part renders are
            // not redirected.
            CURRENT.remove();
        }
        if (!scope.nativeStarted) {
            // the native body never started, so no insect is drawn in its place
            return;
        }
        MultiBufferSource output = ForgettingClient.fading(
                ProjectionRendering.buffers(buffers, entity, partialTick), entity);
        // 0xF000F0 is the maximum packed block and sky light.
        int packedLight = ProjectionRendering.fullbright(entity) ? 0xF000F0 : light;
        renderBody(entity, bodyModel, endermite ? ENDERMITE_TEXTURE : TEXTURE, insect, output, packedLight);
        // Spectators get the body but no held items.
        if (entity.isSpectator()) {
            return;
        }
        boolean mainRight = entity.getMainArm() == HumanoidArm.RIGHT;
        renderItem(entity, entity.getMainHandItem(), mainRight, endermite, insect, output, packedLight);
        renderItem(entity, entity.getOffhandItem(), !mainRight, endermite, insect, output, packedLight);
    }

    /**
     * Returns false while the scope is suspended, so nested renders of the same entity are not
     * reported.
     */
    public static boolean isRendering(LivingEntity entity) {
        Scope scope = CURRENT.get();
        return scope != null && scope.entity == entity && scope.suspended == 0;
    }

    public static boolean hasScope() {
        return CURRENT.get() != null;
    }

    /**
     * Ignored for other entities or while suspended, so a nested render cannot mark the outer body
     * as started.
     */
    public static void nativeBodyStarted(LivingEntity entity) {
        Scope scope = CURRENT.get();
        if (scope != null && scope.entity == entity && scope.suspended == 0) {
            scope.nativeStarted = true;
        }
    }

    /**
     * Only the outermost selected part is redirected. While depth is above zero, its children
     * render on the pose they are given, which already carries the attachment transform.
     */
    public static void part(ModelPart part, PoseStack pose, NativePart original) {
        Scope scope = CURRENT.get();
        if (scope == null || scope.suspended != 0 || scope.depth > 0 || !scope.selection.contains(part)) {
            original.render(pose);
            return;
        }
        scope.depth++;
        try {
            original.render(scope.attachment());
        } finally {
            scope.depth--;
        }
    }

    private static float bodyScale(LivingEntity entity) {
        return VerminDimensions.scale(entity);
    }

    private static PoseStack bodyPose(LivingEntity entity, float partialTick, PoseStack source,
                                      boolean endermite) {
        PoseStack result = isolated(source);
        // Dragons take their yaw from the latency history 7 steps back rather than from body
        // rotation. Other entities use the interpolated body yaw, offset by 180 degrees.
        float rotation = entity instanceof EnderDragon dragon
                ? -(float) dragon.getLatencyPos(7, partialTick)[0]
                : 180.0f - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        result.mulPose(Axis.YP.rotationDegrees(rotation));
        float size = bodyScale(entity);
        // Negative X and Y flip into model space, and the entity's dimension scale applies on all
        // axes. The model is then lowered 1.5 blocks, and a silverfish is also moved back a
        // quarter block.
        result.scale(-size, -size, size);
        result.translate(0.0f, -1.5f, endermite ? 0.0f : -0.25f);
        return result;
    }

    private static SilverfishModel<LivingEntity> createBody() {
        SilverfishModel<LivingEntity> body = new SilverfishModel<>(SilverfishModel.createBodyLayer().bakeRoot());
        // Hiding segment0 leaves an empty slot where the entity's own head is drawn instead.
        body.root().getChild("segment0").visible = false;
        return body;
    }

    private static EndermiteModel<LivingEntity> createEndermiteBody() {
        EndermiteModel<LivingEntity> body = new EndermiteModel<>(EndermiteModel.createBodyLayer().bakeRoot());
        body.root().getChild("segment0").visible = false;
        return body;
    }

    // translucent when invisible but still seen, outline when only glowing, otherwise skipped
    private static void renderBody(LivingEntity entity, HierarchicalModel<LivingEntity> body, ResourceLocation texture,
                                   PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft mc = Minecraft.getInstance();
        boolean visible = !entity.isInvisible();
        boolean translucent = !visible && !entity.isInvisibleTo(mc.player);
        RenderType type = translucent
                ? RenderType.itemEntityTranslucentCull(texture)
                : visible ? RenderType.entityCutoutNoCull(texture)
                : mc.shouldEntityAppearGlowing(entity) ? RenderType.outline(texture) : null;
        if (type == null) {
            return;
        }
        // Alpha 0x26 draws the translucent body at about 15% opacity; the overlay uses zero
        // white-flash progress.
        body.renderToBuffer(isolated(pose), buffers.getBuffer(type), light,
                LivingEntityRenderer.getOverlayCoords(entity, 0.0f), translucent ? 0x26FFFFFF : 0xFFFFFFFF);
    }

    private static void renderItem(LivingEntity entity, ItemStack item, boolean right, boolean endermite,
                                   PoseStack body, MultiBufferSource buffers, int light) {
        if (item.isEmpty()) {
            return;
        }
        PoseStack pose = isolated(body);
        // Hand offsets sit further out on the wider silverfish. The right hand goes to negative X
        // and the left hand to positive X in the flipped model space.
        float side = endermite ? 0.32f : 0.48f;
        pose.translate(right ? -side : side, (endermite ? 21.0f : 20.0f) / 16.0f, endermite ? 0.0f : 0.08f);
        // Items are drawn at 60% size and turned -90 degrees about X and 180 degrees about Y
        // before the third-person hand transform.
        pose.scale(0.6f, 0.6f, 0.6f);
        pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        Minecraft.getInstance().gameRenderer.itemInHandRenderer.renderItem(entity, item,
                right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                !right, pose, buffers, light);
    }

    /**
     * Returns a new stack whose single entry copies the source's current pose and normal matrices,
     * so later pushes or transforms on either stack stay separate.
     */
    static PoseStack isolated(PoseStack source) {
        PoseStack copy = new PoseStack();
        copy.last().pose().set(source.last().pose());
        copy.last().normal().set(source.last().normal());
        return copy;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        VerminPayload.clearClientStates();
        // Removes the scope only for the thread handling the event.
        CURRENT.remove();
    }

    @SubscribeEvent
    public static void worldUnload(LevelEvent.Unload event) {
        // Server level unloads are ignored; only the client side clears state.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        VerminPayload.clearClientStates();
        CURRENT.remove();
    }

    private VerminRendering() {
    }
}

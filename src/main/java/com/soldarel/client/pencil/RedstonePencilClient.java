package com.soldarel.client.pencil;

import com.soldarel.content.pencil.redstone.RedstonePencilClientState;
import com.soldarel.content.pencil.redstone.RedstonePencilFace;
import com.soldarel.content.pencil.redstone.RedstonePencilPayloads;
import com.soldarel.content.pencil.redstone.RedstonePencilWorld;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Client half of the redstone drawings: takes over the use key while the player draws on
 * polished diorite, sends the targeted face to the server each tick, and renders the ink near
 * the camera as vertex-colored debug quads.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class RedstonePencilClient {

    /** Ink quads must float a hair off the block face to avoid z-fighting with the block texture. */
    private static final float OFFSET = 0.002f;

    /**
     * True when the previous tick sent a face sample, so the stop message goes out exactly once
     * when drawing ends.
     */
    private static boolean wasDrawing;
    /** Use-key press seen since the last tick; counts as holding use even if the key is already up. */
    private static boolean pressed;

    private RedstonePencilClient() {
    }

    /**
     * Cancels the vanilla use action and its arm swing when the press would draw, and records the
     * press for the next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the use key can start drawing; attack and pick-block presses pass through
        // untouched.
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        InteractionHand hand = drawingHand(mc, mc.hitResult);
        if (hand == null) return;
        // Kept for the next tick because a quick tap can go down and up between two ticks, and
        // isDown alone would miss it.
        pressed = true;
        // Cancelling at LOWEST priority runs after the other listeners and suppresses both the
        // vanilla use action and the arm swing.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /**
     * Sends one face sample per tick while use is held over a drawable block, re-picking the block
     * target from the player unless an entity is targeted; sends an empty input once when drawing
     * stops.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || mc.level == null) return;
        HitResult target = mc.hitResult;
        // The recorded press counts as holding for one tick even after the key is released.
        boolean holding = mc.options.keyUse.isDown() || pressed;
        // Re-picks with the player's block reach, ignoring fluids, so the sample follows the
        // current look; an entity target is kept so drawing never reaches through an entity.
        if (holding && mc.player != null && (target == null || target.getType() != HitResult.Type.ENTITY)) {
            target = mc.player.pick(mc.player.blockInteractionRange(), 1.0f, false);
        }
        InteractionHand hand = holding ? drawingHand(mc, target) : null;
        // Cleared every tick whether or not it led to a sample, so one press never lasts longer
        // than one tick.
        pressed = false;
        if (hand != null && target instanceof BlockHitResult bhr) {
            RedstonePencilFace face = new RedstonePencilFace(bhr.getBlockPos(), bhr.getDirection());
            PacketDistributor.sendToServer(new RedstonePencilPayloads.Input(
                mc.level.dimension().location(), hand, face));
        } else if (wasDrawing) {
            // Sent only on the first tick after drawing ends, because wasDrawing turns false
            // below.
            PacketDistributor.sendToServer(new RedstonePencilPayloads.Input(
                mc.level.dimension().location(), null, null)); // drawing stopped
        }
        wasDrawing = hand != null;
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting here keeps the first tick of the next session from sending a stale stop
        // message.
        wasDrawing = false;
        pressed = false;
    }

    /**
     * The hand to draw with when no screen is open, the hands are free and the target is polished
     * diorite inside the world border; null otherwise.
     */
    private static InteractionHand drawingHand(Minecraft mc, HitResult target) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return null;
        if (mc.screen != null || mc.gameMode.isDestroying() || mc.player.isHandsBusy()) return null;
        // The type check is needed because missed picks are also BlockHitResult instances.
        if (!(target instanceof BlockHitResult bhr) || target.getType() != HitResult.Type.BLOCK) return null;
        if (!mc.level.getWorldBorder().isWithinBounds(bhr.getBlockPos())
            || !mc.level.getBlockState(bhr.getBlockPos()).is(net.minecraft.world.level.block.Blocks.POLISHED_DIORITE)) {
            return null;
        }
        return RedstonePencilWorld.drawingHand(mc.player);
    }

    /** Draws the ink within four chunks and 64 blocks of the camera. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn after translucent blocks so the ink sits over the diorite face.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !RedstonePencilClientState.hasInk(mc.level)) return;

        Vec3 cam = event.getCamera().getPosition();
        ChunkPos center = new ChunkPos(event.getCamera().getBlockPosition());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // debugQuads: texture-less, vertex-colored quads.
        RenderType type = RenderType.debugQuads();
        VertexConsumer consumer = null;

        // Scans a 9 by 9 square of chunks around the camera; the 64-block check below still trims
        // the corners.
        for (int cz = center.z - 4; cz <= center.z + 4; cz++) {
            for (int cx = center.x - 4; cx <= center.x + 4; cx++) {
                for (var entry : RedstonePencilClientState.inChunk(
                    mc.level, new ChunkPos(cx, cz)).entrySet()) {
                    RedstonePencilFace face = entry.getKey();
                    // Squared distances are compared to avoid a square root; 64 squared is 4096.
                    if (cam.distanceToSqr(Vec3.atCenterOf(face.pos())) > 64.0 * 64.0) continue;
                    // Ink on a block that is no longer polished diorite is not drawn.
                    if (!mc.level.getBlockState(face.pos()).is(
                        net.minecraft.world.level.block.Blocks.POLISHED_DIORITE)) continue;
                    // The buffer is fetched only once a face is drawn, so no batch is opened for
                    // nothing.
                    if (consumer == null) {
                        consumer = buffers.getBuffer(type);
                    }
                    pose.pushPose();
                    // Positions are relative to the camera, matching the pose stack of this render
                    // stage.
                    pose.translate(face.pos().getX() - cam.x, face.pos().getY() - cam.y,
                        face.pos().getZ() - cam.z);
                    drawFace(face.side(), entry.getValue(), pose, consumer);
                    pose.popPose();
                }
            }
        }
        if (consumer != null) {
            buffers.endBatch(type);
        }
    }

    /**
     * Samples form an 8 by 8 grid: index 19 is column 3 and row 2, covering u 0.375 to 0.5 and v
     * 0.25 to 0.375. Strokes of zero or less are skipped. Each stroke step shifts the color:
     * stroke 1 is (88, 14, 13) and stroke 5 is (132, 30, 21).
     */
    private static void drawFace(Direction side, byte[] pixels, PoseStack pose, VertexConsumer consumer) {
        int s = 8;
        for (int v = 0; v < pixels.length; v++) {
            int stroke = pixels[v];
            if (stroke <= 0) continue;
            float u0 = (float) (v % s) / s;
            float v0 = (float) (v / s) / s;
            float u1 = u0 + 1f / s;
            float v1 = v0 + 1f / s;
            int r = 88 + (stroke - 1) * 11;
            int g = 14 + (stroke - 1) * 4;
            int b = 13 + (stroke - 1) * 2;
            vertex(side, pose, consumer, u0, v0, r, g, b);
            vertex(side, pose, consumer, u1, v0, r, g, b);
            vertex(side, pose, consumer, u1, v1, r, g, b);
            vertex(side, pose, consumer, u0, v1, r, g, b);
        }
    }

    /** u/v run with the samples' column axis first; the axis pins the ink flush to its face. */
    private static void vertex(Direction side, PoseStack pose, VertexConsumer consumer,
                               float u, float v, int r, int g, int b) {
        // Positive faces sit at 1 + OFFSET and negative faces at -OFFSET, so the ink always lies
        // just outside the block.
        float off = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f + OFFSET : -OFFSET;
        Matrix4f matrix = pose.last().pose();
        switch (side.getAxis()) {
            case X -> consumer.addVertex(matrix, off, v, u).setColor(r, g, b, 255);
            case Y -> consumer.addVertex(matrix, u, off, v).setColor(r, g, b, 255);
            default -> consumer.addVertex(matrix, u, v, off).setColor(r, g, b, 255);
        }
    }
}

/*
 * Draws client-side outlines for burrowing. target() finds the block under the crosshair that a
 * player not yet burrowed could enter. yellowTargets() lists the free neighbors reachable from the
 * current burrow, and selectedNeighbor() picks the one the view ray reaches first; keys() in
 * VerminBurrowClient also uses it for transfers. render() draws these boxes after particles with
 * depth testing off. nativeOutline() hides the vanilla highlight on the target block, or on every
 * block while burrowed.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.VerminBurrow;
import com.soldarel.content.vermin.VerminMorph;
import com.soldarel.content.vermin.VerminNecklaceContent;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.OptionalDouble;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "soldarel")
public final class VerminBurrowOutline {
    private VerminBurrowOutline() {}

    /**
     * No depth test and colour-only writes let these 2.5-wide translucent lines show through other
     * blocks without changing the depth buffer.
     */
    private static final RenderType LINES = RenderType.create("soldarel_vermin_host_outline",
        DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 256, false, false,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
            .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2.5)))
            .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderStateShard.NO_CULL)
            .createCompositeState(false));

    @Nullable
    public static BlockPos target() {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        // Client-side preview only: the block under the crosshair that this player could burrow into.
        if (p == null || mc.level == null || mc.screen != null || VerminBurrowClient.active()
            || !p.isAlive() || p.isSpectator() || !p.mayBuild() || p.isPassenger()
            || p.isSleeping() || !p.getMainHandItem().isEmpty()
            || !VerminMorph.active(p) || !VerminNecklaceContent.worn(p)) {
            return null;
        }
        var hit = mc.hitResult instanceof BlockHitResult r && r.getType() == HitResult.Type.BLOCK
            ? r : null;
        if (hit == null) return null;
        var pos = hit.getBlockPos();
        // The block must be in burrow range, eligible and not already held by another burrower.
        return VerminBurrow.inRange(p, pos)
            && VerminBurrow.eligible(mc.level, pos)
            && !VerminBurrowClient.occupied(pos)
            ? pos : null;
    }

    public static List<BlockPos> yellowTargets() {
        var mc = Minecraft.getInstance();
        var origin = VerminBurrowClient.position();
        // Neighbors are listed only while the player is burrowed, the player is an endermite morph
        // and no screen is open.
        if (mc.player == null || mc.level == null || mc.screen != null || origin == null
            || !VerminMorph.endermite(mc.player)) {
            return List.of();
        }
        return VerminBurrow.adjacentTargets(mc.player, origin).stream()
            // Neighbors already occupied by another burrower are skipped.
            .filter(pos -> !VerminBurrowClient.occupied(pos))
            .toList();
    }

    // The neighbor hit first by a two-block ray from the burrow center along the view direction.
    @Nullable
    public static BlockPos selectedNeighbor() {
        var mc = Minecraft.getInstance();
        var origin = VerminBurrowClient.position();
        if (origin == null || mc.player == null) return null;
        var eye = Vec3.atCenterOf(origin);
        // The ray runs two blocks from the burrow center. Squared distances are compared, the
        // nearest entry point wins, and ties keep the earlier neighbor in list order.
        var reach = eye.add(mc.player.getViewVector(1f).scale(2.0));
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (var neighbor : yellowTargets()) {
            var hit = new AABB(neighbor).clip(eye, reach);
            if (hit.isPresent()) {
                double distance = eye.distanceToSqr(hit.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = neighbor;
                }
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void nativeOutline(RenderHighlightEvent.Block e) {
        var p = target();
        // While burrowed, every vanilla block highlight is hidden; otherwise only the one on the
        // burrow target is.
        if (VerminBurrowClient.active() || (p != null && p.equals(e.getTarget().getBlockPos()))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Drawing happens only in the AFTER_PARTICLES stage; every other stage returns at once.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var p = target();
        var yellow = yellowTargets();
        if (p == null && yellow.isEmpty()) return;
        var mc = Minecraft.getInstance();
        var poses = e.getPoseStack();
        var cam = e.getCamera().getPosition();
        poses.pushPose();
        try {
            // Translating by the negative camera position lets the boxes below use plain world
            // coordinates.
            poses.translate(-cam.x, -cam.y, -cam.z);
            var source = mc.renderBuffers().bufferSource();
            if (p != null) {
                LevelRenderer.renderLineBox(poses, source.getBuffer(LINES),
                    new AABB(p).inflate(0.002), 0.20f, 1f, 0.25f, 0.95f);
            }
            // The selected neighbor is drawn fully opaque, the others faded.
            var selected = selectedNeighbor();
            for (var neighbor : yellow) {
                LevelRenderer.renderLineBox(poses, source.getBuffer(LINES),
                    new AABB(neighbor).inflate(0.003), 1f, 0.88f, 0.12f,
                    neighbor.equals(selected) ? 1f : 0.6f);
            }
            // endBatch flushes LINES right away while depth testing is off, and the finally block
            // turns it back on even if the flush throws.
            RenderSystem.disableDepthTest();
            try {
                source.endBatch(LINES);
            } finally {
                RenderSystem.enableDepthTest();
            }
        } finally {
            // popPose balances the pushPose above, even when drawing fails.
            poses.popPose();
        }
    }
}

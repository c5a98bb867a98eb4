/*
 * Client-side handling for the chalk box: input polling, colour selection by scroll wheel, a
 * three-slot colour HUD, and world rendering of chalk drawings and entity marks. clientTick keeps
 * sending draw requests for the targeted block while the use key is held. scroll changes the
 * selected colour locally and reports it to the server, and it starts a short slide that renderHud
 * reads back. renderDrawings turns the ChalkClientState drawings and marks into coloured quads
 * every frame. The three static counters are shared between the tick, scroll and HUD paths.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.ChalkBoxItem;
import com.soldarel.network.SoldarelNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All state and methods are static; the private constructor prevents instances.
 */
public final class ChalkClientEffects {
    private static final ResourceLocation HOTBAR_SLOT = Soldarel.id("textures/gui/hotbar_color.png");
    private static final ResourceLocation CHALK_TEXTURE = Soldarel.id("textures/item/white_chalk.png");
    /**
     * Ticks left before another draw packet may go out; set after each send and counted down in
     * clientTick.
     */
    private static int drawCooldown;
    /**
     * Frames of HUD slide left; set to 6 on scroll and counted down to 0 each tick.
     */
    private static int switchAnimationTicks;
    /**
     * Sign of the last scroll step, -1 or 1, used to pick the slide direction.
     */
    private static int switchDirection;

    private ChalkClientEffects() {
    }

    /**
     * True only for a non-spectator player with the chalk box in the main hand; the input and HUD
     * methods all gate on it.
     */
    public static boolean holdingChalkBox() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
                && !minecraft.player.isSpectator()
                && minecraft.player.getMainHandItem().is(Soldarel.CHALK_BOX.get());
    }

    public static void clientTick() {
        // Both counters run down before the early return, so they keep expiring even when nothing
        // is drawn.
        if (drawCooldown > 0) drawCooldown--;
        if (switchAnimationTicks > 0) switchAnimationTicks--;
        Minecraft minecraft = Minecraft.getInstance();
        if (!holdingChalkBox() || minecraft.screen != null || !minecraft.options.keyUse.isDown() || drawCooldown > 0) {
            return;
        }
        // Only block hits send. A miss or an entity hit leaves the cooldown at 0, so the next tick
        // tries again.
        if (minecraft.hitResult instanceof BlockHitResult hit) {
            ItemStack stack = minecraft.player.getMainHandItem();
            sendDraw(hit);
            // With 2, the next tick lowers it to 1 and returns, and the tick after reaches 0 and
            // sends, giving one packet every two ticks.
            drawCooldown = 2;
        }
    }

    public static void scroll(double delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!holdingChalkBox() || minecraft.screen != null || delta == 0.0) {
            return;
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        int selected = ChalkBoxItem.selectedColor(stack);
        // A positive delta steps back one colour and a negative one steps forward; floorMod wraps,
        // so with the 16 dye colours, index 0 scrolled up becomes 15.
        int next = Math.floorMod(selected + (delta > 0.0 ? -1 : 1), DyeColor.values().length);
        // The stack is updated locally at once so the HUD shows the new colour without waiting for
        // the server.
        ChalkBoxItem.setSelectedColor(stack, next);
        switchDirection = delta > 0.0 ? -1 : 1;
        // 6 matches the divisor in renderHud, so the slide starts at its full 12 pixels.
        switchAnimationTicks = 6;
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundChalkSelectPayload(next));
    }

    public static void throwChalk() {
        // No holding or screen check is made here before sending.
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundThrowChalkPayload(0));
    }

    public static void renderHud(GuiGraphics graphics) {
        if (!holdingChalkBox()) {
            return;
        }
        ItemStack stack = Minecraft.getInstance().player.getMainHandItem();
        int selected = ChalkBoxItem.selectedColor(stack);
        int centerX = graphics.guiWidth() / 2;
        int y = graphics.guiHeight() - 84;
        // The offset is direction times ticks left divided by 6, times 12: after a downward scroll
        // (direction 1) it is 12 pixels at 6 ticks, 6 at 3 and 0 at rest.
        float slide = switchDirection * switchAnimationTicks / 6.0F * 12.0F;

        graphics.pose().pushPose();
        graphics.pose().translate(slide, 0.0F, 0.0F);
        // The side slots show the previous and next colours, smaller and faded; drawSlot wraps
        // their indices.
        drawSlot(graphics, centerX - 44, y + 4, selected - 1, 18, 0.42F);
        drawSlot(graphics, centerX - 13, y, selected, 28, 1.0F);
        drawSlot(graphics, centerX + 27, y + 4, selected + 1, 18, 0.42F);
        graphics.pose().popPose();
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, int color, int size, float alpha) {
        // Wraps neighbour indices such as -1 or 16 back into the colour range.
        color = Math.floorMod(color, DyeColor.values().length);
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        // The 22x22 slot texture is scaled into a size-by-size square.
        graphics.blit(HOTBAR_SLOT, x, y, size, size, 0.0F, 0.0F, 22, 22, 22, 22);

        int count = ChalkBoxItem.chalk(Minecraft.getInstance().player.getMainHandItem(), color);
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        int rgb = ChalkBoxItem.colorRgb(color);
        // Splits packed 0xRRGGBB into channel fractions so the chalk icon is tinted with the
        // slot's colour.
        graphics.setColor(
                ((rgb >> 16) & 255) / 255.0F,
                ((rgb >> 8) & 255) / 255.0F,
                (rgb & 255) / 255.0F,
                alpha
        );
        // Centres the 14-pixel icon: an inset of 7 for the 28-pixel slot and 2 for the 18-pixel
        // ones.
        int iconInset = Math.max(1, (size - 14) / 2);
        graphics.blit(CHALK_TEXTURE, x + iconInset, y + iconInset, 0.0F, 0.0F, 14, 14, 16, 16);

        // The meter is 21 pixels wide in the centre slot and 11 in the side slots.
        int meterWidth = Math.max(2, size - 7);
        // Fill is scaled against 128; for example, 64 chalk in the centre slot gives round(21 * 64
        // / 128) = 11 pixels. Any nonzero count shows at least 2 pixels.
        int meterFill = count <= 0 ? 0 : Math.max(2, Math.round(meterWidth * count / 128.0F));
        int meterX = x + (size - meterWidth) / 2;
        int meterY = y + size - 5;
        // A translucent black backing one pixel wider than the meter on each side.
        graphics.fill(meterX - 1, meterY - 1, meterX + meterWidth + 1, meterY + 3, 0x60000000);
        if (meterFill > 0) graphics.fill(meterX, meterY, meterX + meterFill, meterY + 2, 0xFF000000 | rgb);
        // Resets the tint so later GUI drawing is not coloured or faded.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void renderDrawings(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Draws only once per frame, at the stage after translucent blocks, and only when a level
        // and player exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || minecraft.level == null || minecraft.player == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifts by minus the camera position so the quads can be given in world coordinates.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        VertexConsumer consumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.debugQuads());
        for (Map.Entry<ChalkClientState.FaceKey, byte[]> entry : ChalkClientState.drawings()) {
            // Drawings on faces whose block is now air are skipped but stay in the state.
            if (Minecraft.getInstance().level.getBlockState(entry.getKey().pos()).isAir()) continue;
            renderFace(entry.getKey().pos(), entry.getKey().face(), entry.getValue(), poseStack, consumer);
        }
        for (Map.Entry<Integer, ChalkClientState.EntityMark> entry : ChalkClientState.entityMarks()) {
            Entity entity = Minecraft.getInstance().level.getEntity(entry.getKey());
            // Marks follow their entity, because the stored offset is added to its current
            // position each frame; missing or dead entities are skipped.
            if (entity != null && entity.isAlive()) {
                renderEntitySmudge(entity.position().add(entry.getValue().offset()), entry.getValue().color(), poseStack, consumer);
            }
        }
        // Flushes the debug quad buffer so everything added above is drawn in this stage.
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch(RenderType.debugQuads());
        poseStack.popPose();
    }

    // Pixels form an 8x8 grid; 0 is empty, any other value is the color index plus one.
    private static void renderFace(BlockPos pos, Direction face, byte[] pixels, PoseStack poseStack, VertexConsumer consumer) {
        // Index i is column i % 8, row i / 8; for example, i = 10 covers 0.25 to 0.375 across and
        // 0.125 to 0.25 up the face.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0) continue;
            int rgb = ChalkBoxItem.colorRgb(pixels[i] - 1);
            int u = i % 8;
            int v = i / 8;
            float a = u / 8.0F;
            float b = v / 8.0F;
            float c = (u + 1) / 8.0F;
            float d = (v + 1) / 8.0F;
            addQuad(pos, face, a, b, c, d, rgb, poseStack, consumer);
        }
    }

    private static void addQuad(BlockPos pos, Direction face, float a, float b, float c, float d, int rgb,
                                PoseStack poseStack, VertexConsumer consumer) {
        // Lifts each quad slightly off the block face so it does not flicker against the block's
        // own surface.
        float epsilon = 0.002F;
        float x0 = pos.getX();
        float y0 = pos.getY();
        float z0 = pos.getZ();
        switch (face) {
            case UP -> quad(poseStack, consumer, x0 + a, y0 + 1.0F + epsilon, z0 + b,
                    x0 + c, y0 + 1.0F + epsilon, z0 + d, rgb);
            case DOWN -> quad(poseStack, consumer, x0 + a, y0 - epsilon, z0 + b,
                    x0 + c, y0 - epsilon, z0 + d, rgb);
            case NORTH -> quad(poseStack, consumer, x0 + a, y0 + b, z0 - epsilon,
                    x0 + c, y0 + d, z0 - epsilon, rgb);
            case SOUTH -> quad(poseStack, consumer, x0 + a, y0 + b, z0 + 1.0F + epsilon,
                    x0 + c, y0 + d, z0 + 1.0F + epsilon, rgb);
            // East and west faces use quadX, because quad's corner order needs x to vary. Here the
            // grid column runs along z and the row along y.
            case WEST -> quadX(poseStack, consumer, x0 - epsilon, y0 + b, z0 + a, y0 + d, z0 + c, false, rgb);
            case EAST -> quadX(poseStack, consumer, x0 + 1.0F + epsilon, y0 + b, z0 + a, y0 + d, z0 + c, true, rgb);
        }
    }

    private static void quadX(PoseStack poseStack, VertexConsumer consumer, float x,
                              float y1, float z1, float y2, float z2, boolean east, int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        // Both branches emit the same four corners in opposite order, so the winding differs
        // between east and west faces.
        if (east) {
            consumer.addVertex(poseStack.last().pose(), x, y1, z1).setColor(r, g, b, 235);
            consumer.addVertex(poseStack.last().pose(), x, y2, z1).setColor(r, g, b, 235);
            consumer.addVertex(poseStack.last().pose(), x, y2, z2).setColor(r, g, b, 235);
            consumer.addVertex(poseStack.last().pose(), x, y1, z2).setColor(r, g, b, 235);
        } else {
            consumer.addVertex(poseStack.last().pose(), x, y1, z1).setColor(r, g, b, 235);
            consumer.addVertex(poseStack.last().pose(), x, y1, z2).setColor(r, g, b, 235);
            consumer.addVertex(poseStack.last().pose(), x, y2, z2).setColor(r, g, b, 235);
            consumer.addVertex(poseStack.last().pose(), x, y2, z1).setColor(r, g, b, 235);
        }
    }

    private static void renderEntitySmudge(Vec3 point, int color, PoseStack poseStack, VertexConsumer consumer) {
        float size = 0.1F;
        float x = (float) point.x;
        float y = (float) point.y;
        float z = (float) point.z;
        int rgb = ChalkBoxItem.colorRgb(color);
        // Squares of half-size 0.1 centred on the mark point: the first lies flat in the
        // horizontal plane and the second stands in the x-y plane.
        quad(poseStack, consumer, x - size, y, z - size, x + size, y, z + size, rgb);
        quad(poseStack, consumer, x - size, y - size, z, x + size, y + size, z, rgb);
        quad(poseStack, consumer, x, y - size, z - size, x, y + size, z + size, rgb);
    }

    /**
     * Corners step x first, then y and z together, so this suits faces of fixed y or fixed z;
     * every vertex gets alpha 235.
     */
    private static void quad(PoseStack poseStack, VertexConsumer consumer,
                             float x1, float y1, float z1, float x2, float y2, float z2, int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        consumer.addVertex(poseStack.last().pose(), x1, y1, z1).setColor(r, g, b, 235);
        consumer.addVertex(poseStack.last().pose(), x2, y1, z1).setColor(r, g, b, 235);
        consumer.addVertex(poseStack.last().pose(), x2, y2, z2).setColor(r, g, b, 235);
        consumer.addVertex(poseStack.last().pose(), x1, y2, z2).setColor(r, g, b, 235);
    }

    /**
     * The face is sent as its Direction ordinal, so the receiver must decode it with the same
     * ordinal order.
     */
    private static void sendDraw(BlockHitResult hit) {
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundChalkDrawPayload(
                hit.getBlockPos(),
                hit.getDirection().ordinal(),
                0,
                0
        ));
    }
}

/*
 * Client-side handling for the chalk box item: while it is held, input is turned into draw,
 * colour-select and throw packets for the server, and saved chalk marks are drawn in the world.
 * clientTick and scroll update three static counters that renderHud reads for the sliding
 * three-slot colour selector. clientTick must run once per client tick, or the cooldown and the
 * slide never count down. renderDrawings reads block-face pixel grids and entity marks from
 * ChalkClientState and draws them as flat coloured quads in one debug-quads batch.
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

public final class ChalkClientEffects {
    private static final ResourceLocation HOTBAR_SLOT = Soldarel.id("textures/gui/hotbar_color.png");
    private static final ResourceLocation CHALK_TEXTURE = Soldarel.id("textures/item/white_chalk.png");
    /**
     * Ticks left before another draw packet may be sent. It is set to 2 after a send and
     * decremented at the start of each tick, so holding use sends one packet every second tick.
     */
    private static int drawCooldown;
    /**
     * Counts down from 6 to 0 after a colour switch, and drives the horizontal slide of the HUD
     * slots.
     */
    private static int switchAnimationTicks;
    /**
     * Sign of the HUD slide, set from the scroll direction: -1 or 1.
     */
    private static int switchDirection;

    private ChalkClientEffects() {
    }

    /**
     * Shared guard for ticking, scrolling and the HUD. A spectator or an empty or different main
     * hand disables all three.
     */
    public static boolean holdingChalkBox() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && !minecraft.player.isSpectator() && minecraft.player.getMainHandItem().is(Soldarel.CHALK_BOX.get());
    }

    public static void clientTick() {
        // Both counters run down before the early return, so they still expire while no chalk box
        // is held or a screen is open.
        if (drawCooldown > 0) drawCooldown--;
        if (switchAnimationTicks > 0) switchAnimationTicks--;
        Minecraft minecraft = Minecraft.getInstance();
        if (!holdingChalkBox() || minecraft.screen != null || !minecraft.options.keyUse.isDown() || drawCooldown > 0 || !(minecraft.hitResult instanceof BlockHitResult hit)) return;
        ItemStack held = minecraft.player.getMainHandItem();
        sendDraw(hit);
        drawCooldown = 2;
    }

    public static void scroll(double delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!holdingChalkBox() || minecraft.screen != null || delta == 0.0D) return;
        ItemStack held = minecraft.player.getMainHandItem();
        int current = ChalkBoxItem.selectedColor(held);
        // Scrolling up picks the previous colour, and floorMod wraps the index. For example, with
        // 16 dye colours, index 0 scrolled up becomes 15.
        int next = Math.floorMod(current + (delta > 0.0D ? -1 : 1), DyeColor.values().length);
        // The stack is changed locally at once, so the HUD shows the new colour before the server
        // gets the select packet.
        ChalkBoxItem.setSelectedColor(held, next);
        switchDirection = delta > 0.0D ? -1 : 1;
        switchAnimationTicks = 6;
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundChalkSelectPayload(next));
    }

    public static void throwChalk() {
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundThrowChalkPayload(0));
    }

    public static void renderHud(GuiGraphics graphics) {
        if (!holdingChalkBox()) return;
        ItemStack held = Minecraft.getInstance().player.getMainHandItem();
        int center = ChalkBoxItem.selectedColor(held);
        int screenCenterX = graphics.guiWidth() / 2;
        int top = graphics.guiHeight() - 84;
        // Shift in pixels that shrinks to zero as the counter runs down. For example, direction 1
        // with 6 ticks gives 12, and 3 ticks gives 6.
        float offset = switchDirection * switchAnimationTicks / 6.0F * 12.0F;
        graphics.pose().pushPose();
        graphics.pose().translate(offset, 0.0F, 0.0F);
        // The neighbours use center - 1 and center + 1 unwrapped, and drawSlot wraps them into the
        // colour range.
        drawSlot(graphics, screenCenterX - 44, top + 4, center - 1, 18, 0.42F);
        drawSlot(graphics, screenCenterX - 13, top, center, 28, 1.0F);
        drawSlot(graphics, screenCenterX + 27, top + 4, center + 1, 18, 0.42F);
        graphics.pose().popPose();
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, int color, int size, float alpha) {
        // floorMod turns -1 into the last colour and the colour count into 0.
        int actual = Math.floorMod(color, DyeColor.values().length);
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(HOTBAR_SLOT, x, y, size, size, 0.0F, 0.0F, 22, 22, 22, 22);
        int amount = ChalkBoxItem.chalk(Minecraft.getInstance().player.getMainHandItem(), actual);
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        int rgb = ChalkBoxItem.colorRgb(actual);
        // Unpacks the 0xRRGGBB value into float channels to tint the chalk icon.
        graphics.setColor(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F, alpha);
        // Centres the 14-pixel icon: 7 pixels in for the 28 slot, and 2 for an 18 slot.
        int icon = Math.max(1, (size - 14) / 2);
        graphics.blit(CHALK_TEXTURE, x + icon, y + icon, 0.0F, 0.0F, 14, 14, 16, 16);
        int barWidth = Math.max(2, size - 7);
        // The fill is the chalk amount over 128 times the bar width, and any nonzero amount shows
        // at least 2 pixels. For example, size 28 gives width 21, so amount 64 fills round(10.5) =
        // 11 and amount 1 still fills 2.
        int filled = amount <= 0 ? 0 : Math.max(2, Math.round(barWidth * amount / 128.0F));
        int barX = x + (size - barWidth) / 2;
        int barY = y + size - 5;
        // Translucent black backdrop one pixel larger than the bar on every side.
        graphics.fill(barX - 1, barY - 1, barX + barWidth + 1, barY + 3, 0x60000000);
        if (filled > 0) graphics.fill(barX, barY, barX + filled, barY + 2, 0xFF000000 | rgb);
        // Resets the tint so later GUI drawing is not coloured or faded.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void renderDrawings(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Draws only once per frame, at the stage after translucent blocks, and only with a loaded
        // level and player.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || minecraft.level == null || minecraft.player == null) return;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Moving the pose by minus the camera position lets the quads below use plain world
        // coordinates.
        pose.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer buffer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.debugQuads());
        for (Map.Entry<ChalkClientState.FaceKey, byte[]> entry : ChalkClientState.drawings()) {
            // Drawings on blocks that are now air are kept in state but not drawn.
            if (Minecraft.getInstance().level.getBlockState(entry.getKey().pos()).isAir()) continue;
            renderFace(entry.getKey().pos(), entry.getKey().face(), entry.getValue(), pose, buffer);
        }
        for (Map.Entry<Integer, ChalkClientState.EntityMark> mark : ChalkClientState.entityMarks()) {
            Entity entity = Minecraft.getInstance().level.getEntity(mark.getKey());
            // The smudge sits at the stored offset from the entity's current position. Unknown or
            // dead entity ids are skipped.
            if (entity != null && entity.isAlive()) renderEntitySmudge(entity.position().add(mark.getValue().offset()), mark.getValue().color(), pose, buffer);
        }
        // Flushes the collected quads before the pose is restored.
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch(RenderType.debugQuads());
        pose.popPose();
    }

    /**
     * pixels is read as rows of 8 cells, where 0 means empty and any other value is a dye index
     * plus one. For example, index 10 is column 2, row 1, and covers 0.25 to 0.375 across and
     * 0.125 to 0.25 down the face.
     */
    private static void renderFace(BlockPos pos, Direction face, byte[] pixels, PoseStack pose, VertexConsumer buffer) {
        for (int index = 0; index < pixels.length; index++) {
            if (pixels[index] == 0) continue;
            int color = pixels[index] - 1;
            int rgb = ChalkBoxItem.colorRgb(color);
            int x = index % 8;
            int y = index / 8;
            float minX = x / 8.0F;
            float minY = y / 8.0F;
            float maxX = (x + 1) / 8.0F;
            float maxY = (y + 1) / 8.0F;
            addQuad(pos, face, minX, minY, maxX, maxY, rgb, pose, buffer);
        }
    }

    private static void addQuad(BlockPos pos, Direction face, float minX, float minY, float maxX, float maxY, int rgb, PoseStack pose, VertexConsumer buffer) {
        // Lifts each quad 0.002 off the block surface so it does not z-fight with the face.
        float o = 0.002F;
        float x = pos.getX();
        float y = pos.getY();
        float z = pos.getZ();
        switch (face) {
            // On horizontal faces the grid's row axis runs along z.
            case UP -> quad(pose, buffer, x + minX, y + 1.0F + o, z + minY, x + maxX, y + 1.0F + o, z + maxY, rgb);
            case DOWN -> quad(pose, buffer, x + minX, y - o, z + minY, x + maxX, y - o, z + maxY, rgb);
            case NORTH -> quad(pose, buffer, x + minX, y + minY, z - o, x + maxX, y + maxY, z - o, rgb);
            case SOUTH -> quad(pose, buffer, x + minX, y + minY, z + 1.0F + o, x + maxX, y + maxY, z + 1.0F + o, rgb);
            // East and west faces hold x fixed, which quad cannot express, so quadX is used with
            // mirrored vertex order per side.
            case WEST -> quadX(pose, buffer, x - o, y + minY, z + minX, y + maxY, z + maxX, false, rgb);
            case EAST -> quadX(pose, buffer, x + 1.0F + o, y + minY, z + minX, y + maxY, z + maxX, true, rgb);
        }
    }

    private static void quadX(PoseStack pose, VertexConsumer buffer, float x, float minY, float minZ, float maxY, float maxZ, boolean east, int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        if (east) {
            buffer.addVertex(pose.last().pose(), x, minY, minZ).setColor(r, g, b, 235);
            buffer.addVertex(pose.last().pose(), x, maxY, minZ).setColor(r, g, b, 235);
            buffer.addVertex(pose.last().pose(), x, maxY, maxZ).setColor(r, g, b, 235);
            buffer.addVertex(pose.last().pose(), x, minY, maxZ).setColor(r, g, b, 235);
        } else {
            buffer.addVertex(pose.last().pose(), x, minY, minZ).setColor(r, g, b, 235);
            buffer.addVertex(pose.last().pose(), x, minY, maxZ).setColor(r, g, b, 235);
            buffer.addVertex(pose.last().pose(), x, maxY, maxZ).setColor(r, g, b, 235);
            buffer.addVertex(pose.last().pose(), x, maxY, minZ).setColor(r, g, b, 235);
        }
    }

    /**
     * Draws three 0.2-wide squares centred on the point, one in each of three planes.
     */
    private static void renderEntitySmudge(Vec3 center, int color, PoseStack pose, VertexConsumer buffer) {
        float s = 0.1F;
        float x = (float) center.x;
        float y = (float) center.y;
        float z = (float) center.z;
        int rgb = ChalkBoxItem.colorRgb(color);
        quad(pose, buffer, x - s, y, z - s, x + s, y, z + s, rgb);
        quad(pose, buffer, x - s, y - s, z, x + s, y + s, z, rgb);
        quad(pose, buffer, x, y - s, z - s, x, y + s, z + s, rgb);
    }

    /**
     * The vertices go around (x1,y1,z1), (x2,y1,z1), (x2,y2,z2), (x1,y2,z2), which gives a full
     * quad when y or z is constant. Alpha is always 235.
     */
    private static void quad(PoseStack pose, VertexConsumer buffer, float x1, float y1, float z1, float x2, float y2, float z2, int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        buffer.addVertex(pose.last().pose(), x1, y1, z1).setColor(r, g, b, 235);
        buffer.addVertex(pose.last().pose(), x2, y1, z1).setColor(r, g, b, 235);
        buffer.addVertex(pose.last().pose(), x2, y2, z2).setColor(r, g, b, 235);
        buffer.addVertex(pose.last().pose(), x1, y2, z2).setColor(r, g, b, 235);
    }

    private static void sendDraw(BlockHitResult hit) {
        // Sends only the targeted block and the face ordinal. The two trailing fields are always
        // 0.
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundChalkDrawPayload(hit.getBlockPos(), hit.getDirection().ordinal(), 0, 0));
    }
}

/*
 * Draws a school desk's contents in the world. It lays out up to 30 inventory items on a shelf
 * grid and draws the surface stacks of books and other items. It also draws a flattened glass slab
 * when the desk has Lure or Luck of the Sea, and a floating list of active enchantment names.
 * render calls these steps in a fixed order, and each drawing step wraps its transforms in
 * push/pop pairs so they do not leak into the next. Shelf items, surface stacks and the name list
 * all turn with the desk's FACING property. Clocks on the surface get an extra dial quad whose
 * frame is taken from the level's day time.
 */
package com.soldarel.client;

import com.soldarel.content.PillowItem;
import com.soldarel.content.SchoolDeskBlock;
import com.soldarel.content.SchoolDeskBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class SchoolDeskBlockEntityRenderer implements BlockEntityRenderer<SchoolDeskBlockEntity> {
    /**
     * This caps the number of shelf items drawn; with ten columns per row that fills three rows.
     */
    private static final int MAX_RENDERED_ITEMS = 30;

    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderer;
    private final Font font;

    public SchoolDeskBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
        this.blockRenderer = context.getBlockRenderDispatcher();
        this.font = context.getFont();
    }

    @Override
    public void render(SchoolDeskBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight, int packedOverlay) {
        int rendered = 0;
        // The loop stops at the end of the container or after 30 non-empty stacks. Empty slots are
        // skipped, so grid positions are packed without gaps: items in slots 0 and 5 land at
        // positions 0 and 1.
        for (int slot = 0; slot < blockEntity.getContainerSize() && rendered < MAX_RENDERED_ITEMS; slot++) {
            ItemStack stack = blockEntity.getItem(slot);
            if (!stack.isEmpty()) {
                renderShelfItem(blockEntity, stack, rendered, poseStack, buffer, packedLight);
                rendered++;
            }
        }

        renderBookStacks(blockEntity, poseStack, buffer, packedLight);
        renderWaterIfFishingDesk(blockEntity, poseStack, buffer, packedLight);
        renderEnchantments(blockEntity, poseStack, buffer, packedLight);
    }

    private void renderShelfItem(SchoolDeskBlockEntity blockEntity, ItemStack stack, int index,
                                 PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(SchoolDeskBlock.FACING);
        // The facing is mapped to a Y rotation in quarter turns; NORTH and any other value give 0.
        float rotation = switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };

        // The grid has ten columns. For example, index 23 gives column 3 and row 2, so x = 0.10 +
        // 3 × 0.09 = 0.37 and y = 0.65 + 2 × 0.14 = 0.93.
        int column = index % 10;
        int row = index / 10;
        float x = 0.10F + column * 0.09F;
        float y = 0.65F + row * 0.14F;
        // Depth depends on the facing axis: 0.35 for north/south desks and 0.68 for east/west
        // desks.
        float z = facing == Direction.NORTH || facing == Direction.SOUTH ? 0.35F : 0.68F;

        poseStack.pushPose();
        // The pose is rotated about the block centre: move to the centre, rotate, then step back
        // by 0.5 plus the grid offset, so the whole grid turns with the desk.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5F + x, y, -0.5F + z);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(0.14F, 0.14F, 0.14F);
        // The grid index is passed as the render seed, so each position keeps the same seed from
        // frame to frame.
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, blockEntity.getLevel(), index);
        poseStack.popPose();
    }

    private void renderBookStacks(SchoolDeskBlockEntity blockEntity, PoseStack poseStack,
                                  net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        BlockState state = blockEntity.getBlockState();
        float rotation = switch (state.getValue(SchoolDeskBlock.FACING)) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };

        // Surface items take seeds from 1000 upward, one per item drawn, which keeps them apart
        // from the shelf seeds 0..29.
        int seed = 1000;
        for (SchoolDeskBlockEntity.BookStack stack : blockEntity.getBookStacks()) {
            for (int i = 0; i < stack.books().size(); i++) {
                ItemStack book = stack.books().get(i);
                poseStack.pushPose();
                // Block items other than pillows stand upright at height 1.06, while flat items
                // lie at 1.01. Each layer adds 0.05, so the third flat book (i = 2) sits at 1.11.
                boolean blockItem = book.getItem() instanceof BlockItem && !(book.getItem() instanceof PillowItem);
                double yOffset = blockItem ? 1.06D : 1.01D;

                // The note shell is drawn with its own push/pop before this item's transforms are
                // applied, so it is placed independently of them.
                if (isNoteBlock(book) && !stack.noteShell().isEmpty()) {
                    renderNoteShell(blockEntity, stack, i, poseStack, buffer, packedLight);
                }

                poseStack.translate(stack.x(), yOffset + i * 0.05D, stack.z());
                // Flat items get 180° minus the stack rotation plus a per-layer tilt of (i % 3 −
                // 1) × 2. Layers 0, 1 and 2 get −2°, 0° and +2°, and the pattern then repeats.
                poseStack.mulPose(Axis.YP.rotationDegrees(blockItem ? -stack.rotation(i) : 180.0F - stack.rotation(i) + (i % 3 - 1) * 2.0F));

                if (!blockItem) {
                    // This tips flat items 90° about X so they lie on the desk top instead of
                    // standing.
                    poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                }

                // Cauldrons shrink to 0.25, other block items to 0.50, and flat items to 0.34.
                float scale = isCauldron(book) ? 0.25F : blockItem ? 0.50F : 0.34F;
                poseStack.scale(scale, scale, scale);

                if (isCauldron(book)) {
                    // A positive water level picks the water cauldron at that LEVEL value;
                    // otherwise the empty cauldron is used.
                    BlockState cauldronState = stack.cauldronWaterLevel() > 0
                            ? Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, stack.cauldronWaterLevel())
                            : Blocks.CAULDRON.defaultBlockState();
                    // renderSingleBlock draws from the block's corner, so shifting by −0.5 centres
                    // the scaled block on the stack position.
                    poseStack.translate(-0.5F, -0.5F, -0.5F);
                    blockRenderer.renderSingleBlock(cauldronState, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
                } else {
                    itemRenderer.renderStatic(book, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                            poseStack, buffer, blockEntity.getLevel(), seed++);
                    // The dial is drawn in the same pose as the clock item, so it lands on the
                    // item's face.
                    if (book.is(Items.CLOCK)) {
                        renderClockFace(blockEntity, stack, poseStack, buffer, packedLight);
                    }
                }
                poseStack.popPose();
            }
        }
    }

    private void renderClockFace(SchoolDeskBlockEntity blockEntity, SchoolDeskBlockEntity.BookStack stack,
                                 PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        if (blockEntity.getLevel() == null) {
            return;
        }

        // When the alarm is neither armed nor ringing, alarmTime is added to the day time before
        // choosing the dial frame.
        long displayTime = blockEntity.getLevel().getDayTime();
        if (!stack.isAlarmArmed() && !stack.isAlarmRinging()) {
            displayTime += stack.alarmTime();
        }
        // The frame is the fraction of the day times 64, floored. Day 6000 gives 6000 / 24000 × 64
        // = 16, so clock_16 is used. floorMod keeps the frame in 0..63 even when the remainder is
        // negative.
        long day = displayTime % 24000L;
        int frame = Math.floorMod((int) Math.floor(day / 24000.0D * 64.0D), 64);
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("minecraft",
                String.format(java.util.Locale.ROOT, "textures/item/clock_%02d.png", frame));

        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The quad sits 0.006 in front of the item plane so the dial draws over the clock model
        // instead of fighting it in depth.
        float depth = 0.006F;

        // The quad is a unit square centred on the origin. V is flipped so the texture's top row
        // is at +Y, and the normal faces +Z. entityCutoutNoCull keeps it visible from both sides.
        vertices.addVertex(matrix, -0.5F, -0.5F, depth).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        vertices.addVertex(matrix, 0.5F, -0.5F, depth).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        vertices.addVertex(matrix, 0.5F, 0.5F, depth).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        vertices.addVertex(matrix, -0.5F, 0.5F, depth).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
    }

    private static boolean isCauldron(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == Blocks.CAULDRON;
    }

    private static boolean isNoteBlock(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == Blocks.NOTE_BLOCK;
    }

    private void renderNoteShell(SchoolDeskBlockEntity blockEntity, SchoolDeskBlockEntity.BookStack stack, int index,
                                 PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        // Only a block item can be drawn as a shell; anything else draws nothing.
        if (!(stack.noteShell().getItem() instanceof BlockItem shell)) {
            return;
        }

        poseStack.pushPose();
        // The shell sits at 1.0 + 0.05 per layer, just under the item's own height. It is scaled
        // into a 0.28-wide, 0.05-thick slab and then centred with the −0.5 shift.
        poseStack.translate(stack.x(), 1.0D + index * 0.05D, stack.z());
        poseStack.mulPose(Axis.YP.rotationDegrees(-stack.rotation(index)));
        poseStack.scale(0.28F, 0.05F, 0.28F);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        blockRenderer.renderSingleBlock(shell.getBlock().defaultBlockState(), poseStack, buffer, packedLight,
                OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private void renderWaterIfFishingDesk(SchoolDeskBlockEntity blockEntity, PoseStack poseStack,
                                          net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        // The slab is drawn only if at least one of the two enchantments has a positive level.
        if (blockEntity.enchantmentLevel(net.minecraft.world.item.enchantment.Enchantments.LURE) <= 0
                && blockEntity.enchantmentLevel(net.minecraft.world.item.enchantment.Enchantments.LUCK_OF_THE_SEA) <= 0) {
            return;
        }

        poseStack.pushPose();
        // The slab is centred at y 0.58 and stretched to 1.08 × 0.22 × 0.72. It is not rotated by
        // FACING.
        poseStack.translate(0.5F, 0.58F, 0.5F);
        poseStack.scale(1.08F, 0.22F, 0.72F);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        blockRenderer.renderSingleBlock(Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), poseStack, buffer, packedLight,
                OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private void renderEnchantments(SchoolDeskBlockEntity blockEntity, PoseStack poseStack,
                                    net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        java.util.List<net.minecraft.network.chat.Component> names = blockEntity.activeEnchantmentNames();
        if (names.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        // The names float 1.72 above the block base and turn opposite to the facing's Y rotation.
        // The negative Y scale flips text rows, since font coordinates grow downward.
        poseStack.translate(0.5D, 1.72D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-blockEntity.getBlockState().getValue(SchoolDeskBlock.FACING).toYRot()));
        poseStack.scale(0.018F, -0.018F, 0.018F);

        Component title = Component.literal("当前桌上附魔：").withStyle(ChatFormatting.WHITE);
        // Each line is centred by subtracting half its width. The fixed title sits at y −10, and
        // name i sits at 2 + 10 × i, so lines are spaced 10 units apart.
        font.drawInBatch(title, -font.width(title) / 2.0F, -10.0F, 0xFFFFFFFF, false, poseStack.last().pose(),
                buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        for (int i = 0; i < names.size(); i++) {
            Component line = names.get(i).copy().withStyle(ChatFormatting.LIGHT_PURPLE);
            font.drawInBatch(line, -font.width(line) / 2.0F, 2.0F + i * 10.0F, 0xFFFF55FF, false,
                    poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        poseStack.popPose();
    }
}

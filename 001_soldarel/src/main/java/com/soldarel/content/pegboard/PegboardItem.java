/*
 * Defines the pegboard item family, where one Item class is told apart by its Kind, and the
 * helpers that read and write bead data in each stack's custom-data tag. Using an item on a
 * pegboard table hands the click to the table. Factory methods build bag, box and artwork stacks,
 * and a server-side inventory tick gives unassigned bags a color. The tooltip code reads the same
 * tag keys that the factories write.
 */
package com.soldarel.content.pegboard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class PegboardItem extends Item {
    /**
     * A single Item class covers every kind, so per-kind behavior is chosen by switching on this
     * value, not by subclassing.
     */
    public enum Kind { BOARD_16, BOARD_32, BOARD_64, BOARD_128, BOX, BAG, EMPTY_BAG, PAPER, ARTWORK }
    public final Kind kind;

    public PegboardItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    /**
     * Returns the board edge length, or 0 for any kind that is not a board; the tooltip uses a
     * positive result as its "is a board" test.
     */
    public int boardSize() {
        return switch (kind) {
            case BOARD_16 -> 16;
            case BOARD_32 -> 32;
            case BOARD_64 -> 64;
            case BOARD_128 -> 128;
            default -> 0;
        };
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clicks with no player, or on any block that is not a pegboard table, fall through to
        // vanilla handling.
        if (context.getPlayer() == null) return InteractionResult.PASS;
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof PegboardTableBlockEntity table)) {
            return InteractionResult.PASS;
        }
        // Builds a hit result from the use context so the table gets the same position and face as
        // a direct block click.
        table.interact(context.getPlayer(), context.getHand(), new BlockHitResult(context.getClickLocation(),
                context.getClickedFace(), context.getClickedPos(), false));
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    public static CompoundTag data(ItemStack stack) {
        // copyTag hands back a copy, so edits to the result only take effect after they are
        // written back through data(stack, tag).
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static void data(ItemStack stack, CompoundTag tag) { stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); }

    public static int color(ItemStack stack) { return PegboardData.bagColor(data(stack)); }

    public static int beadCount(ItemStack stack) {
        CompoundTag tag = data(stack);
        // A bag with no stored count reads as 160 beads; any stored value is clamped to
        // 0..1_000_000.
        return tag.contains("BeadCount") ? Math.max(0, Math.min(1_000_000, tag.getInt("BeadCount"))) : 160;
    }

    public static ItemStack bag(int color, int count) {
        // Accepts counts from 1 to 1_000_000 only, and colors that BeadPalette.valid accepts;
        // anything else throws instead of building a bad bag.
        if (!BeadPalette.valid(color) || count <= 0 || count > 1_000_000) {
            throw new IllegalArgumentException("Invalid bead bag");
        }
        ItemStack stack = new ItemStack(PegboardContent.BAG.get());
        CompoundTag tag = new CompoundTag();
        tag.putInt("BeadDataVersion", 2);
        tag.putInt("BeadColor", color);
        tag.putInt("BeadCount", count);
        data(stack, tag);
        return stack;
    }

    public static void randomize(ItemStack stack, RandomSource random) {
        // Only bags whose color reads negative, meaning not yet assigned, are changed, so a bag
        // gets its color once and keeps it.
        if (stack.is(PegboardContent.BAG.get()) && color(stack) < 0) {
            CompoundTag tag = data(stack);
            tag.putInt("BeadDataVersion", 2);
            // nextInt(291) yields a value from 0 to 290, and the count is reset to the default of
            // 160.
            tag.putInt("BeadColor", random.nextInt(291));
            tag.putInt("BeadCount", 160);
            data(stack, tag);
        }
    }

    public static ItemStack box(PegboardCanvas.BoxContents contents) {
        ItemStack stack = new ItemStack(PegboardContent.BOX.get());
        CompoundTag tag = new CompoundTag();
        PegboardData.writeBox(tag, contents);
        data(stack, tag);
        return stack;
    }

    public static ItemStack artwork(int size, int[] pixels) {
        ItemStack stack = new ItemStack(PegboardContent.ARTWORK.get());
        // The pixels are cropped first, so Width and Height hold the cropped pattern while Size
        // keeps the board size that was passed in.
        BeadArtworkPattern pattern = BeadArtworkPattern.crop(size, pixels);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Size", size);
        tag.putInt("Width", pattern.width());
        tag.putInt("Height", pattern.height());
        PegboardData.writePixels(tag, pattern.pixels());
        data(stack, tag);
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs on the server only, so the random color is decided in one place and reaches the
        // client with the stack.
        if (!level.isClientSide && kind == Kind.BAG) randomize(stack, level.random);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (kind == Kind.BAG) {
            // A negative color picks the random-bag text; the palette code is passed as an
            // argument in both cases.
            tooltip.add(Component.translatable(color(stack) < 0
                                  ? "tooltip.soldarel.bead_random" : "tooltip.soldarel.bead_color",
                          BeadPalette.code(color(stack))).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.soldarel.bead_bag", beadCount(stack)));
        }
        else if (kind == Kind.EMPTY_BAG) {
            tooltip.add(Component.translatable("tooltip.soldarel.empty_bead_bag").withStyle(ChatFormatting.GRAY));
        }
        else if (boardSize() > 0) {
            if (boardSize() >= 64) {
                tooltip.add(Component.translatable("tooltip.soldarel.pegboard.large").withStyle(ChatFormatting.RED));
            }
        }
        else if (kind == Kind.BOX) {
            PegboardCanvas.BoxContents contents = PegboardData.box(data(stack));
            int[] counts = contents.counts();
            int total = 0;
            // Reads at most 24 entries and clamps each count, so the total stays within 24 ×
            // 1_000_000 and cannot overflow an int.
            for (int i = 0; i < Math.min(24, counts.length); i++) {
                int count = Math.max(0, Math.min(1_000_000, counts[i]));
                total += count;
                if (count > 0) {
                    tooltip.add(Component.literal(BeadPalette.code(contents.colors()[i]) + ": " + count)
                                          .withStyle(ChatFormatting.GRAY));
                }
            }
            tooltip.add(Component.translatable("tooltip.soldarel.bead_total", total)
                                  .withStyle(ChatFormatting.AQUA));
        }
        else if (kind == Kind.ARTWORK) {
            CompoundTag tag = data(stack);
            // Tags that lack Width or Height fall back to Size, giving a square; nothing is shown
            // unless BeadArtworkPattern.valid accepts both sides.
            int width = tag.contains("Width") ? tag.getInt("Width") : tag.getInt("Size");
            int height = tag.contains("Height") ? tag.getInt("Height") : tag.getInt("Size");
            if (BeadArtworkPattern.valid(width, height)) {
                tooltip.add(Component.literal(width + " × " + height));
            }
        }
        // Every kind except artwork gets the install hint.
        if (kind != Kind.ARTWORK) {
            tooltip.add(Component.translatable("tooltip.soldarel.pegboard_install")
                                  .withStyle(ChatFormatting.GRAY));
        }
    }
}

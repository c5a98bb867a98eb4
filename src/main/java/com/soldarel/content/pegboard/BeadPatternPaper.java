/*
 * Item that holds a square copy of a pegboard canvas. record builds one from a canvas that has a
 * size and beads. size and pixels read it back only after validation. Using it on a table forwards
 * the click to the table, and the tooltip shows its dimensions.
 */
package com.soldarel.content.pegboard;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

public final class BeadPatternPaper extends Item {
    public BeadPatternPaper(final Properties properties) {
        super(properties);
    }

    public static int size(final ItemStack stack) {
        // Any other item reports size 0, which means no valid pattern.
        if (!stack.is(PegboardContent.PATTERN_PAPER.get())) return 0;
        final CompoundTag tag = PegboardItem.data(stack);
        final int size = tag.getInt("Size");
        final int[] pixels = PegboardData.pixels(tag);
        // The size must be a valid canvas size and the pixels must fill the square exactly.
        if (!PegboardCanvas.validSize(size) || pixels.length != size * size) return 0;
        // Each pixel is either 0 for empty or a palette index plus one; for example, pixel 5 must
        // be a valid palette index 4.
        for (final int pixel : pixels) {
            if (pixel != 0 && !BeadPalette.valid(pixel - 1)) return 0;
        }
        return size;
    }

    public static int[] pixels(final ItemStack stack) {
        // Returns an empty array whenever validation fails, so a non-empty result always has size
        // * size entries.
        return size(stack) == 0 ? new int[0] : PegboardData.pixels(PegboardItem.data(stack));
    }

    public static ItemStack record(final PegboardCanvas canvas) {
        // A zero-size canvas or one without beads produces no paper.
        if (canvas.size() == 0 || !canvas.hasBeads()) return ItemStack.EMPTY;
        final ItemStack stack = new ItemStack(PegboardContent.PATTERN_PAPER.get());
        final CompoundTag tag = new CompoundTag();
        tag.putInt("Size", canvas.size());
        PegboardData.writePixels(tag, canvas.pixels());
        PegboardItem.data(stack, tag);
        return stack;
    }

    @Override
    public void appendHoverText(
            final ItemStack stack, final TooltipContext context, final List<Component> lines, final TooltipFlag flag) {
        final int size = size(stack);
        // Only a paper that passes validation shows "N × N".
        if (size > 0) lines.add(Component.literal(size + " × " + size));
        lines.add(Component.translatable("tooltip.soldarel.bead_pattern_paper"));
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        if (context.getPlayer() == null
                || !(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof PegboardTableBlockEntity table)) {
            return InteractionResult.PASS;
        }
        // Every player click on a table is forwarded, with or without sneaking, and the result is
        // success on both sides.
        table.interact(context.getPlayer(), context.getHand(), new BlockHitResult(
                context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false));
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}

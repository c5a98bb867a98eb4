/*
 * One item class covers boards, bead boxes, bags, ironing paper and artwork, with behaviour chosen
 * by its Kind. Using any of them on a pegboard table forwards the click to the table's block
 * entity. Static helpers read and write the stack's custom data component and build bag, box and
 * artwork stacks in the current data layout from PegboardData. A bag with no fixed colour gets a
 * random one on its first server inventory tick, and the tooltip shows colour, counts or size
 * depending on kind.
 */
package com.soldarel.content.pegboard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class PegboardItem extends Item {
    public enum Kind {BOARD_16, BOARD_32, BOARD_64, BOARD_128, BOX, BOX_PLUS, BAG, EMPTY_BAG, PAPER, ARTWORK}

    public final Kind kind;

    public PegboardItem(Item.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    /**
     * Returns 0 for every non-board kind, which appendHoverText uses to tell boards apart.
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

    public int boxSlots() {
        return kind == Kind.BOX_PLUS ? 48 : kind == Kind.BOX ? 24 : 0;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // A player is needed, and only a table block entity takes the click; every other block
        // gets PASS.
        if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof
            PegboardTableBlockEntity table) {
            // A BlockHitResult is rebuilt from the context so the table sees the same inputs as a
            // direct click on the block.
            table.interact(context.getPlayer(), context.getHand(),
                new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
                    context.getClickedPos(), false));
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns a copy, so edits take effect only when written back with data(stack, tag).
     */
    public static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Replaces the whole custom data component, so any keys left out of data are lost.
     */
    public static void data(ItemStack stack, CompoundTag data) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    /**
     * The current key wins when present; otherwise the lower-case key decides, e.g. needRescale=0
     * gives false, and a tag with neither gives true.
     */
    public static boolean needRescale(CompoundTag data) {
        if (data.contains("NeedRescale", Tag.TAG_ANY_NUMERIC))
            return data.getBoolean("NeedRescale");
        // Older data used a lower-case key; missing flags default to true
        return !data.contains("needRescale", Tag.TAG_ANY_NUMERIC)
            || data.getBoolean("needRescale");
    }

    public static void setNeedRescale(ItemStack stack, boolean value) {
        CompoundTag data = data(stack);
        // The lower-case key is dropped so that only the current key remains on the stack.
        data.remove("needRescale");
        data.putBoolean("NeedRescale", value);
        data(stack, data);
    }

    public static int color(ItemStack stack) {
        return PegboardData.bagColor(data(stack));
    }

    public static int beadCount(ItemStack stack) {
        CompoundTag data = data(stack);
        // A missing count defaults to 160, and stored values are clamped to 0 through 1,000,000; a
        // negative value reads as 0.
        return data.contains("BeadCount") ? Math.max(0, Math.min(1000000, data.getInt("BeadCount"))) : 160;
    }

    public static ItemStack bag(int color, int count) {
        // Rejects any colour BeadPalette does not accept and any count outside 1 through
        // 1,000,000.
        if (!BeadPalette.valid(color) || count <= 0 || count > 1000000)
            throw new IllegalArgumentException("Invalid bead bag");
        ItemStack stack = new ItemStack(PegboardContent.BAG.get());
        CompoundTag data = new CompoundTag();
        data.putInt("BeadDataVersion", PegboardData.VERSION);
        data.putInt("BeadColor", color);
        data.putInt("BeadCount", count);
        data(stack, data);
        return stack;
    }

    public static void randomize(ItemStack stack, RandomSource random) {
        // Acts only on bags still without a valid colour, so each bag is rolled once and later
        // ticks leave it alone.
        if (!stack.is(PegboardContent.BAG.get()) || color(stack) >= 0) return;
        CompoundTag data = data(stack);
        data.putInt("BeadDataVersion", PegboardData.VERSION);
        // nextInt(291) picks a colour from 0 through 290, and the count is reset to 160 whatever
        // it was before.
        data.putInt("BeadColor", random.nextInt(291));
        data.putInt("BeadCount", 160);
        data(stack, data);
    }

    public static ItemStack box(PegboardCanvas.BoxContents contents) {
        // A 48-colour box becomes BOX_PLUS; every other length becomes BOX.
        ItemStack stack = new ItemStack(contents.colors().length == 48
            ? PegboardContent.BOX_PLUS.get() : PegboardContent.BOX.get());
        CompoundTag data = new CompoundTag();
        PegboardData.writeBox(data, contents);
        data(stack, data);
        return stack;
    }

    public static ItemStack artwork(int size, int[] pixels) {
        // Artwork made without a flag is marked as needing rescale.
        return artwork(size, pixels, true);
    }

    public static ItemStack artwork(int size, int[] pixels, boolean needRescale) {
        ItemStack stack = new ItemStack(PegboardContent.ARTWORK.get());
        BeadArtworkPattern pattern = BeadArtworkPattern.crop(size, pixels);
        CompoundTag data = new CompoundTag();
        // Size keeps the board size, while Width and Height record the dimensions of the cropped
        // pattern.
        data.putInt("Size", size);
        data.putInt("Width", pattern.width());
        data.putInt("Height", pattern.height());
        data.putBoolean("NeedRescale", needRescale);
        PegboardData.writePixels(data, pattern.pixels());
        data(stack, data);
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server rolls the colour, so client and server end up with the same bag data.
        if (!level.isClientSide && kind == Kind.BAG)
            randomize(stack, level.random);
    }

    @Override
    public void appendHoverText(
        ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (kind == Kind.BAG) {
            // A bag without a colour shows the random-colour text; BeadPalette.code still receives
            // the -1 value.
            tooltip.add(Component.translatable(color(stack) < 0
                    ? "tooltip.soldarel.bead_random" : "tooltip.soldarel.bead_color", BeadPalette.code(color(stack)))
                .withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.soldarel.bead_bag", beadCount(stack)));
        } else if (kind == Kind.EMPTY_BAG) {
            tooltip.add(Component.translatable("tooltip.soldarel.empty_bead_bag")
                .withStyle(ChatFormatting.GRAY));
        } else if (boardSize() > 0) {
            // Only the 64 and 128 boards get the red size warning.
            if (boardSize() >= 64) tooltip.add(Component.translatable("tooltip.soldarel.pegboard.large")
                .withStyle(ChatFormatting.RED));
        } else if (boxSlots() > 0) {
            PegboardCanvas.BoxContents contents = PegboardData.box(data(stack), boxSlots());
            int[] beads = contents.counts();
            int sum = 0;
            for (int i = 0; i < beads.length; i++) {
                // Each count is clamped to 0 through 1,000,000 before it is listed or summed; 48
                // slots at the limit total 48,000,000, which fits in an int.
                int clamped = Math.max(0, Math.min(1000000, beads[i]));
                sum += clamped;
                if (clamped > 0)
                    tooltip.add(Component
                        .literal(BeadPalette.code(contents.colors()[i]) + ": " + clamped)
                        .withStyle(ChatFormatting.GRAY));
            }
            tooltip.add(Component.translatable("tooltip.soldarel.bead_total", sum)
                .withStyle(ChatFormatting.AQUA));
        } else if (kind == Kind.ARTWORK) {
            CompoundTag data = data(stack);
            // Artwork without Width or Height falls back to Size for that side, giving a square.
            int w = data.contains("Width") ? data.getInt("Width") : data.getInt("Size");
            int h = data.contains("Height") ? data.getInt("Height") : data.getInt("Size");
            if (BeadArtworkPattern.valid(w, h)) tooltip.add(Component.literal(w + " × " + h));
        }
        // Every kind except artwork, including bags and boxes, gets the install hint.
        if (kind != Kind.ARTWORK) tooltip.add(Component.translatable("tooltip.soldarel.pegboard_install")
            .withStyle(ChatFormatting.GRAY));
    }
}

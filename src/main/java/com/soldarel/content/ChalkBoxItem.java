/*
 * An item that stacks to one and keeps a separate chalk count, from 0 to 128, for each dye colour,
 * plus a selected colour. All of these are stored as integers in the stack's custom data tag. On
 * the server, using the item on a block passes the click to ChalkDrawingManager.paintFromHit,
 * which spends chalk through consumeSelected. The tooltip image shows the selected colour's count,
 * and a refill hint appears once that count is empty. Colour ids are wrapped with floorMod into
 * the dye range throughout, and helpers map an id to a text colour, a display chalk stack or a
 * concrete block used for particles.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ChalkBoxItem extends Item {
    public static final int MAX_CHALK_PER_COLOR = 128;
    private static final String SELECTED_COLOR = "ChalkSelectedColor";
    private static final String DURABILITY_PREFIX = "ChalkDurability";

    public ChalkBoxItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().isClientSide() && context.getPlayer() instanceof ServerPlayer player) {
            ChalkDrawingManager.paintFromHit(player, context.getItemInHand(), context.getClickedPos(),
                    context.getClickedFace(), context.getClickLocation());
        }
        // The result does not depend on whether paintFromHit drew anything.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        // A missing count reads as full, so a new box only shows the depleted lines after its
        // selected colour has been used up.
        if (chalk(stack, selectedColor(stack)) <= 0) {
            tooltip.add(Component.translatable("tooltip.soldarel.chalk_box.depleted")
                    .withStyle(ChatFormatting.RED));
            tooltip.add(Component.translatable("tooltip.soldarel.chalk_box.refill")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        int color = selectedColor(stack);
        return Optional.of(new ChalkBoxTooltipComponent(chalkDisplayStack(color), chalk(stack, color),
                MAX_CHALK_PER_COLOR));
    }

    /**
     * Sets every colour to 0 explicitly; without these entries, chalk() would report each colour
     * as full.
     */
    public static ItemStack emptyBox() {
        ItemStack stack = new ItemStack(Soldarel.CHALK_BOX.get());
        for (int color = 0; color < DyeColor.values().length; color++) setChalk(stack, color, 0);
        return stack;
    }

    public static int selectedColor(ItemStack stack) {
        // Wraps any stored value into the dye range, including negative ones (for example, -1
        // becomes 15). A missing key reads as 0.
        return Math.floorMod(data(stack).getInt(SELECTED_COLOR), DyeColor.values().length);
    }

    public static void setSelectedColor(ItemStack stack, int color) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
                tag.putInt(SELECTED_COLOR, Math.floorMod(color, DyeColor.values().length)));
    }

    public static int chalk(ItemStack stack, int color) {
        CompoundTag tag = data(stack);
        String key = durabilityKey(color);
        // An absent key means a full 128. A stored value is clamped into 0..128.
        return tag.contains(key) ? Math.max(0, Math.min(MAX_CHALK_PER_COLOR, tag.getInt(key))) : MAX_CHALK_PER_COLOR;
    }

    /**
     * Takes one unit of the selected colour. When that colour is already at 0, it returns false
     * and changes nothing, and paintFromHit then refuses to draw.
     */
    public static boolean consumeSelected(ItemStack stack) {
        int color = selectedColor(stack);
        int value = chalk(stack, color);
        if (value <= 0) {
            return false;
        }
        setChalk(stack, color, value - 1);
        return true;
    }

    public static void refill(ItemStack stack, int color) {
        setChalk(stack, color, MAX_CHALK_PER_COLOR);
    }

    /**
     * Clamps the value into 0..128, and CustomData.update writes the edited tag back onto the
     * stack.
     */
    public static void setChalk(ItemStack stack, int color, int value) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
                tag.putInt(durabilityKey(color), Math.max(0, Math.min(MAX_CHALK_PER_COLOR, value))));
    }

    public static int colorRgb(int color) {
        return DyeColor.byId(Math.floorMod(color, DyeColor.values().length)).getTextColor();
    }

    public static ItemStack chalkDisplayStack(ItemStack chalkBox) {
        return chalkDisplayStack(selectedColor(chalkBox));
    }

    /**
     * Builds a chalk item that stores its wrapped colour under ChalkColor, which
     * colorFromDisplayStack reads back.
     */
    public static ItemStack chalkDisplayStack(int color) {
        ItemStack stack = new ItemStack(Soldarel.CHALK.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
                tag.putInt("ChalkColor", Math.floorMod(color, DyeColor.values().length)));
        return stack;
    }

    /**
     * Chalk stacks give their stored colour, dye items give their dye colour, and anything else
     * falls back to white.
     */
    public static int colorFromDisplayStack(ItemStack stack) {
        if (stack.is(Soldarel.CHALK.get())) {
            return Math.floorMod(data(stack).getInt("ChalkColor"), DyeColor.values().length);
        }
        return stack.getItem() instanceof DyeItem dye
                ? dye.getDyeColor().getId() : DyeColor.WHITE.getId();
    }

    /**
     * Picks concrete of the same dye colour, which paintFromHit uses as the texture for its
     * falling-dust particles.
     */
    public static BlockState particleBlockState(int color) {
        return switch (DyeColor.byId(Math.floorMod(color, DyeColor.values().length))) {
            case WHITE -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case ORANGE -> Blocks.ORANGE_CONCRETE.defaultBlockState();
            case MAGENTA -> Blocks.MAGENTA_CONCRETE.defaultBlockState();
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
            case YELLOW -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case LIME -> Blocks.LIME_CONCRETE.defaultBlockState();
            case PINK -> Blocks.PINK_CONCRETE.defaultBlockState();
            case GRAY -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case CYAN -> Blocks.CYAN_CONCRETE.defaultBlockState();
            case PURPLE -> Blocks.PURPLE_CONCRETE.defaultBlockState();
            case BLUE -> Blocks.BLUE_CONCRETE.defaultBlockState();
            case BROWN -> Blocks.BROWN_CONCRETE.defaultBlockState();
            case GREEN -> Blocks.GREEN_CONCRETE.defaultBlockState();
            case RED -> Blocks.RED_CONCRETE.defaultBlockState();
            case BLACK -> Blocks.BLACK_CONCRETE.defaultBlockState();
        };
    }

    /**
     * copyTag returns a copy, so changes made to the result are not kept; writes go through
     * CustomData.update instead.
     */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * The key is the prefix plus the wrapped id, so colour 3 is stored under ChalkDurability3.
     */
    private static String durabilityKey(int color) {
        return DURABILITY_PREFIX + Math.floorMod(color, DyeColor.values().length);
    }
}

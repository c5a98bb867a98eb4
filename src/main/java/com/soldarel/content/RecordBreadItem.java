/*
 * Implements a bread item that records from a jukebox and plays the recording back when eaten. A
 * blank stack used on an empty jukebox gives one item to RecordBreadManager.startRecording on the
 * server. Recorded data lives in custom data under three keys, written by setRecording and read by
 * the static getters. finishUsingItem reads that data before the stack is consumed, then passes it
 * to RecordBreadManager.startPlayback. The recorded flag also drives the glint and the tooltip.
 */
package com.soldarel.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;

public class RecordBreadItem extends Item {
    private static final String RECORDED_KEY = "SoldarelRecordBreadRecorded";
    private static final String EVENTS_KEY = "SoldarelRecordBreadEvents";
    private static final String TRACK_COUNT_KEY = "SoldarelRecordBreadTrackCount";

    public RecordBreadItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack held = context.getItemInHand();
        Level level = context.getLevel();
        // The use passes if the bread is already recorded, the block is not a jukebox, or the
        // jukebox already holds a record.
        if (isRecorded(held)
                || !level.getBlockState(context.getClickedPos()).is(Blocks.JUKEBOX)
                || level.getBlockState(context.getClickedPos()).getValue(JukeboxBlock.HAS_RECORD)) {
            return InteractionResult.PASS;
        }
        // Only the server splits off an item and starts recording, and it needs a server player
        // and a jukebox block entity at that position.
        if (!level.isClientSide()
                && level instanceof ServerLevel serverLevel
                && context.getPlayer() instanceof ServerPlayer player
                && level.getBlockEntity(context.getClickedPos()) instanceof JukeboxBlockEntity jukebox) {
            ItemStack inserted = held.consumeAndReturn(1, player);
            RecordBreadManager.startRecording(serverLevel, context.getClickedPos(), jukebox, player, inserted);
        }
        // Both sides report success, so the client shows the use while the server does the work.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity eater) {
        // The recording data is read before super.finishUsingItem consumes the stack.
        int[] events = getEvents(stack);
        int trackCount = getTrackCount(stack);
        boolean recorded = isRecorded(stack);
        ItemStack result = super.finishUsingItem(stack, level, eater);
        // Playback starts only on the server, only for a player, and only if the eaten bread was
        // recorded. Blank bread just acts as food.
        if (recorded && !level.isClientSide() && eater instanceof ServerPlayer player) {
            RecordBreadManager.startPlayback(player, events, trackCount);
        }
        return result;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return isRecorded(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        if (isRecorded(stack)) {
            tooltip.add(Component.translatable("tooltip.soldarel.record_bread.recorded").withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("tooltip.soldarel.record_bread.blank").withStyle(ChatFormatting.GRAY));
        }
    }

    public static boolean isRecorded(ItemStack stack) {
        // A missing flag reads as false, so a stack without custom data counts as blank.
        return customData(stack).getBoolean(RECORDED_KEY);
    }

    public static int[] getEvents(ItemStack stack) {
        // A missing key reads as an empty array.
        return customData(stack).getIntArray(EVENTS_KEY);
    }

    public static int getTrackCount(ItemStack stack) {
        // Negative stored counts are clamped to 0, and a missing key also gives 0.
        return Math.max(0, customData(stack).getInt(TRACK_COUNT_KEY));
    }

    public static void setRecording(ItemStack stack, int[] events, int trackCount) {
        // Sets all three keys in one update. Other custom-data keys on the stack are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(RECORDED_KEY, true);
            tag.putIntArray(EVENTS_KEY, events);
            tag.putInt(TRACK_COUNT_KEY, trackCount);
        });
    }

    private static CompoundTag customData(ItemStack stack) {
        // Returns a copy of the tag, so changing the result does not change the stack. A stack
        // without the component gives an empty tag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}

/*
 * Draws two client-side HUD hints, and each returns early as soon as one of its checks fails.
 * renderClockHint looks at the block under the crosshair; if it is a school desk and the surface
 * item at the hit point is a clock, it prints that stack's alarm time and alarm state just below
 * the screen centre. renderChairSleepHint prints a centred line near the bottom of the screen
 * naming the desk-sleep modifier key. It does this only when SchoolChairManager gives a chair for
 * the local player, that chair faces a desk, no screen is open and desk sleep is not active.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.SchoolChairBlock;
import com.soldarel.content.SchoolChairManager;
import com.soldarel.content.SchoolDeskBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class SchoolDeskClientEffects {
    private SchoolDeskClientEffects() {
    }

    public static void renderClockHint(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // The checks run in order: the pattern binds hit only for a block hit, and the level null
        // check comes before both block lookups.
        if (!(minecraft.hitResult instanceof BlockHitResult hit)
                || minecraft.level == null
                || !minecraft.level.getBlockState(hit.getBlockPos()).is(Soldarel.SCHOOL_DESK.get())
                || !(minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof SchoolDeskBlockEntity blockEntity)) {
            return;
        }

        // This is the hit point relative to the block's minimum corner. A hit at world x 10.25 on
        // block x 10 gives a local x of 0.25.
        double x = hit.getLocation().x - hit.getBlockPos().getX();
        double y = hit.getLocation().y - hit.getBlockPos().getY();
        double z = hit.getLocation().z - hit.getBlockPos().getZ();
        // The stack is picked by horizontal position alone, while the item lookup also uses the
        // height y.
        SchoolDeskBlockEntity.BookStack stack = blockEntity.getSurfaceStack(x, z);
        ItemStack item = blockEntity.getSurfaceItem(x, z, y);
        if (stack == null || item == null || !item.is(Items.CLOCK)) {
            return;
        }

        Component time = Component.translatable("gui.soldarel.desk_alarm.time", stack.alarmTime(), formatGameHour(stack.alarmTime()));
        // Ringing is checked before armed. If neither holds, the alarm is shown as still being
        // edited. The armed text shows the remaining ticks both raw and as an hour.
        Component state = stack.isAlarmRinging()
                ? Component.translatable("gui.soldarel.desk_alarm.ringing")
                : stack.isAlarmArmed()
                ? Component.translatable("gui.soldarel.desk_alarm.armed", stack.alarmRemaining(), formatGameHour(stack.alarmRemaining()))
                : Component.translatable("gui.soldarel.desk_alarm.editing");

        // The text is offset from the screen centre so it sits just below and right of the
        // crosshair.
        int xPos = graphics.guiWidth() / 2 + 10;
        int yPos = graphics.guiHeight() / 2 + 8;
        graphics.drawString(minecraft.font, time, xPos, yPos, 0xFFF6D365, true);
        graphics.drawString(minecraft.font, state, xPos, yPos + 10, 0xFFE8E8E8, true);
    }

    public static void renderChairSleepHint(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.screen != null || DeskSleepClientState.isLocalDeskSleeping()) {
            return;
        }

        BlockPos chairPos = SchoolChairManager.chairPosition(player);
        if (chairPos == null) {
            return;
        }

        BlockState chairState = player.level().getBlockState(chairPos);
        // The block must be a SchoolChairBlock, and the block one step in its FACING direction
        // must be a school desk.
        if (!(chairState.getBlock() instanceof SchoolChairBlock)
                || !player.level().getBlockState(chairPos.relative(chairState.getValue(SchoolChairBlock.FACING)))
                .is(Soldarel.SCHOOL_DESK.get())) {
            return;
        }

        Component hint = Component.translatable(
                "gui.soldarel.school_chair.sleep_hint",
                SoldarelKeyMappings.DESK_SLEEP_MODIFIER.getTranslatedKeyMessage()
        );
        // Half of the leftover width centres the text; it is drawn 48 pixels above the bottom
        // edge.
        int x = (graphics.guiWidth() - minecraft.font.width(hint)) / 2;
        graphics.drawString(minecraft.font, hint, x, graphics.guiHeight() - 48, 0xFFFFFFFF, true);
    }

    /**
     * Integer division by 1000 is wrapped into 0..23. For example, 13500 gives 13, shown as
     * "13:00", and -2000 gives floorMod(-2, 24) = 22, shown as "22:00".
     */
    private static String formatGameHour(int ticks) {
        return String.format("%02d:00", Math.floorMod(ticks / 1000, 24));
    }
}

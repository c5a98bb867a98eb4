/*
 * Draws two HUD text hints from client state, reading Minecraft.getInstance() on each call, so
 * both expect to run while the HUD is being rendered with a GuiGraphics. renderClockHint shows a
 * desk clock's alarm time and status when the crosshair rests on a clock sitting on a school
 * desk's book stack. renderChairSleepHint names the sleep key when the player's chair faces a desk
 * and no screen is open. formatGameHour turns tick counts into the hour labels used by the clock
 * hint.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.SchoolChairBlock;
import com.soldarel.content.SchoolChairManager;
import com.soldarel.content.SchoolDeskBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class SchoolDeskClientEffects {
  private SchoolDeskClientEffects() {}

  public static void renderClockHint(GuiGraphics graphics) {
    Minecraft minecraft = Minecraft.getInstance();
    // Returns early unless the crosshair hits a school desk block that has a
    // SchoolDeskBlockEntity; the pattern variables blockHit and desk exist only after this check
    // passes.
    if (!(minecraft.hitResult instanceof BlockHitResult blockHit)
        || minecraft.level == null
        || !minecraft.level.getBlockState(blockHit.getBlockPos()).is(Soldarel.SCHOOL_DESK.get())
        || !(minecraft.level.getBlockEntity(blockHit.getBlockPos())
            instanceof SchoolDeskBlockEntity desk)) {
      return;
    }
    // Makes the hit point local to the block so the desk can pick the stack under the cursor; a
    // hit at x 10.75 on block x 10 gives lx 0.75.
    double lx = blockHit.getLocation().x - blockHit.getBlockPos().getX();
    double ly = blockHit.getLocation().y - blockHit.getBlockPos().getY();
    double lz = blockHit.getLocation().z - blockHit.getBlockPos().getZ();
    SchoolDeskBlockEntity.BookStack book = desk.getSurfaceStack(lx, lz);
    ItemStack item = desk.getSurfaceItem(lx, lz, ly);
    if (book == null || item == null || !item.is(Items.CLOCK)) return;
    Component time = Component.translatable(
        "gui.soldarel.desk_alarm.time",
        book.alarmTime(),
        formatGameHour(book.alarmTime()));
    // A ringing alarm outranks an armed one; an alarm that is neither shows the editing line.
    Component state = book.isAlarmRinging()
        ? Component.translatable("gui.soldarel.desk_alarm.ringing")
        : book.isAlarmArmed()
            ? Component.translatable("gui.soldarel.desk_alarm.armed", book.alarmRemaining(), formatGameHour(book.alarmRemaining()))
            : Component.translatable("gui.soldarel.desk_alarm.editing");
    int x = graphics.guiWidth() / 2 + 10;
    int y = graphics.guiHeight() / 2 + 8;
    graphics.drawString(minecraft.font, time, x, y, 0xFFF6D365, true);
    graphics.drawString(minecraft.font, state, x, y + 10, 0xFFE8E8E8, true);
  }

  public static void renderChairSleepHint(GuiGraphics graphics) {
    Minecraft minecraft = Minecraft.getInstance();
    Player player = minecraft.player;
    // Hidden while any screen is open or while the local player is already asleep at a desk.
    if (player == null || minecraft.screen != null || DeskSleepClientState.isLocalDeskSleeping()) return;
    BlockPos chairPos = SchoolChairManager.chairPosition(player);
    if (chairPos == null) return;
    BlockState chair = player.level().getBlockState(chairPos);
    if (!(chair.getBlock() instanceof SchoolChairBlock)) return;
    // The desk must be the block directly in front of the chair, along the chair's FACING
    // direction.
    BlockState deskState = player.level().getBlockState(chairPos.relative(chair.getValue(SchoolChairBlock.FACING)));
    if (!deskState.is(Soldarel.SCHOOL_DESK.get())) return;

    Component text = Component.translatable(
        "gui.soldarel.school_chair.sleep_hint",
        SoldarelKeyMappings.DESK_SLEEP_MODIFIER.getTranslatedKeyMessage());
    // Centers the text horizontally, 48 pixels above the bottom edge.
    int x = (graphics.guiWidth() - minecraft.font.width(text)) / 2;
    graphics.drawString(minecraft.font, text, x, graphics.guiHeight() - 48, 0xFFFFFFFF, true);
  }

  private static String formatGameHour(int alarmTicks) {
    // Counts 1000 ticks per hour and wraps into 0..23: 25000 gives 01:00 and -1000 gives 23:00,
    // but -500 truncates to 0 and shows 00:00.
    int hour = Math.floorMod(alarmTicks / 1000, 24);
    return String.format("%02d:00", hour);
  }
}

/*
 * Tracks a hold-and-drag gesture on an unpacked urea bag. While the use key is held, each client
 * tick grows a dragged height, with an extra boost when the player looks upward, and sends that
 * height to the server once it reaches 0.35, then again every fifth tick. The static fields are
 * shared between clientTick and previewBox, so a renderer can draw the growing box. reset ends the
 * gesture when the key is released, a screen opens, or the bag block is gone.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.UreaBagBlockEntity;
import com.soldarel.network.SoldarelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class UreaBagClientInput {
  private static BlockPos activePos;
  private static float draggedHeight = 0.125F;
  private static float lastPitch;
  private static int sendCooldown;

  private UreaBagClientInput() {}

  public static void clientTick() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
      reset();
      return;
    }
    if (sendCooldown > 0) sendCooldown--;
    if (!minecraft.options.keyUse.isDown()) {
      reset();
      return;
    }
    BlockPos pos = targetedUreaBag(minecraft);
    if (activePos == null && pos == null) {
      reset();
      return;
    }
    // A drag ends if the bag it started on stops being a urea bag.
    if (activePos != null && !minecraft.level.getBlockState(activePos).is(Soldarel.UREA_BAG.get())) {
      reset();
      return;
    }
    // Looking away from the bag keeps dragging the active one rather than ending the gesture.
    if (pos == null) pos = activePos;
    float currentPitch = minecraft.player.getXRot();
    // The first tick on a new bag only records the starting pitch and does not grow the height.
    if (!pos.equals(activePos)) {
      activePos = pos.immutable();
      draggedHeight = 0.125F;
      lastPitch = currentPitch;
      return;
    }
    // Pitch falls as the player looks up, so only upward motion counts: going from 30 to 16 adds
    // 0.035 + 14/7 = 2.035. With no movement, getting from 0.125 to 0.35 takes 7 ticks.
    float upwardDrag = Math.max(0.0F, lastPitch - currentPitch);
    lastPitch = currentPitch;
    draggedHeight = Math.min(4.25F, draggedHeight + 0.035F + upwardDrag / 7.0F);
    if (draggedHeight >= 0.35F && sendCooldown == 0) {
      PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundPackUreaBagPayload(activePos, draggedHeight));
      sendCooldown = 5;
    }
  }

  /**
   * Returns null when no drag is active. The box is inset 1/16 block on each side and is never
   * lower than 0.125.
   */
  public static AABB previewBox() {
    if (activePos == null) return null;
    return new AABB(
        activePos.getX() + 0.0625,
        activePos.getY(),
        activePos.getZ() + 0.0625,
        activePos.getX() + 0.9375,
        activePos.getY() + Math.max(0.125D, draggedHeight),
        activePos.getZ() + 0.9375);
  }

  private static BlockPos targetedUreaBag(Minecraft minecraft) {
    HitResult result = minecraft.hitResult;
    if (!(result instanceof BlockHitResult blockHit)) return null;
    BlockPos pos = blockHit.getBlockPos();
    if (!minecraft.level.getBlockState(pos).is(Soldarel.UREA_BAG.get())) return null;
    // Packed bags, or a bag block without a UreaBagBlockEntity, are not picked up as new targets.
    return minecraft.level.getBlockEntity(pos) instanceof UreaBagBlockEntity bag && !bag.isPacked() ? pos : null;
  }

  /**
   * lastPitch is left alone because the first tick on any bag overwrites it.
   */
  private static void reset() {
    activePos = null;
    draggedHeight = 0.125F;
    sendCooldown = 0;
  }
}

/*
 * Tracks, on the client, which entities are desk sleeping by entity id, and animates the local
 * player's pose and a darkening screen overlay. setSleeping updates the set, clientTick advances
 * the local counters once per tick, and poseProgress and renderSleepOverlay read them.
 * requestWakeUp makes the local player count as awake at once, until setSleeping next reports on
 * the local player's id.
 */
package com.soldarel.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

public final class DeskSleepClientState {
    /**
     * A concurrent key set, so it can be updated and read from different threads.
     */
    private static final Set<Integer> SLEEPING_ENTITIES = ConcurrentHashMap.newKeySet();
    private static int localSleepOverlayTicks;
    /**
     * While true, the local player counts as awake even if still in the set; any setSleeping call
     * for the local id clears it.
     */
    private static boolean localWakePending;
    private static float localPoseProgress;

    private DeskSleepClientState() {
    }

    public static void setSleeping(int entityId, boolean sleeping) {
        if (sleeping) {
            SLEEPING_ENTITIES.add(entityId);
        } else {
            SLEEPING_ENTITIES.remove(entityId);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.getId() == entityId) {
            localWakePending = false;
        }
    }

    public static boolean isDeskSleeping(LivingEntity entity) {
        return SLEEPING_ENTITIES.contains(entity.getId());
    }

    /**
     * Only the local player's pose is eased; other entities jump straight between 0 and 1.
     */
    public static float poseProgress(LivingEntity entity) {
        if (entity == Minecraft.getInstance().player) {
            return localPoseProgress;
        }
        return isDeskSleeping(entity) ? 1.0F : 0.0F;
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean sleeping = isLocalDeskSleeping();
        if (sleeping) {
            // Overlay ticks cap at 12 and pose progress rises 0.1 per tick, full after 10 ticks;
            // on waking both fall at the same rate, and the pose keeps easing out after the
            // overlay is gone.
            localSleepOverlayTicks = Math.min(12, localSleepOverlayTicks + 1);
            localPoseProgress = Math.min(1.0F, localPoseProgress + 0.1F);
        } else if (localSleepOverlayTicks > 0) {
            localSleepOverlayTicks = Math.max(0, localSleepOverlayTicks - 1);
            localPoseProgress = Math.max(0.0F, localPoseProgress - 0.1F);
        } else if (localPoseProgress > 0.0F) {
            localPoseProgress = Math.max(0.0F, localPoseProgress - 0.1F);
        }
    }

    public static boolean isLocalDeskSleeping() {
        Minecraft minecraft = Minecraft.getInstance();
        return !localWakePending && minecraft.player != null && isDeskSleeping(minecraft.player);
    }

    public static void requestWakeUp() {
        localWakePending = true;
    }

    public static void clear() {
        SLEEPING_ENTITIES.clear();
        localSleepOverlayTicks = 0;
        localWakePending = false;
        localPoseProgress = 0.0F;
    }

    public static void renderSleepOverlay(GuiGraphics graphics) {
        if (localSleepOverlayTicks <= 0) {
            return;
        }
        float progress = localSleepOverlayTicks / 12.0F;
        // Alpha grows up to 220 over 12 ticks: at 6 ticks progress is 0.5 and alpha 110, giving
        // ARGB 0x6E101020.
        int color = ((int) (220.0F * progress) << 24) | 0x101020;
        graphics.fill(RenderType.guiOverlay(), 0, 0, graphics.guiWidth(), graphics.guiHeight(), color);
    }
}

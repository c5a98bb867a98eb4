/*
 * Keeps the client's copy of the mid-autumn event from server packets: an ominous flag, a
 * countdown and a landing position, all tied to the level they arrived in. Any change of level,
 * and logging out, clears this state and the moon data stored for that level. The countdown drops
 * by one on each unpaused client tick. During its last 200 ticks the camera shakes, and the shake
 * is stronger the closer the viewer is to the landing.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.MidAutumnMoon;
import com.soldarel.network.MidAutumnPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class MidAutumnClient {
    private static ClientLevel level;
    private static boolean ominous;
    private static int countdown;
    private static BlockPos landing = BlockPos.ZERO;

    /**
     * Packets that arrive before a client level exists are dropped.
     */
    public static void receive(MidAutumnPayload packet) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return;
        }
        // Drop the previous level's state before storing the new packet state.
        if (level != current) {
            clear();
        }
        level = current;
        ominous = packet.ominous();
        countdown = packet.countdown();
        landing = packet.landing();
        MidAutumnMoon.set(current, packet.night());
    }

    public static boolean ominous() {
        // Checking against the current level makes stale state read false right after a world
        // change, even before the next tick clears it.
        return level != null && level == Minecraft.getInstance().level && ominous
                && MidAutumnMoon.full(level);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // This catches level changes that no packet announced.
        if (level != client.level) {
            clear();
        }

        if (!client.isPaused() && countdown > 0) {
            countdown--;
        }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        Minecraft client = Minecraft.getInstance();
        Entity viewer = client.getCameraEntity();
        // Shaking applies only while the countdown is between 1 and 200.
        if (countdown <= 0 || countdown > 200 || level != client.level
                || viewer == null || client.isPaused()) {
            return;
        }
        double distance = viewer.position().distanceTo(Vec3.atCenterOf(landing));
        // Proximity is 1 at the landing and 0 at 48 blocks or farther; at 12 blocks it is 0.75.
        float proximity = Mth.clamp(1.0F - (float) distance / 48.0F, 0.0F, 1.0F);
        // Shake grows quadratically over the last 200 ticks, scaled by closeness to the landing.
        float age = (200 - countdown) + (float) event.getPartialTick();
        float progress = age / 200.0F;
        // At countdown 100 and 12 blocks away, age is 100, progress 0.5 and intensity 0.75 × 0.25
        // = 0.1875, so pitch swings by up to about 0.41 degrees.
        float intensity = proximity * progress * progress;
        event.setPitch(event.getPitch() + Mth.sin(age * 2.3F) * intensity * 2.2F);
        event.setYaw(event.getYaw() + Mth.sin(age * 1.9F) * intensity * 0.8F);
        event.setRoll(event.getRoll() + Mth.sin(age * 2.7F) * intensity * 1.2F);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        // Moon data is only cleared when a level was recorded.
        if (level != null) {
            MidAutumnMoon.clear(level);
        }
        level = null;
        ominous = false;
        countdown = 0;
        landing = BlockPos.ZERO;
    }

    private MidAutumnClient() {
    }
}

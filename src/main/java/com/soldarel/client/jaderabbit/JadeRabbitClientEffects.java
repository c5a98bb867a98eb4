/*
 * Shakes the camera briefly on the client when a jade rabbit impact happens near the viewer. A
 * shake starts either from a direct statueImpact call with a block position or from the client
 * tick, which sees a nearby rabbit's impact sequence number change between ticks. Both paths write
 * shared static state (ticks remaining and strength). The tick counts the ticks down, and
 * onCameraAngles turns them into decaying pitch, yaw and roll offsets. All state belongs to one
 * tracked level and is wiped when the client level changes or the player logs out.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class JadeRabbitClientEffects {
    private static final double RANGE = 24.0D;
    private static final int SHAKE_TICKS = 12;
    /**
     * Last seen impact sequence per rabbit UUID, stored with the entity itself. A different entity
     * object with the same UUID then counts as a fresh sighting, not as an impact.
     */
    private static final Map<UUID, ObservedImpact> OBSERVED = new HashMap<>();
    private static ClientLevel trackedLevel;
    /**
     * Counts down from SHAKE_TICKS while a shake runs; zero means no shake.
     */
    private static int shakeTicks;
    private static float shakeStrength;

    private JadeRabbitClientEffects() {}

    public static void statueImpact(Level level, BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        Entity camera = client.getCameraEntity();
        if (client.level != level || camera == null) return;
        // Resets before writing so state gathered in a previous level is not carried into this
        // one.
        if (trackedLevel != client.level) reset(client.level);
        double distance = camera.position().distanceTo(Vec3.atCenterOf(pos));
        if (distance >= 10.0D) return;
        // Linear falloff over 10 blocks: 0.25 at the block centre, 0.125 at 5 blocks, nothing from
        // 10 on.
        float strength = (float)(0.25D * (1.0D - distance / 10.0D));
        // During a running shake the stronger value wins, so a weak distant hit cannot damp one in
        // progress; the timer restarts either way.
        shakeStrength = shakeTicks > 0 ? Math.max(shakeStrength, strength) : strength;
        shakeTicks = SHAKE_TICKS;
    }

    @SubscribeEvent public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != trackedLevel) reset(client.level);
        Entity camera = client.getCameraEntity();
        // With no level, player or camera, reset clears all state and tracks the current (possibly
        // null) level.
        if (client.level == null || client.player == null || camera == null) { reset(client.level); return; }
        // While paused the timer freezes and no sequences are recorded, so nothing is missed or
        // counted twice.
        if (client.isPaused()) return;
        if (shakeTicks > 0) shakeTicks--;
        Set<UUID> nearby = new HashSet<>();
        // The box query is a cube; the distance check below trims it to a sphere of RANGE.
        for (JadeRabbit rabbit : client.level.getEntitiesOfClass(JadeRabbit.class, camera.getBoundingBox().inflate(RANGE))) {
            double distance = camera.distanceTo(rabbit);
            if (distance >= RANGE) continue;
            UUID id = rabbit.getUUID();
            nearby.add(id);
            // A changed impact sequence on the same rabbit means a new impact happened
            int sequence = rabbit.getImpactSequence();
            ObservedImpact previous = OBSERVED.put(id, new ObservedImpact(rabbit, sequence));
            // A first sighting only records a baseline, so a rabbit walking into range never
            // triggers a shake by itself.
            if (previous == null || previous.entity() != rabbit || previous.sequence() == sequence) continue;
            // Example: a rabbit 6 blocks away gives 1 - 6/24 = 0.75.
            float strength = (float)(1.0D - distance / RANGE);
            shakeStrength = shakeTicks > 0 ? Math.max(shakeStrength, strength) : strength;
            shakeTicks = SHAKE_TICKS;
        }
        // Rabbits that left range or vanished are forgotten, so on their return they get a new
        // baseline.
        OBSERVED.keySet().retainAll(nearby);
    }

    /**
     * Lowest priority runs this after other handlers, so the offsets are added on top of angles
     * they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != trackedLevel) reset(client.level);
        if (shakeTicks <= 0 || client.level == null || client.player == null || client.isPaused()) return;
        // Ticks since the shake began plus the partial tick, so frames move smoothly; with 9 ticks
        // left and partial 0.5 this is 3.5.
        float elapsed = SHAKE_TICKS - shakeTicks + (float)event.getPartialTick();
        float decay = Mth.clamp(1.0F - elapsed / (float)SHAKE_TICKS, 0.0F, 1.0F);
        // Squared decay: at elapsed 6 decay is 0.5 and the applied strength is a quarter of
        // shakeStrength.
        float strength = shakeStrength * decay * decay;
        // Each axis uses its own frequency and amplitude, with pitch swinging the most.
        event.setPitch(event.getPitch() + Mth.sin(elapsed * 2.7F) * strength * 1.4F);
        event.setYaw(event.getYaw() + Mth.sin(elapsed * 2.1F) * strength * 0.55F);
        event.setRoll(event.getRoll() + Mth.sin(elapsed * 3.1F) * strength * 0.8F);
    }

    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { reset(null); }

    private static void reset(ClientLevel level) {
        trackedLevel = level;
        OBSERVED.clear();
        shakeTicks = 0;
        shakeStrength = 0.0F;
    }

    private record ObservedImpact(JadeRabbit entity, int sequence) {}
}

/*
 * Each client tick fades a shared amount toward 1 while a living jade rabbit is within range and
 * toward 0 otherwise. A full entity scan runs only every fifth tick. The value before each update
 * is kept so influence can interpolate by partial tick. The fog handler here and the public sky
 * method both blend toward dark target colours by that influence. All state resets when the client
 * level changes or the player logs out, so the fade always starts from zero in a new world.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/// Darkens sky and fog colors while a living jade rabbit is within its follow range
/// of the player; the effect fades in and out over 80 ticks.
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class JadeRabbitAtmosphere {
    /**
     * Target colours for the sky and for the horizon fog, reached when influence is 1.
     */
    public static final Vec3 DARK_SKY = new Vec3(0.011764705882352941, 0.0784313725490196, 0.03529411764705882);
    public static final Vec3 DARK_HORIZON = new Vec3(0.03529411764705882, 0.1568627450980392, 0.09019607843137255);

    /**
     * Level the current fade belongs to; a mismatch in tick triggers a reset.
     */
    private static ClientLevel tracked;
    private static float previous;
    private static float amount;
    private static boolean near;
    /**
     * Counter for the scan cadence; it starts at 0 after reset, so the first tick in a level scans
     * immediately.
     */
    private static int ticks;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ignoredEvent) {
        Minecraft client = Minecraft.getInstance();
        if (tracked != client.level) {
            reset();
            tracked = client.level;
        }
        // While paused, the amount holds its value.
        if (client.level == null || client.player == null || client.isPaused()) return;

        // Rescan for nearby rabbits every 5 ticks
        if (ticks++ % 5 == 0) {
            near = false;
            // Dimensions without sky light never count as near, so the effect fades out there.
            if (client.level.dimensionType().hasSkyLight())
                for (Entity entity : client.level.entitiesForRendering()) {
                    if (entity instanceof JadeRabbit rabbit && rabbit.isAlive() && !rabbit.isRemoved()) {
                        double range = rabbit.getAttributeValue(
                                Attributes.FOLLOW_RANGE);
                        // Each rabbit's own follow range sets the radius, compared as squared
                        // distances.
                        if (client.player.distanceToSqr(rabbit) <= range * range) {
                            near = true;
                            break;
                        }
                    }
                }
        }

        previous = amount;
        // One eightieth per tick, clamped to 0..1; for example, 0.5 becomes 0.5125 while near.
        amount = Mth.clamp(amount + (near ? 1f : -1f) / 80f, 0f, 1f);
    }

    public static float influence(float partialTick) {
        // The clamp keeps the blend between the last two tick values.
        return Mth.lerp(Mth.clamp(partialTick, 0f, 1f), previous, amount);
    }

    public static Vec3 sky(Vec3 original, float partialTick) {
        return original.lerp(DARK_SKY, influence(partialTick));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        // Fog inside water, lava or any other non-NONE fog type is left unchanged.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        // With influence 0, lerp returns the original colour, so nothing darkens once the fade has
        // ended.
        Vec3 color = new Vec3(event.getRed(), event.getGreen(), event.getBlue())
                .lerp(DARK_HORIZON, influence((float) event.getPartialTick()));
        event.setRed((float) color.x);
        event.setGreen((float) color.y);
        event.setBlue((float) color.z);
    }

    @SubscribeEvent
    public static void logout(
            ClientPlayerNetworkEvent.LoggingOut ignoredEvent) {
        reset();
    }

    private static void reset() {
        tracked = null;
        amount = 0f;
        previous = 0f;
        near = false;
        ticks = 0;
    }

    private JadeRabbitAtmosphere() {}
}

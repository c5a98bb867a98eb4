package com.soldarel.content.scaryfurnace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Kills a victim by fire and collects the drops that its {@code die()} call routes through
 * {@code LivingDropsEvent} instead of spawning them in the world. The capture is kept per thread
 * and only matches the victim passed to {@link #collect}, so other deaths are left untouched.
 */
@EventBusSubscriber(modid = "soldarel")
public final class ScaryFurnaceLoot {
    private record Capture(LivingEntity victim, List<ItemStack> items) {
    }

    private static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();

    private ScaryFurnaceLoot() {
    }

    public static List<ItemStack> collect(LivingEntity victim) {
        // Keep any capture already active on this thread so that a nested collect call puts it
        // back afterwards instead of clearing it.
        Capture previous = CURRENT.get();
        Capture capture = new Capture(victim, new ArrayList<>());
        CURRENT.set(capture);
        try {
            victim.setRemainingFireTicks(200);
            victim.setSharedFlagOnFire(true);
            // Health is set to zero before die() so the victim is in the same state as after a
            // lethal hit.
            victim.setHealth(0.0F);
            victim.die(victim.damageSources().onFire());
            // Filled by drops() during die(). Empty if no LivingDropsEvent fired for this exact
            // victim.
            return capture.items();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * LOWEST priority lets every other listener change the drop list before it is copied and
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        Capture capture = CURRENT.get();
        // Identity check, so drops from any other entity dying on this thread pass through
        // unchanged.
        if (capture != null && event.getEntity() == capture.victim()) {
            event.getDrops().forEach(drop -> capture.items().add(drop.getItem().copy()));
            // Cancelling keeps the drops from spawning in the world. They exist only in the
            // returned list.
            event.setCanceled(true);
        }
    }
}

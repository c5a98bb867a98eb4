/*
 * Applies the helmet's upgrade effects on the server each player tick. While an open helmet with
 * the night-vision upgrade is worn, it keeps a short hidden night-vision effect going and costs
 * one durability every 40 ticks; while the treasure upgrade is open, it costs one durability every
 * 100 game ticks. Per-player persistent data records whether this class granted the effect and
 * when the next drain is due, so night vision from another source is neither refreshed nor
 * removed. onToggle applies or clears the effect at once when the helmet is opened or closed.
 */
package com.soldarel.content;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class BinocularsHelmetServerEffects {
    private static final String NEXT_DRAIN_TICK = "SoldarelBinocularsHelmetNextDrain";
    private static final String OWNED_NIGHT_VISION = "SoldarelBinocularsHelmetNightVision";
    private static final int DRAIN_INTERVAL_TICKS = 40;
    private static final int TREASURE_SCAN_INTERVAL_TICKS = 100;

    private BinocularsHelmetServerEffects() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tick(player);
        }
    }

    public static void onToggle(ServerPlayer player, boolean open) {
        // Closing removes only an effect this class granted and resets the drain schedule.
        if (!open) {
            clearNightVision(player);
            return;
        }

        ItemStack stack = player.getItemBySlot(EquipmentSlot.HEAD);
        if (isNightVisionActive(stack)) {
            ensureNightVision(player);
            // Opening drains the helmet once right away.
            drainHelmet(player, stack);
            // Scheduling the next drain 40 ticks out stops the tick handler from draining a second
            // time on the same tick, since it drains at once when no due tick is stored.
            player.getPersistentData().putLong(NEXT_DRAIN_TICK, player.tickCount + DRAIN_INTERVAL_TICKS);
        }
    }

    private static void tick(ServerPlayer player) {
        ItemStack stack = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!isNightVisionActive(stack)) {
            clearNightVision(player);
        } else {
            CompoundTag data = player.getPersistentData();
            ensureNightVision(player);

            // Drain once per interval while night vision is active.
            if (!data.contains(NEXT_DRAIN_TICK) || player.tickCount >= data.getLong(NEXT_DRAIN_TICK)
                    || data.getLong(NEXT_DRAIN_TICK) - player.tickCount > DRAIN_INTERVAL_TICKS) {
                drainHelmet(player, stack);
                data.putLong(NEXT_DRAIN_TICK, player.tickCount + DRAIN_INTERVAL_TICKS);
            }
        }

        // Runs whether or not night vision is active, since the treasure drain checks its own
        // conditions.
        tickTreasureUpgrade(player);
    }

    public static void tickTreasureUpgrade(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        ItemStack stack = entity.getItemBySlot(EquipmentSlot.HEAD);
        // Uses world game time, so the drain lands on each multiple of 100 ticks rather than
        // counting from when the helmet was opened.
        if (!isTreasureActive(stack) || Math.floorMod(entity.level().getGameTime(), TREASURE_SCAN_INTERVAL_TICKS) != 0) {
            return;
        }

        drainHelmet(entity, stack);
    }

    private static boolean isNightVisionActive(ItemStack stack) {
        return stack.getItem() instanceof BinocularsHelmetItem
                && BinocularsHelmetItem.isOpen(stack)
                && BinocularsHelmetItem.hasUpgrade(stack, BinocularsHelmetUpgrade.NIGHT_VISION);
    }

    private static boolean isTreasureActive(ItemStack stack) {
        return stack.getItem() instanceof BinocularsHelmetItem
                && BinocularsHelmetItem.isOpen(stack)
                && BinocularsHelmetItem.hasUpgrade(stack, BinocularsHelmetUpgrade.TREASURE);
    }

    private static void ensureNightVision(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!player.hasEffect(MobEffects.NIGHT_VISION)) {
            // Lasts 80 ticks with no particles, ambient flag or icon; the owned flag marks that
            // this class may later refresh or remove it.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 80, 0, false, false, false));
            data.putBoolean(OWNED_NIGHT_VISION, true);
        } else if (data.getBoolean(OWNED_NIGHT_VISION)) {
            MobEffectInstance effect = player.getEffect(MobEffects.NIGHT_VISION);
            // Refreshing only below 40 remaining ticks keeps an owned effect from lapsing without
            // re-adding it every tick.
            if (effect == null || effect.getDuration() < 40) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 80, 0, false, false, false));
            }
        }
    }

    private static void clearNightVision(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(OWNED_NIGHT_VISION)) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
        // Both keys are dropped even when no owned effect existed, so the next activation starts a
        // fresh drain schedule with an immediate drain.
        data.remove(OWNED_NIGHT_VISION);
        data.remove(NEXT_DRAIN_TICK);
    }

    private static void drainHelmet(LivingEntity owner, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        // Costs one point of durability; at zero durability the stack breaks.
        stack.hurtAndBreak(1, owner, EquipmentSlot.HEAD);

        if (owner instanceof ServerPlayer player) {
            // Marking the inventory changed and broadcasting both menus pushes the new durability
            // to the client.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
        }
    }
}

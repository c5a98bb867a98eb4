/*
 * Lets a ginger item whose disguise is an emerald be accepted as payment for an emerald trade
 * cost. On the server, each such trade has a 15% chance to be exposed: that records a refusal area
 * for the player, 24 blocks around the merchant for 3600 ticks, and makes nearby villagers
 * unhappy. shouldRefuseTrade then checks a villager against the player's unexpired areas, pruning
 * expired ones as it goes. The areas are kept only in memory, keyed by player UUID.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VillagerGingerFraud {
    private static final double EXPOSE_CHANCE = 0.15D;
    private static final double REFUSAL_RADIUS = 24.0D;
    /**
     * 20 ticks times 60 times 3 gives 3600 ticks, which is three minutes at 20 ticks per second.
     */
    private static final int REFUSAL_TICKS = 20 * 60 * 3;
    private static final Map<UUID, List<RefusalArea>> REFUSALS = new HashMap<>();

    private VillagerGingerFraud() {
    }

    public static boolean canPayEmeraldCost(ItemCost cost, ItemStack payment) {
        // All three must hold: the cost item is an emerald, the payment is disguised ginger, and
        // the cost's component rules accept a plain emerald.
        return cost.item().value() == Items.EMERALD
                && isDisguisedEmerald(payment)
                && cost.components().test(new ItemStack(Items.EMERALD));
    }

    public static boolean offerUsesDisguisedEmerald(MerchantOffer offer, ItemStack firstPayment, ItemStack secondPayment) {
        boolean hasDisguisedEmerald = isDisguisedEmerald(firstPayment) || isDisguisedEmerald(secondPayment);
        // Either cost A or the optional cost B being an emerald is enough.
        boolean costsEmeralds = offer.getItemCostA().item().value() == Items.EMERALD
                || offer.getItemCostB().map(cost -> cost.item().value() == Items.EMERALD).orElse(false);
        return hasDisguisedEmerald && costsEmeralds;
    }

    public static boolean maybeExpose(Player player, Merchant merchant, MerchantOffer offer, ItemStack firstPayment, ItemStack secondPayment) {
        Level level = player.level();
        // The client side always returns false, so areas are recorded only on the server.
        if (!offerUsesDisguisedEmerald(offer, firstPayment, secondPayment) || level.isClientSide()) {
            return false;
        }
        // Exposure happens only when the roll is below 0.15, so 85% of disguised trades pass.
        if (level.random.nextDouble() >= EXPOSE_CHANCE) {
            return false;
        }

        // The area is centred on the merchant if it is an entity, and otherwise on the player.
        Vec3 center = merchant instanceof Entity merchantEntity ? merchantEntity.position() : player.position();
        long until = level.getGameTime() + REFUSAL_TICKS;
        REFUSALS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>())
                .add(new RefusalArea(level.dimension(), center, until));
        // Villagers are made unhappy within a cube reaching 24 blocks along each axis from the
        // centre.
        AABB area = new AABB(center, center).inflate(REFUSAL_RADIUS);
        for (AbstractVillager villager : level.getEntitiesOfClass(AbstractVillager.class, area, LivingEntity::isAlive)) {
            villager.setUnhappyCounter(80);
        }
        level.playSound(null, center.x(), center.y(), center.z(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0F, 1.0F);
        return true;
    }

    public static boolean shouldRefuseTrade(Player player, AbstractVillager villager) {
        if (player.level().isClientSide()) {
            return false;
        }
        List<RefusalArea> areas = REFUSALS.get(player.getUUID());
        if (areas == null) {
            return false;
        }
        long now = player.level().getGameTime();
        // An area ends at its until tick; exposed at game time 1000, it lasts until 4600 and is
        // pruned from then on.
        areas.removeIf(area -> area.until <= now);
        // The player's entry is removed once no areas remain, so the map does not keep stale keys.
        if (areas.isEmpty()) {
            REFUSALS.remove(player.getUUID());
            return false;
        }
        // Refuses when any area is in the villager's dimension and within 24 blocks of it,
        // compared as squared distances against 576.
        boolean refuse = areas.stream().anyMatch(area -> area.dimension.equals(villager.level().dimension())
                && area.center.distanceToSqr(villager.position()) <= REFUSAL_RADIUS * REFUSAL_RADIUS);
        if (refuse) {
            villager.setUnhappyCounter(80);
            villager.level().playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                    SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
        return refuse;
    }

    private static boolean isDisguisedEmerald(ItemStack stack) {
        // Ginger counts as a disguised emerald only when its disguise stack is an emerald.
        return stack.is(Soldarel.GINGER.get()) && Soldarel.disguiseStack(stack).is(Items.EMERALD);
    }

    private record RefusalArea(ResourceKey<Level> dimension, Vec3 center, long until) {
    }
}

/*
 * Event hooks for tamed wolves wearing the binoculars helmet. When the owner right-clicks a
 * bare-headed wolf while holding the helmet, the helmet is equipped. An empty-handed double
 * right-click within 12 ticks removes it; the server tracks the clicks in the wolf's persistent
 * data and the client mirrors them in static fields, so both sides cancel the same second click.
 * On each server tick the wolf runs the treasure upgrade and then the distance upgrade. The
 * distance upgrade scans every 10 ticks for the nearest monster, records it as a chase target for
 * 600 ticks, and once that time runs out marks it exhausted so later scans skip it.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class BinocularsHelmetWolfHandler {
    /**
     * Keys in the wolf's persistent data: the LAST_UNEQUIP pair holds the first click of an
     * unequip double-click, the CHASE pair holds the live chase, and EXHAUSTED_TARGET holds the
     * single most recent target whose chase timed out.
     */
    private static final String LAST_UNEQUIP_OWNER = "SoldarelBinocularsWolfLastUnequipOwner";
    private static final String LAST_UNEQUIP_TICK = "SoldarelBinocularsWolfLastUnequipTick";
    private static final String CHASE_END_TICK = "SoldarelBinocularsWolfChaseEnd";
    private static final String CHASE_TARGET = "SoldarelBinocularsWolfChaseTarget";
    private static final String EXHAUSTED_TARGET = "SoldarelBinocularsWolfExhaustedTarget";
    /**
     * 30 seconds at 20 ticks per second, which is 600 ticks.
     */
    private static final int CHASE_DURATION_TICKS = 30 * 20;
    private static final int TARGET_SCAN_INTERVAL_TICKS = 10;
    private static final int UNEQUIP_DOUBLE_CLICK_TICKS = 12;
    /**
     * A new chase starts within the wolf's follow range clamped to 24..48 blocks, but a running
     * chase is dropped only beyond 96 blocks, so a chase can continue well past where it could
     * have started.
     */
    private static final double MIN_CHASE_RANGE = 24.0D;
    private static final double MAX_CHASE_RANGE = 48.0D;
    private static final double MAX_PURSUIT_RANGE = 96.0D;
    /**
     * The client tracks one wolf at a time; clicking a different wolf replaces the pending first
     * click.
     */
    private static UUID clientUnequipWolf;

    private BinocularsHelmetWolfHandler() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the clicking player's own tame wolf is handled; every other click is left to normal
        // handling.
        if (!(event.getTarget() instanceof Wolf wolf) || !wolf.isTame() || !wolf.isOwnedBy(event.getEntity())) {
            return;
        }

        Level level = event.getLevel();
        Player player = event.getEntity();
        ItemStack helmet = wolf.getItemBySlot(EquipmentSlot.HEAD);

        if (event.getItemStack().isEmpty() && helmet.getItem() instanceof BinocularsHelmetItem) {
            // The check runs before the click is recorded, so a first click only stores itself; a
            // second click from the same player within 12 ticks (for example at tick 100 and then
            // 110) removes the helmet.
            if (!level.isClientSide() && isUnequipDoubleClick(wolf, player)) {
                removeHelmet(wolf, player);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.sidedSuccess(false));
                return;
            }

            // The first click is not cancelled on either side, so the wolf's normal response to it
            // still happens; only the matched second click is consumed.
            if (level.isClientSide()) {
                if (isClientUnequipDoubleClick(wolf, level.getGameTime())) {
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.sidedSuccess(true));
                }
            } else {
                rememberUnequipClick(wolf, player);
            }

            return;
        }

        // Equipping needs the helmet in hand and an empty head slot; anything else leaves the
        // event untouched.
        if (!event.getItemStack().is(Soldarel.BINOCULARS_HELMET.get()) || !helmet.isEmpty()) {
            return;
        }

        if (!level.isClientSide()) {
            // Only one item goes onto the wolf. It is marked open, given a drop chance of 1.0 so
            // it is not lost when the wolf dies, and the wolf is made to stand.
            ItemStack equipped = event.getItemStack().copyWithCount(1);
            BinocularsHelmetItem.setOpen(equipped, true);
            wolf.setItemSlot(EquipmentSlot.HEAD, equipped);
            wolf.setDropChance(EquipmentSlot.HEAD, 1.0F);
            wolf.setOrderedToSit(false);

            // Creative-mode players keep their held stack.
            if (!player.getAbilities().instabuild) {
                event.getItemStack().shrink(1);
            }

            wolf.playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.9F, 1.1F);

            if (player instanceof ServerPlayer serverPlayer) {
                Soldarel.updateWolfUpgradeAdvancement(serverPlayer);
            }
        }

        // Both sides cancel the event so the click is consumed by the equip and is not also passed
        // on to the wolf's own interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Upgrades tick only on the server, after the entity's own tick has run.
        if (!(event.getEntity() instanceof Wolf wolf) || wolf.level().isClientSide()) {
            return;
        }

        BinocularsHelmetServerEffects.tickTreasureUpgrade(wolf);
        tickDistanceUpgrade(wolf);
    }

    private static boolean isUnequipDoubleClick(Wolf wolf, Player player) {
        CompoundTag data = wolf.getPersistentData();
        // A match needs the same player and a stored tick no more than 12 ticks old; a click that
        // fails is then recorded as a new first click, replacing the old record.
        return data.hasUUID(LAST_UNEQUIP_OWNER)
                && player.getUUID().equals(data.getUUID(LAST_UNEQUIP_OWNER))
                && data.contains(LAST_UNEQUIP_TICK)
                && wolf.level().getGameTime() - data.getLong(LAST_UNEQUIP_TICK) <= UNEQUIP_DOUBLE_CLICK_TICKS;
    }

    private static void rememberUnequipClick(Wolf wolf, Player player) {
        CompoundTag data = wolf.getPersistentData();
        data.putUUID(LAST_UNEQUIP_OWNER, player.getUUID());
        data.putLong(LAST_UNEQUIP_TICK, wolf.level().getGameTime());
    }

    /**
     * MIN_VALUE marks that no click is pending; because clientUnequipWolf starts null, the UUID
     * comparison fails before this value is used in a subtraction.
     */
    private static long clientUnequipTick = Long.MIN_VALUE;

    // Client-side mirror of the server's double-click tracking; a matched second click resets the state.
    private static boolean isClientUnequipDoubleClick(Wolf wolf, long gameTime) {
        boolean second = wolf.getUUID().equals(clientUnequipWolf)
                && gameTime - clientUnequipTick <= UNEQUIP_DOUBLE_CLICK_TICKS;
        // After a matched second click both fields reset, so a third click starts a new pair
        // instead of counting as another second click.
        clientUnequipWolf = second ? null : wolf.getUUID();
        clientUnequipTick = second ? Long.MIN_VALUE : gameTime;
        return second;
    }

    private static void removeHelmet(Wolf wolf, Player player) {
        // The copy is taken before the slot is cleared, marked closed, and then put into the
        // player's inventory, or dropped by the player if it does not fit.
        ItemStack removed = wolf.getItemBySlot(EquipmentSlot.HEAD).copy();
        BinocularsHelmetItem.setOpen(removed, false);
        wolf.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // Restores a 0.085 drop chance for the now-empty head slot.
        wolf.setDropChance(EquipmentSlot.HEAD, 0.085F);

        CompoundTag data = wolf.getPersistentData();
        // Clearing the click record means the next empty-hand click starts a fresh pair.
        data.remove(LAST_UNEQUIP_OWNER);
        data.remove(LAST_UNEQUIP_TICK);

        if (!player.getInventory().add(removed)) {
            player.drop(removed, false);
        }

        wolf.playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.9F, 0.9F);
    }

    /**
     * Returns true only while the distance upgrade is fitted, the chase has not reached its end
     * tick, and the wolf's current target is still the recorded one, eligible and within 96
     * blocks. These are the same checks tickDistanceUpgrade uses to keep a chase going.
     */
    public static boolean isDistanceChasing(Wolf wolf) {
        if (!hasDistanceUpgrade(wolf)) {
            return false;
        }

        CompoundTag data = wolf.getPersistentData();
        if (!data.hasUUID(CHASE_TARGET) || !data.contains(CHASE_END_TICK)) {
            return false;
        }

        if (wolf.level().getGameTime() >= data.getLong(CHASE_END_TICK)) {
            return false;
        }

        LivingEntity target = wolf.getTarget();
        return target != null
                && target.getUUID().equals(data.getUUID(CHASE_TARGET))
                && isEligibleTarget(wolf, target)
                && canMaintainPursuit(wolf, target);
    }

    private static void tickDistanceUpgrade(Wolf wolf) {
        // If the helmet or its upgrade is gone, any chase ends without marking its target
        // exhausted.
        if (!hasDistanceUpgrade(wolf)) {
            clearChase(wolf, false);
            return;
        }

        CompoundTag data = wolf.getPersistentData();
        long gameTime = wolf.level().getGameTime();
        // While a chase is recorded, no scan runs. The chase either continues, is dropped because
        // the target changed, died, became ineligible or went beyond 96 blocks, or, on reaching
        // its end tick, ends with its target marked exhausted.
        if (data.hasUUID(CHASE_TARGET) && data.contains(CHASE_END_TICK)) {
            UUID trackedId = data.getUUID(CHASE_TARGET);
            LivingEntity target = wolf.getTarget();
            boolean validTarget = target != null
                    && target.getUUID().equals(trackedId)
                    && isEligibleTarget(wolf, target)
                    && canMaintainPursuit(wolf, target);
            if (!validTarget) {
                clearChase(wolf, false);
            } else if (gameTime >= data.getLong(CHASE_END_TICK)) {
                clearChase(wolf, true);
            }
            return;
        }

        // Sitting wolves never start a chase, and scans run only on every 10th tick of the wolf's
        // own tick count.
        if (wolf.isOrderedToSit() || wolf.tickCount % TARGET_SCAN_INTERVAL_TICKS != 0) {
            return;
        }

        // Only one exhausted UUID is kept, so a newer timed-out chase replaces it and the older
        // target can be chosen again.
        UUID exhausted = data.hasUUID(EXHAUSTED_TARGET) ? data.getUUID(EXHAUSTED_TARGET) : null;
        LivingEntity target = findNearestTarget(wolf, exhausted);
        if (target == null) {
            return;
        }

        wolf.setOrderedToSit(false);
        wolf.setTarget(target);
        data.putUUID(CHASE_TARGET, target.getUUID());
        // A chase that starts at game tick 1000 ends at tick 1600.
        data.putLong(CHASE_END_TICK, gameTime + CHASE_DURATION_TICKS);
    }

    private static void clearChase(Wolf wolf, boolean exhausted) {
        CompoundTag data = wolf.getPersistentData();
        if (data.hasUUID(CHASE_TARGET)) {
            UUID trackedId = data.getUUID(CHASE_TARGET);
            LivingEntity target = wolf.getTarget();
            // The wolf's target is cleared only if it is still the chased entity, so a target the
            // wolf chose for itself is left alone.
            if (target != null && target.getUUID().equals(trackedId)) {
                wolf.setTarget(null);
            }
            if (exhausted) {
                data.putUUID(EXHAUSTED_TARGET, trackedId);
            }
        }
        // Both chase keys are removed even if no target UUID was stored, so no half-written chase
        // remains.
        data.remove(CHASE_TARGET);
        data.remove(CHASE_END_TICK);
    }

    @Nullable
    private static LivingEntity findNearestTarget(Wolf wolf, @Nullable UUID exhausted) {
        double range = chaseRange(wolf);
        AABB search = wolf.getBoundingBox().inflate(range);
        LivingEntity closest = null;
        // Starting the best distance at range squared keeps only candidates inside the range
        // sphere, even though the search box is a cube; at range 24, an entity in a box corner
        // about 41 blocks away is ignored.
        double closestDistance = range * range;
        for (LivingEntity candidate : wolf.level().getEntitiesOfClass(LivingEntity.class, search,
                entity -> isEligibleTarget(wolf, entity) && (exhausted == null || !entity.getUUID().equals(exhausted)))) {
            double distance = wolf.distanceToSqr(candidate);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    private static boolean hasDistanceUpgrade(Wolf wolf) {
        ItemStack helmet = wolf.getItemBySlot(EquipmentSlot.HEAD);
        return helmet.getItem() instanceof BinocularsHelmetItem
                && BinocularsHelmetItem.hasUpgrade(helmet, BinocularsHelmetUpgrade.DISTANCE);
    }

    private static boolean isEligibleTarget(Wolf wolf, LivingEntity target) {
        // Creepers are always excluded; any other target must be hostile, either by implementing
        // Enemy or by being in the MONSTER category, and must also be unallied and attackable.
        return target != wolf
                && target.isAlive()
                && !target.isRemoved()
                && !(target instanceof Creeper)
                && (target instanceof Enemy || target.getType().getCategory() == MobCategory.MONSTER)
                && !wolf.isAlliedTo(target)
                && wolf.canAttack(target);
    }

    private static double chaseRange(Wolf wolf) {
        // The follow range is clamped to 24..48: a follow range of 16 gives 24, and 64 gives 48.
        return Math.max(MIN_CHASE_RANGE, Math.min(MAX_CHASE_RANGE, wolf.getAttributeValue(Attributes.FOLLOW_RANGE)));
    }

    private static boolean canMaintainPursuit(Wolf wolf, LivingEntity target) {
        // Compares squared distances to avoid a square root; 96 squared is 9216.
        return target.distanceToSqr(wolf) <= MAX_PURSUIT_RANGE * MAX_PURSUIT_RANGE;
    }
}

/*
 * Converts a vanilla allay into a replacement entity when the same player whose action duplicated
 * it lands a strong melee hit on it soon afterwards. `duplicated` records that player and the game
 * time on the parent. `afterDamage`, which is registered for damage events by `init`, checks the
 * hit and starts a spin by storing its start tick and body yaw. `tick` expires old windows and
 * holds the allay still during the spin, and after `SPIN_TICKS` it swaps in the replacement.
 * Per-allay state is reached through `Access`, which every allay passed in must implement, because
 * `cancel`, `tick` and `replace` cast to it unconditionally.
 */
package com.soldarel.content.outlawallay;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class OutlawAllayConversion {
    /**
     * The window is inclusive: after a duplication at tick 1000, hits up to tick 1040 qualify (age
     * 40) and a hit at 1041 does not.
     */
    public static final int WINDOW_TICKS = 40;
    /**
     * Replacement happens on the first tick whose spin age reaches 20, which is also where
     * `spinProgress` reaches 1.
     */
    public static final int SPIN_TICKS = 20;
    /**
     * This is compared with the damage after all reductions (`getNewDamage`), so a 9-point swing
     * reduced to 6.5 does not qualify.
     */
    public static final float MIN_HEALTH_DAMAGE = 7F;

    public static void init() {
        // The lowest priority makes this listener run after the others on the post-damage event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, OutlawAllayConversion::afterDamage);
    }

    /**
     * Both the registered type and the exact runtime class must match, so subclasses of `Allay`,
     * or other entity types backed by it, are never tracked or converted.
     */
    public static boolean isVanilla(Allay allay) {
        return allay.getType() == EntityType.ALLAY
                && allay.getClass() == Allay.class;
    }

    /**
     * A spin start of -1 means idle, and any non-negative tick means a spin is running.
     */
    public static boolean isConverting(Allay allay) {
        return isVanilla(allay)
                && allay instanceof Access access
                && access.soldarel$outlawSpinStart() >= 0L;
    }

    /**
     * Only the parent's `State` is written; the newborn gets no window. A null player, a parent
     * already spinning, or a child that is not a live vanilla allay leaves the state unchanged.
     */
    public static void duplicated(Allay parent, Entity child, UUID player) {
        if (!OutlawAllayConfig.conversionEnabled()
                || player == null
                || !isVanilla(parent)
                || !(parent.level() instanceof ServerLevel)
                || isConverting(parent)
                || !(child instanceof Allay newborn)
                || !isVanilla(newborn)
                || newborn.isRemoved()
                || !newborn.isAlive()
                || !parent.isAlive()) {
            return;
        }
        State state = ((Access) parent).soldarel$outlawState();
        state.breeder = player;
        state.duplicatedAt = parent.level().getGameTime();
    }

    /**
     * The hit must be `PLAYER_ATTACK` damage whose causing and direct entity are the same
     * `ServerPlayer` in the allay's level. That player must match the recorded breeder, and the
     * time since duplication must fall in 0..`WINDOW_TICKS`. The `duplicatedAt >= 0` test rejects
     * the -1 "no window" value, whose age would otherwise be huge but positive.
     */
    public static boolean eligibleMelee(
            Allay allay,
            DamageSource source
    ) {
        if (!OutlawAllayConfig.conversionEnabled()
                || !isVanilla(allay)
                || !(allay.level() instanceof ServerLevel)
                || isConverting(allay)
                || !allay.isAlive()
                || !source.is(DamageTypes.PLAYER_ATTACK)
                || !(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player
                || player.level() != allay.level()
        ) {
            return false;
        }
        State state = ((Access) allay).soldarel$outlawState();
        long age = allay.level().getGameTime() - state.duplicatedAt;
        return player.getUUID().equals(state.breeder)
                && state.duplicatedAt >= 0L
                && age >= 0L
                && age <= WINDOW_TICKS;
    }

    /**
     * Runs after damage is applied, so the `getHealth` check excludes lethal hits. Clearing the
     * window means one duplication can start only one spin. The stored body yaw later orients the
     * replacement.
     */
    private static void afterDamage(
            LivingDamageEvent.Post event
    ) {
        if (!(event.getEntity() instanceof Allay allay)
                || !Float.isFinite(event.getNewDamage())
                || event.getNewDamage() < MIN_HEALTH_DAMAGE
                || !eligibleMelee(allay, event.getSource())
                || allay.getHealth() <= 0F) {
            return;
        }
        Access access = (Access) allay;
        access.soldarel$outlawState().forgetWindow();
        access.soldarel$outlawSetSpin(
                allay.level().getGameTime(),
                allay.yBodyRot
        );
        allay.getNavigation().stop();
        allay.setDeltaMovement(Vec3.ZERO);
        // This is the first burst of particles, at spin age 0; `tick` adds more at ages 5, 10 and
        // 15.
        anger((ServerLevel) allay.level(), allay);
    }

    /**
     * When no spin is running, this only expires a window that has aged past `WINDOW_TICKS` or
     * lies in the future. A running spin is cancelled if its age is negative or above 60 ticks
     * (`SPIN_TICKS` + 40), so a spin that never commits cannot last forever.
     */
    public static void tick(Allay allay) {
        if (!isVanilla(allay)
                || !(allay.level() instanceof ServerLevel level)) {
            return;
        }
        Access access = (Access) allay;
        State state = access.soldarel$outlawState();
        if (!OutlawAllayConfig.conversionEnabled()
                || !allay.isAlive()
                || allay.isRemoved()
        ) {
            cancel(allay);
            return;
        }
        long now = level.getGameTime();
        if (!isConverting(allay)) {
            long age = now - state.duplicatedAt;
            if (age < 0L || age > WINDOW_TICKS) {
                state.forgetWindow();
            }
            return;
        }
        long age =
                now - access.soldarel$outlawSpinStart();
        if (age < 0L || age > SPIN_TICKS + 40L) {
            cancel(allay);
            return;
        }
        // Navigation and velocity are reset on every spin tick, not only at the start, so the AI
        // cannot move the allay mid-spin.
        allay.getNavigation().stop();
        allay.setDeltaMovement(Vec3.ZERO);
        if (age < SPIN_TICKS) {
            if (age > 0L && age % 5L == 0L) {
                anger(level, allay);
            }
            return;
        }
        // While `replace` runs, `committing` stops a nested `tick` on the same allay from starting
        // a second replacement. The finally block cancels the spin even when `replace` returns
        // early or throws, so a failed swap is not retried on later ticks.
        if (!state.committing) {
            state.committing = true;
            try {
                replace(level, allay);
            } finally {
                state.committing = false;
                cancel(allay);
            }
        }
    }

    /**
     * The spin is written only when one is active, and `interactionPlayer` is cleared here as well
     * as the window.
     */
    public static void cancel(Allay allay) {
        Access access = (Access) allay;
        State state = access.soldarel$outlawState();
        state.forgetWindow();
        state.interactionPlayer = null;
        if (access.soldarel$outlawSpinStart() >= 0L) {
            access.soldarel$outlawSetSpin(-1L, 0F);
        }
    }

    /**
     * For example, 10 elapsed ticks with a partial tick of 0.5 gives 10.5 / 20 = 0.525. Negative
     * or overlong ages clamp to 0 or 1.
     */
    public static float spinProgress(
            Allay allay,
            float partialTick
    ) {
        if (!isConverting(allay)) return 0F;
        long elapsed = allay.level().getGameTime()
                - ((Access) allay)
                .soldarel$outlawSpinStart();
        return Mth.clamp(
                (elapsed + partialTick) / (float) SPIN_TICKS,
                0F,
                1F
        );
    }

    private static void anger(
            ServerLevel level,
            Allay allay
    ) {
        // Sends four angry-villager particles slightly above eye level, spread ±0.25 horizontally,
        // with zero speed.
        level.sendParticles(
                ParticleTypes.ANGRY_VILLAGER,
                allay.getX(),
                allay.getEyeY() + .2D,
                allay.getZ(),
                4,
                .25D,
                .12D,
                .25D,
                0D
        );
    }

    /**
     * If `create` returns null, the old allay stays and the caller's cancel simply ends the spin.
     * Items, names, flags and the duplication cooldown are copied before spawning. The old allay
     * is emptied and discarded only after the replacement has entered the world and both entities
     * are still alive.
     */
    private static void replace(
            ServerLevel level,
            Allay old
    ) {
        Allay replacement =
                OutlawAllayContent.ENTITY.get().create(level);
        if (replacement == null) return;

        // Uses the yaw stored when the spin began rather than the current rotation, then sets
        // body, head and their previous-tick values to match, so the first rendered frame does not
        // interpolate from another angle.
        replacement.moveTo(
                old.getX(),
                old.getY(),
                old.getZ(),
                ((Access) old).soldarel$outlawSpinYaw(),
                old.getXRot()
        );
        replacement.yBodyRot = replacement.getYRot();
        replacement.yBodyRotO = replacement.yBodyRot;
        replacement.setYHeadRot(replacement.getYRot());
        replacement.yHeadRotO = replacement.getYHeadRot();

        replacement.setCustomName(old.getCustomName());
        replacement.setCustomNameVisible(old.isCustomNameVisible());
        replacement.setNoAi(old.isNoAi());
        replacement.setSilent(old.isSilent());
        replacement.setNoGravity(old.isNoGravity());
        replacement.setInvulnerable(old.isInvulnerable());
        // Persistence is only ever added; a non-persistent old allay leaves the replacement at its
        // default.
        if (old.isPersistenceRequired()) {
            replacement.setPersistenceRequired();
        }
        // The stacks are copies, so the old and new entities never share `ItemStack` objects
        // before the old one is cleared.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            replacement.setItemSlot(
                    slot,
                    old.getItemBySlot(slot).copy()
            );
        }
        for (int slot = 0;
             slot < old.getInventory().getContainerSize();
             slot++) {
            replacement.getInventory().setItem(
                    slot,
                    old.getInventory().getItem(slot).copy()
            );
        }
        // Any liked player the new entity starts with is erased. The old one's liked player is
        // carried over only when the old allay holds an item and the UUID passes the filter.
        replacement.getBrain()
                .eraseMemory(MemoryModuleType.LIKED_PLAYER);
        if (old.hasItemInHand()) {
            old.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER)
                    .filter(player ->
                            player.getMostSignificantBits() != 0L
                                    || player
                                    .getLeastSignificantBits()
                                    != 0L
                    )
                    .ifPresent(player ->
                            replacement.getBrain().setMemory(
                                    MemoryModuleType.LIKED_PLAYER,
                                    player
                            )
                    );
        }
        ((Access) replacement)
                .soldarel$outlawSetDuplicationCooldown(
                        ((Access) old)
                                .soldarel$outlawDuplicationCooldown()
                );
        // Health is always set to 20, whatever the old allay had left after the hit.
        replacement.setHealth(20F);
        // If the level refuses the entity, the old allay is kept with its items intact.
        if (!level.addFreshEntity(replacement)) return;
        // If either entity died or was removed during spawning, the replacement's item copies are
        // cleared before it is discarded, so no duplicate set of items remains alongside the old
        // allay's.
        if (!old.isAlive()
                || old.isRemoved()
                || !replacement.isAlive()
                || replacement.isRemoved()) {
            clearItems(replacement);
            replacement.discard();
            return;
        }
        // The leash and vehicle move to the replacement before the old allay is emptied and
        // discarded.
        Entity leashHolder = old.getLeashHolder();
        if (leashHolder != null) {
            replacement.setLeashedTo(leashHolder, true);
            old.dropLeash(true, false);
        }
        if (old.getVehicle() != null) {
            replacement.startRiding(old.getVehicle(), true);
        }
        clearItems(old);
        old.discard();
    }

    private static void clearItems(Allay allay) {
        allay.getInventory().clearContent();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            allay.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    private OutlawAllayConversion() {}

    /**
     * Per-entity accessors implemented on the allay object itself; a spin start of -1 with a yaw
     * of 0 is the idle value that `cancel` writes.
     */
    public interface Access {
        State soldarel$outlawState();

        long soldarel$outlawSpinStart();

        float soldarel$outlawSpinYaw();

        void soldarel$outlawSetSpin(
                long start,
                float yaw
        );

        long soldarel$outlawDuplicationCooldown();

        void soldarel$outlawSetDuplicationCooldown(
                long cooldown
        );
    }

    /**
     * Mutable per-allay bookkeeping; `interactionPlayer` is public, and this class only ever
     * clears it.
     */
    public static final class State {
        public UUID interactionPlayer;
        private UUID breeder;
        /**
         * -1 marks "no open window"; `forgetWindow` restores it together with a null breeder.
         */
        private long duplicatedAt = -1L;
        /**
         * True only while `replace` runs inside `tick`.
         */
        private boolean committing;

        private void forgetWindow() {
            breeder = null;
            duplicatedAt = -1L;
        }
    }
}

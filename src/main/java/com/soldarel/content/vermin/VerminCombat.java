/*
 * Applies combat limits to server-side, non-player living entities for which VerminMorph.active is
 * true, which this class calls restricted. When such a mob is eligible, synchronizeAi saves its
 * navigation, controls and motion in an AiState and installs fresh controls, and restoreAi puts
 * them back. tickMelee then drives a simple melee loop on the fresh controls: it picks a target,
 * moves toward it and attacks every 20 ticks. Two thread-locals carry context into the event
 * handlers. The tick handlers keep the AI swap in step, and the other handlers cancel damage,
 * spawned attack entities, explosions and item use that trace back to a restricted entity.
 */
package com.soldarel.content.vermin;

import java.util.Comparator;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.WindChargeItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminCombat {
    /**
     * The entity whose tick scope is currently running on this thread, set by inTick; handlers
     * read it to blame effects that have no attacker or owner on that entity.
     */
    private static final ThreadLocal<Entity> TICK_SOURCE = new ThreadLocal<>();
    /**
     * The one melee hit currently being applied by melee, so blocksDamage can let exactly that
     * hurt call through while blocking every other damage from a restricted attacker.
     */
    private static final ThreadLocal<MeleeHit> MELEE_HIT = new ThreadLocal<>();

    private VerminCombat() {
    }

    /**
     * Implemented by mobs whose AI can be swapped; mobs that do not implement it are skipped by
     * synchronizeAi, restoreAi, saveNativeGravity and tickMelee.
     */
    public interface AiAccess {
        @Nullable AiState vermin$getAiState();

        void vermin$setAiState(@Nullable AiState state);

        void vermin$setControls(PathNavigation navigation, MoveControl move, LookControl look, JumpControl jump);
    }

    /** Snapshot of the mob's original controls and movement state, restored when the restriction ends. */
    public static final class AiState {
        final PathNavigation navigation;
        final MoveControl move;
        final LookControl look;
        final JumpControl jump;
        final boolean noGravity;
        final float speed;
        final float forward;
        final float sideways;
        final float vertical;
        final boolean flying;
        /**
         * Fixed at capture time, while target below is rewritten each melee tick by chooseTarget
         * and used as a fallback when no other source gives a valid target.
         */
        @Nullable final LivingEntity originalTarget;
        @Nullable LivingEntity target;
        /**
         * Starting at Long.MIN_VALUE means the first tickMelee call never matches the current game
         * time, so it always runs.
         */
        long lastTick = Long.MIN_VALUE;
        /**
         * Ticks left before the next melee swing; counts down once per processed tick and is reset
         * to 20 after a swing.
         */
        int cooldown;
        /**
         * Ticks until the path is recomputed; starting at 0, the first pre-decrement gives -1, so
         * the first tick paths at once.
         */
        int repath;
        /**
         * True when the last repath found a clear straight line to the target, so the move control
         * steers directly instead of the navigation.
         */
        boolean directPath;

        AiState(Mob mob) {
            navigation = mob.getNavigation();
            move = mob.getMoveControl();
            look = mob.getLookControl();
            jump = mob.getJumpControl();
            noGravity = mob.isNoGravity();
            speed = mob.getSpeed();
            forward = mob.zza;
            sideways = mob.xxa;
            vertical = mob.yya;
            originalTarget = mob.getTarget();
            target = originalTarget;
            // A mob counts as flying if its current navigation is a flying one or its class is one
            // of these airborne types; tickMelee then moves it by setting velocity instead of
            // pathing.
            flying = navigation instanceof FlyingPathNavigation
                    || mob instanceof FlyingMob
                    || mob instanceof Blaze
                    || mob instanceof Vex
                    || mob instanceof WitherBoss
                    || mob instanceof EnderDragon;
        }
    }

    /**
     * Holds the exact attacker, victim and DamageSource objects, which blocksDamage compares by
     * identity.
     */
    private record MeleeHit(Mob attacker, LivingEntity victim, DamageSource source) {
    }

    /**
     * Players are never restricted, and neither is anything on the client side.
     */
    public static boolean restricted(@Nullable Entity entity) {
        return entity instanceof LivingEntity living
                && !(living instanceof Player)
                && !living.level().isClientSide
                && VerminMorph.active(living);
    }

    /**
     * True when the entity is itself restricted or a tick scope is already open on this thread.
     */
    public static boolean needsTickScope(Entity entity) {
        return restricted(entity) || TICK_SOURCE.get() != null;
    }

    /** Runs the work with the given entity recorded as the currently ticking source. */
    public static <T> T inTick(Entity entity, Supplier<T> work) {
        // The previous source is kept so nested scopes unwind correctly: after an inner scope
        // ends, the outer entity is the source again.
        Entity previous = TICK_SOURCE.get();
        TICK_SOURCE.set(entity);
        try {
            return work.get();
        } finally {
            // Removing the value, rather than setting it to null, clears the thread-local fully
            // when the outermost scope ends.
            if (previous == null) TICK_SOURCE.remove();
            else TICK_SOURCE.set(previous);
        }
    }

    /**
     * Installs replacement AI controls when a mob becomes eligible and restores them when it stops
     * being eligible. It can be called any number of times, because a mob that already has a state
     * is left as is.
     */
    public static void synchronizeAi(Mob mob) {
        if (mob.level().isClientSide || !(mob instanceof AiAccess access)) return;
        boolean eligible = restricted(mob)
                && mob.isAlive()
                && !mob.isRemoved()
                && !mob.isNoAi()
                && !mob.isPassenger()
                && mob.getControllingPassenger() == null;
        if (!eligible) {
            restoreAi(mob);
            return;
        }
        // Returning here keeps the first snapshot; capturing again would record the replacement
        // controls as the mob's originals.
        if (access.vermin$getAiState() != null) return;

        AiState state = new AiState(mob);
        PathNavigation navigation;
        // The new navigation keeps the movement style of the old one. Flying mobs get flying
        // navigation; water, amphibious and wall-climbing navigations are copied by type; anything
        // else gets ground navigation.
        if (state.flying) navigation = new FlyingPathNavigation(mob, mob.level());
        else if (state.navigation instanceof WaterBoundPathNavigation) navigation = new WaterBoundPathNavigation(mob, mob.level());
        else if (state.navigation instanceof AmphibiousPathNavigation) navigation = new AmphibiousPathNavigation(mob, mob.level());
        else if (state.navigation instanceof WallClimberNavigation) navigation = new WallClimberNavigation(mob, mob.level());
        else navigation = new GroundPathNavigation(mob, mob.level());

        // Only water-bound navigation gets a swimming move control; every other navigation gets
        // the plain MoveControl.
        MoveControl moveControl = navigation instanceof WaterBoundPathNavigation
                ? new SmoothSwimmingMoveControl(mob, 85, 10, 0.02F, 0.1F, true)
                : new MoveControl(mob);
        access.vermin$setAiState(state);
        access.vermin$setControls(navigation, moveControl, new LookControl(mob), new JumpControl(mob));

        // A mob already drawing a bow or another blocked item when the swap happens is made to
        // stop.
        if (mob.isUsingItem() && blocksItemUse(mob.getUseItem())) mob.stopUsingItem();
    }

    /**
     * The state is cleared before the controls are reinstalled, so a later synchronizeAi sees no
     * state and takes a fresh snapshot.
     */
    public static void restoreAi(Mob mob) {
        if (!(mob instanceof AiAccess access)) return;
        AiState state = access.vermin$getAiState();
        if (state == null) return;
        access.vermin$setAiState(null);
        access.vermin$setControls(state.navigation, state.move, state.look, state.jump);
        mob.setNoGravity(state.noGravity);
        mob.setSpeed(state.speed);
        mob.zza = state.forward;
        mob.xxa = state.sideways;
        mob.yya = state.vertical;
        // Jumping is cleared because the replacement jump control may have left it set.
        mob.setJumping(false);
    }

    /**
     * Writes the saved gravity flag into the tag instead of the live one, so the
     * setNoGravity(true) applied to flying mobs during melee is not persisted.
     */
    public static void saveNativeGravity(Mob mob, CompoundTag tag) {
        if (!(mob instanceof AiAccess access)) return;
        AiState state = access.vermin$getAiState();
        if (state == null) return;
        if (state.noGravity) tag.putBoolean("NoGravity", true);
        else tag.remove("NoGravity");
    }

    @Nullable
    private static LivingEntity validTarget(Mob mob, @Nullable LivingEntity target) {
        // Rejects self, dead or removed entities, targets in another level, spectators, allies and
        // anything the mob cannot attack; creative players and the tame mob's own owner are
        // rejected below.
        if (target == null || target == mob || !target.isAlive() || target.isRemoved()
                || target.level() != mob.level() || target.isSpectator()
                || mob.isAlliedTo(target) || !mob.canAttack(target)) {
            return null;
        }
        if (target instanceof Player player && player.isCreative()) return null;
        if (mob instanceof TamableAnimal tame && tame.isOwnedBy(target)) return null;
        return target;
    }

    /**
     * Tries sources in a fixed order and keeps the first valid one: the mob's current target, its
     * brain's attack-target memory, whoever last hurt it, and the previous melee target.
     */
    @Nullable
    private static LivingEntity chooseTarget(Mob mob, AiState state) {
        LivingEntity target = validTarget(mob, mob.getTarget());
        if (target == null && mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            target = validTarget(mob, mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null));
        }
        if (target == null) target = validTarget(mob, mob.getLastHurtByMob());
        if (target == null) target = validTarget(mob, state.target);
        // Only Enemy mobs fall back to the nearest visible player within 32 blocks; the comparison
        // uses squared distance, 32 * 32 = 1024.
        if (target == null && mob instanceof Enemy) {
            target = mob.level().players().stream()
                    .map(player -> validTarget(mob, player))
                    .filter(player -> player != null
                            && mob.distanceToSqr(player) <= 32 * 32
                            && mob.hasLineOfSight(player))
                    .min(Comparator.comparingDouble(mob::distanceToSqr))
                    .orElse(null);
        }
        return target;
    }

    /**
     * Runs one step of the replacement melee AI and ticks the replacement controls itself; it does
     * nothing while a VerminDash is active.
     */
    public static void tickMelee(Mob mob) {
        // No melee AI while a dash is in progress.
        if (VerminDash.active(mob)) return;
        synchronizeAi(mob);
        if (!(mob instanceof AiAccess access)) return;

        AiState state = access.vermin$getAiState();
        // Guards against running twice in one game tick when it is called more than once per tick.
        if (state == null || state.lastTick == mob.level().getGameTime()) return;
        state.lastTick = mob.level().getGameTime();
        if (state.cooldown > 0) state.cooldown--;
        state.target = chooseTarget(mob, state);
        LivingEntity target = state.target;

        // Refresh the sensing cache used by the line-of-sight checks.
        mob.getSensing().tick();

        if (target == null) {
            mob.getNavigation().stop();
            mob.setZza(0.0F);
            mob.setXxa(0.0F);
        } else {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (state.flying && !(mob instanceof EnderDragon)) {
                // Flight speed is the movement-speed attribute clamped to 0.05–0.4; an attribute
                // of 0.7 gives 0.4 and one of 0.02 gives 0.05.
                double speed = Math.max(0.05D, Math.min(0.4D, mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                Vec3 delta = target.position().subtract(mob.position());
                // Within 1 block (squared length below 1) the wanted velocity is zero, so the mob
                // coasts to a stop instead of jittering around the target.
                Vec3 wanted = delta.lengthSqr() < 1.0D ? Vec3.ZERO : delta.normalize().scale(speed);
                mob.setNoGravity(true);
                // Mixes 70% of the old velocity with 30% of the wanted one; starting from rest
                // with wanted speed 0.4, the first tick gives 0.12, then 0.204, approaching 0.4.
                mob.setDeltaMovement(mob.getDeltaMovement().scale(0.7D).add(wanted.scale(0.3D)));
            } else if (!(mob instanceof EnderDragon)) {
                // The path is recomputed every 10 ticks, not every tick.
                if (--state.repath <= 0) {
                    state.repath = 10;
                    Vec3 delta = target.position().subtract(mob.position());
                    // A direct path needs the target within 0.25 blocks of height and 16 blocks
                    // horizontally, and the mob's box swept toward the target must not collide;
                    // the tiny deflate keeps flush contact from counting as a collision.
                    state.directPath = Math.abs(delta.y) < 0.25D
                            && delta.horizontalDistanceSqr() <= 16.0D * 16.0D
                            && mob.level().noCollision(mob, mob.getBoundingBox()
                                    .expandTowards(delta.x, 0.0D, delta.z).deflate(1.0E-7D));
                    if (state.directPath) mob.getNavigation().stop();
                    else mob.getNavigation().moveTo(target, 1.0D);
                }
                if (state.directPath) {
                    // The wanted position keeps the mob's own Y, so direct steering is only
                    // horizontal.
                    mob.getMoveControl().setWantedPosition(target.getX(), mob.getY(), target.getZ(), 1.0D);
                }
            }

            // A swing needs the cooldown at zero, the target in melee range and line of sight; the
            // cooldown is set before melee runs.
            if (state.cooldown == 0 && mob.isWithinMeleeAttackRange(target) && mob.hasLineOfSight(target)) {
                state.cooldown = 20;
                mob.swing(InteractionHand.MAIN_HAND);
                melee(mob, target);
            }
        }

        // Non-flying mobs tick the replacement navigation, move and jump controls here; flying
        // mobs skip them because their velocity was already set above.
        if (!(mob instanceof EnderDragon)) {
            // Ender dragons skip the control ticks entirely.
            if (!state.flying) {
                mob.getNavigation().tick();
                mob.getMoveControl().tick();
                mob.getJumpControl().tick();
            }
            mob.getLookControl().tick();
        }
    }

    /**
     * Returns the stored melee target only while it is still valid, and null for mobs without an
     * AI state.
     */
    @Nullable
    public static LivingEntity meleeTarget(Mob mob) {
        return mob instanceof AiAccess access && access.vermin$getAiState() != null
                ? validTarget(mob, access.vermin$getAiState().target)
                : null;
    }

    private static void melee(Mob mob, LivingEntity target) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        // Mobs without an attack-damage attribute hit for 1.0.
        float damage = mob.getAttribute(Attributes.ATTACK_DAMAGE) == null
                ? 1.0F
                : (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = mob.damageSources().mobAttack(mob);
        damage = EnchantmentHelper.modifyDamage(level, mob.getWeaponItem(), target, source, damage);
        // The hit is recorded only around target.hurt, and any previous record is put back
        // afterwards, so blocksDamage allows this exact hurt call and nothing after it.
        MeleeHit previous = MELEE_HIT.get();
        MELEE_HIT.set(new MeleeHit(mob, target, source));
        boolean hit;
        try {
            hit = target.hurt(source, damage);
        } finally {
            if (previous == null) MELEE_HIT.remove();
            else MELEE_HIT.set(previous);
        }
        // Knockback, post-attack enchantment effects and last-hurt tracking are applied only when
        // the hurt call succeeded.
        if (!hit) return;

        float knockback = mob.getAttribute(Attributes.ATTACK_KNOCKBACK) == null
                ? 0.0F
                : (float) mob.getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        knockback = EnchantmentHelper.modifyKnockback(level, mob.getWeaponItem(), target, source, knockback);
        // Half the knockback value pushes the target along the attacker's yaw, and the attacker's
        // own horizontal motion is cut to 60%.
        if (knockback > 0.0F) {
            double yaw = Math.toRadians(mob.getYRot());
            target.knockback(knockback * 0.5D, Math.sin(yaw), -Math.cos(yaw));
            mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
        }
        EnchantmentHelper.doPostAttackEffects(level, target, source);
        mob.setLastHurtMob(target);
    }

    /**
     * Returns true when damage should be cancelled. Damage the dash allows passes first. Otherwise
     * damage is blocked when its attacker, its direct entity or that entity's owner is restricted,
     * or when it has no source at all and lands on something other than the restricted entity
     * whose tick is running. The one exception is the in-progress melee hit, and it must match on
     * attacker, victim and source exactly.
     */
    public static boolean blocksDamage(Entity victim, DamageSource source) {
        if (victim instanceof LivingEntity living && VerminDash.contactDamageAllowed(living, source)) return false;
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        Entity ticking = TICK_SOURCE.get();
        boolean ownerlessSpecial = attacker == null
                && direct == null
                && ticking != victim
                && restricted(ticking);
        if (!restricted(attacker) && !restricted(direct) && !restricted(owner(direct)) && !ownerlessSpecial) {
            return false;
        }
        MeleeHit hit = MELEE_HIT.get();
        return hit == null || hit.attacker != attacker || hit.victim != victim || hit.source != source;
    }

    /**
     * Matches ranged and thrown items by use animation or item class; everything else, including
     * melee weapons and food, is allowed.
     */
    public static boolean blocksItemUse(ItemStack stack) {
        Item item = stack.getItem();
        UseAnim animation = stack.getUseAnimation();
        return animation == UseAnim.BOW
                || animation == UseAnim.CROSSBOW
                || animation == UseAnim.SPEAR
                || item instanceof ProjectileWeaponItem
                || item instanceof TridentItem
                || item instanceof ThrowablePotionItem
                || item instanceof SnowballItem
                || item instanceof EggItem
                || item instanceof EnderpearlItem
                || item instanceof WindChargeItem
                || item instanceof FireChargeItem
                || item instanceof FireworkRocketItem
                || item instanceof FishingRodItem
                || item instanceof ExperienceBottleItem;
    }

    /**
     * Maps spawned attack entities to the entity responsible: projectile and TNT owners, cloud and
     * fang owners, and a lightning bolt's cause. Any other entity maps to null.
     */
    @Nullable
    public static Entity owner(@Nullable Entity entity) {
        if (entity instanceof Projectile projectile) return projectile.getOwner();
        if (entity instanceof AreaEffectCloud cloud) return cloud.getOwner();
        if (entity instanceof EvokerFangs fangs) return fangs.getOwner();
        if (entity instanceof PrimedTnt tnt) return tnt.getOwner();
        if (entity instanceof LightningBolt lightning) return lightning.getCause();
        // Vexes count as attacks by the mob that summoned them.
        if (entity instanceof Vex vex) return vex.getOwner();
        return null;
    }

    public static boolean blockedAttackEntity(Entity entity) {
        return restricted(owner(entity));
    }

    /**
     * Covers the same kinds of entity that owner resolves, except that Vex is included even when
     * it is a LivingEntity.
     */
    private static boolean attackEntity(Entity entity) {
        return entity instanceof Projectile
                || entity instanceof AreaEffectCloud
                || entity instanceof EvokerFangs
                || entity instanceof PrimedTnt
                || entity instanceof LightningBolt
                || entity instanceof Vex;
    }

    /**
     * Runs at lowest priority and cancels only newly spawned, not disk-loaded, attack entities
     * that are owned by a restricted entity or appear during a restricted entity's tick scope.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && !event.loadedFromDisk() && attackEntity(event.getEntity())
                && (blockedAttackEntity(event.getEntity()) || restricted(TICK_SOURCE.get()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Highest priority syncs the AI before the mob's own tick. Attack entities already in the
     * world that belong to a restricted owner are frozen, but living ones such as vexes are not
     * cancelled here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeTick(EntityTickEvent.Pre event) {
        if (event.getEntity().level().isClientSide) return;
        if (event.getEntity() instanceof Mob mob) synchronizeAi(mob);
        if (!(event.getEntity() instanceof LivingEntity) && attackEntity(event.getEntity())
                && blockedAttackEntity(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Re-syncs after the tick so a change in eligibility during the tick takes effect immediately.
     */
    @SubscribeEvent
    public static void afterTick(EntityTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide && event.getEntity() instanceof Mob mob) synchronizeAi(mob);
    }

    /**
     * Restores the original controls when a mob leaves the level, so the replacement ones are not
     * kept.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) restoreAi(mob);
    }

    /**
     * Explosions are cancelled when any source, its owner, or the entity currently ticking is
     * restricted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Start event) {
        if (event.getLevel().isClientSide()) return;
        if (restricted(event.getExplosion().getIndirectSourceEntity())
                || restricted(event.getExplosion().getDirectSourceEntity())
                || restricted(owner(event.getExplosion().getDirectSourceEntity()))
                || restricted(TICK_SOURCE.get())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rightClick(PlayerInteractEvent.RightClickItem event) {
        if (restricted(event.getEntity()) && blocksItemUse(event.getItemStack())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (restricted(event.getEntity()) && blocksItemUse(event.getItemStack())) {
            event.setUseItem(TriState.FALSE);
        }
    }

    /**
     * Start, Tick and Stop are all cancelled, so a restricted mob can neither begin, continue nor
     * release a blocked item.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useStart(LivingEntityUseItemEvent.Start event) {
        if (restricted(event.getEntity()) && blocksItemUse(event.getItem())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useTick(LivingEntityUseItemEvent.Tick event) {
        if (restricted(event.getEntity()) && blocksItemUse(event.getItem())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useStop(LivingEntityUseItemEvent.Stop event) {
        if (restricted(event.getEntity()) && blocksItemUse(event.getItem())) event.setCanceled(true);
    }
}

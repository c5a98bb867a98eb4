/*
 * Server-side illager that casts stored mobs back into the world from a rune held in its offhand,
 * or takes on a rune's appearance itself, using a portable projector in its main hand. Each AI
 * step it checks its equipment and picks an initial rune, then counts a 50-tick cast against a
 * visible enemy and spawns or self-applies the projection when the count completes. A ledger keyed
 * by this entity's UUID records the active projection; revokeProjection clears the ledger entry,
 * the spawned mob, any self appearance and any cast in progress. The combat goal then kites, rides
 * or steers the projection depending on whether it is hostile.
 */
package com.soldarel.content.projector.illager;

import com.soldarel.content.projector.PortableProjectionPayloads;
import com.soldarel.content.projector.PortableProjectorData;
import com.soldarel.content.projector.ProjectionEvents;
import com.soldarel.content.projector.ProjectionOptions;
import com.soldarel.content.projector.ProjectionPayloads;
import com.soldarel.content.projector.ProjectorContent;
import com.soldarel.content.projector.ProjectorLedger;
import com.soldarel.content.projector.RuneData;
import com.soldarel.content.projector.SelfProjectionManager;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Equipment is authoritative. A projection is only kept while the main hand holds one intact
 * portable projector whose token matches the one recorded at cast or spawn, and the offhand holds
 * the rune's visual copy.
 */
public class Projectionist extends AbstractIllager {
    /**
     * Length of one cast in server ticks. It also sets how fast the particle ring shrinks.
     */
    public static final int CAST_TICKS = 50;
    /**
     * Wait applied after a failed rune selection or a failed cast, and the upper bound when the
     * saved retry value is read back.
     */
    private static final int RETRY_TICKS = 40;
    /**
     * Squared distance of 8 blocks. If the target moves farther than this from the position
     * recorded when casting began, the cast restarts.
     */
    private static final double COMMAND_RANGE_SQUARED = 64;
    /**
     * Synced to clients so the arm pose can show spellcasting. Only cancelCasting and the cast
     * start in customServerAiStep change it.
     */
    private static final EntityDataAccessor<Boolean> CASTING = SynchedEntityData.defineId(
            Projectionist.class, EntityDataSerializers.BOOLEAN);

    /**
     * The real rune, kept off the equipment slots. The offhand only ever holds runeAppearance's
     * copy.
     */
    private ItemStack inscribedRune = ItemStack.EMPTY;
    /**
     * Item placed in the offhand by syncRuneAppearance. matchingRuneAppearance compares the
     * offhand against it by components, not by identity.
     */
    private ItemStack runeAppearance = ItemStack.EMPTY;
    /**
     * Cached copy of the ledger's active id. On the server it is refreshed every AI step and saved
     * to NBT.
     */
    @Nullable private UUID activeProjectionId;
    /**
     * The casting fields hold one cast's captured inputs. cancelCasting resets them all together.
     */
    @Nullable private UUID castingTarget;
    @Nullable private Vec3 castingPosition;
    @Nullable private UUID castingDevice;
    /**
     * Token of the device that created the current projection. If the held token differs, the
     * projection is revoked.
     */
    @Nullable private UUID activeDevice;
    private ProjectionOptions castingOptions = ProjectionOptions.DEFAULT;
    private boolean castingSelf;
    private boolean activeSelf;
    private int activeSelfScale = 100;
    /**
     * These two flags are saved, so a reloaded illager neither rerolls its upgrades nor picks a
     * new rune.
     */
    private boolean loadoutInitialized;
    private boolean initialRunePending = true;
    /**
     * Set only while loading old saves that lack LoadoutInitialized. It is consumed once by
     * migrateLegacyDevice.
     */
    private ItemStack legacyDevice = ItemStack.EMPTY;
    private int castingTicks;
    private int retryTicks;
    private int attackTicks;

    /**
     * Starts with a fresh portable projector in the main hand. Drop chances are zeroed for both
     * hands so neither slot drops through normal equipment drops.
     */
    public Projectionist(EntityType<? extends Projectionist> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        this.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(ProjectorContent.PORTABLE.get()));
        this.setDropChance(EquipmentSlot.MAINHAND, 0);
        this.setDropChance(EquipmentSlot.OFFHAND, 0);
        this.setCanPickUpLoot(false);
    }

    /**
     * Monster base attributes with 24 health, 0.30 speed, a 32-block follow range and 4 attack
     * damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.ATTACK_DAMAGE, 4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CASTING, false);
    }

    /**
     * Priorities put the combat goal above wandering and looking around. Targets are raid
     * attackers first, then players, then villagers and iron golems.
     */
    @Override
    protected void registerGoals() {
        super.registerGoals();
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new ProjectionCombatGoal());
        goalSelector.addGoal(8, new RandomStrollGoal(this, 0.6));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8));
        targetSelector.addGoal(1, new HurtByTargetGoal(this, Raider.class).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, AbstractVillager.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, true));
    }

    public ItemStack rune() {
        return this.inscribedRune;
    }

    /**
     * On the server the ledger is the source of truth. Anywhere else this falls back to the cached
     * field.
     */
    @Nullable
    public UUID activeId() {
        return level() instanceof ServerLevel server
                ? ProjectorLedger.get(server).active(getUUID())
                : activeProjectionId;
    }

    /**
     * Returns the live mob only if it is alive, flagged as a projection and carries this illager's
     * UUID as Owner in its persistent data. Any other entity with the ledger's id yields null.
     */
    @Nullable
    public Mob projection() {
        UUID id = activeId();
        if (!(level() instanceof ServerLevel server) || id == null) return null;
        Entity entity = server.getEntity(id);
        return entity instanceof Mob mob && mob.isAlive()
                && ProjectionEvents.isProjection(mob)
                && mob.getPersistentData().getCompound(
                "soldarel:projection").hasUUID("Owner")
                && getUUID().equals(mob.getPersistentData().getCompound(
                "soldarel:projection").getUUID("Owner"))
                ? mob : null;
    }

    public boolean isCastingProjection() {
        return this.entityData.get(CASTING);
    }

    public int castingTicks() {
        return this.castingTicks;
    }

    /**
     * An illager that is itself a projection gives no experience.
     */
    @Override
    protected int getBaseExperienceReward() {
        return ProjectionEvents.isProjection(this) ? 0 : this.xpReward;
    }

    /**
     * Main server loop: timers, the projection-of-self guard, equipment upkeep, initial rune pick,
     * token checks, self-appearance restore, then the cast.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        // Both timers count down even when the method returns early below.
        if (this.attackTicks > 0) this.attackTicks--;
        if (this.retryTicks > 0) this.retryTicks--;
        // A projected Projectionist never casts or manages projections of its own.
        if (ProjectionEvents.isProjection(this)) {
            cancelCasting();
            return;
        }
        this.activeProjectionId = activeId();
        setCanPickUpLoot(false);
        // Order matters. The legacy device is replaced before the loadout is written to the
        // main-hand item, and the rune is reconciled after both.
        migrateLegacyDevice();
        initializeLoadout();
        reconcileRuneEquipment();

        // The initial rune is chosen only when the hands are still in their spawned state. An
        // empty selection waits RETRY_TICKS before trying again.
        if (this.initialRunePending && this.inscribedRune.isEmpty()
                && this.retryTicks == 0
                && getMainHandItem().is(ProjectorContent.PORTABLE.get())
                && getOffhandItem().isEmpty()) {
            ItemStack selected = ProjectionSpawnPool.selectRune(this);
            if (selected.isEmpty()) retryTicks = RETRY_TICKS;
            else installRune(selected);
        }
        // Missing equipment ends any projection. Losing the portable device also cancels the
        // initial rune pick for good.
        if (!hasRequiredEquipment()) {
            if (!getMainHandItem().is(ProjectorContent.PORTABLE.get())) {
                this.initialRunePending = false;
            }
            revokeProjection();
            return;
        }
        // ensureToken gives the held device a token if it lacks one, so every comparison below
        // works on a non-null value.
        UUID device = PortableProjectorData.ensureToken(getMainHandItem());
        if (this.activeDevice != null && !this.activeDevice.equals(device)) {
            revokeProjection();
        }
        if (this.castingDevice != null && !this.castingDevice.equals(device)) {
            cancelCasting();
        }
        // Restores a self appearance saved in NBT but not active after a reload, using the saved
        // scale. A false result or a thrown error revokes the projection instead.
        if (this.activeSelf && this.activeDevice != null
                && !SelfProjectionManager.active(this)) {
            try {
                if (!SelfProjectionManager.start(this, this.activeDevice,
                        RuneData.preview(this.inscribedRune),
                        this.activeSelfScale, true, 0)) {
                    revokeProjection();
                }
            } catch (RuntimeException | LinkageError incompatibleAppearance) {
                revokeProjection();
            }
        }

        LivingEntity target = getTarget();
        // Casting needs no active projection, a rune off cooldown and no retry wait. It also needs
        // a valid enemy within 24 blocks (576 = 24²) in line of sight. Any failed condition
        // cancels the cast in the else branch.
        if (!SelfProjectionManager.active(this) && this.activeProjectionId == null
                && !this.inscribedRune.isEmpty() && retryTicks <= 0
                && RuneData.remainingCooldown(this.inscribedRune,
                server.getGameTime()) <= 0
                && validEnemy(target) && distanceToSqr(target) <= 576
                && getSensing().hasLineOfSight(target)) {
            // A new or switched target, or one that has moved more than 8 blocks from the recorded
            // spot, restarts the cast from zero. For example, a target 9 blocks away (81 > 64)
            // resets castingTicks.
            if (this.castingTarget == null || !this.castingTarget.equals(target.getUUID())
                    || this.castingPosition == null
                    || target.distanceToSqr(this.castingPosition) > COMMAND_RANGE_SQUARED) {
                cancelCasting();
                this.castingTarget = target.getUUID();
                this.castingPosition = target.position();
                this.castingDevice = device;
                // Options and the self flag are read once at cast start, so later changes to the
                // device do not affect this cast.
                this.castingOptions = PortableProjectorData.options(
                        getMainHandItem(), registryAccess());
                this.castingSelf = PortableProjectorData.self(
                        getMainHandItem(), registryAccess());
                this.entityData.set(CASTING, true);
                PortableProjectionPayloads.startBeam(this, CAST_TICKS,
                        RuneData.preview(this.inscribedRune), this.castingOptions);
                server.playSound(null, blockPosition(),
                        SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE,
                        0.8f, 1.15f);
            }
            this.castingTicks++;
            // Every fifth tick the soul ring shrinks toward the target. At tick 5 the radius is
            // 2.5 × 0.9 + 0.35 = 2.6; at tick 45 it is 2.5 × 0.1 + 0.35 = 0.6.
            if (this.castingTicks % 5 == 0) {
                double ringRadius = 2.5 * (1 - this.castingTicks / (double)
                        CAST_TICKS) + 0.35;
                server.sendParticles(ParticleTypes.SOUL,
                        this.castingPosition.x, this.castingPosition.y + 0.6,
                        this.castingPosition.z, 6, ringRadius, 0.35, ringRadius,
                        0.015);
                server.sendParticles(ParticleTypes.END_ROD,
                        getX(), getEyeY(), getZ(), 2, 0.35, 0.15, 0.35, 0.01);
            }
            // The captured values are copied to locals first because cancelCasting clears the
            // fields. A failed spawn or self start then waits RETRY_TICKS.
            if (this.castingTicks >= CAST_TICKS) {
                Vec3 center = this.castingPosition;
                ProjectionOptions options = this.castingOptions;
                boolean self = this.castingSelf;
                UUID castingToken = this.castingDevice;
                cancelCasting();
                boolean success = self
                        ? startSelfProjection(server, castingToken, options)
                        : spawnProjection(server, center, castingToken, options);
                if (!success) this.retryTicks = RETRY_TICKS;
            }
        } else {
            cancelCasting();
        }
    }

    /**
     * Spawns the stored mob at the cast centre and returns true only if it joined the world and is
     * recorded as this owner's active projection.
     */
    private boolean spawnProjection(ServerLevel server, Vec3 center,
                                    @Nullable UUID device, ProjectionOptions options) {
        // Checks again at completion, so a device swapped mid-cast or an existing projection
        // aborts.
        if (!canFinishCasting(device) || activeId() != null) return false;
        Mob mob = ProjectionSpawnPool.restore(server, this.inscribedRune,
                center, this.random, options.scalePercent());
        if (mob == null) return false;
        UUID id = mob.getUUID();
        ProjectorLedger ledger = ProjectorLedger.get(server);
        boolean added = false;
        try {
            // Ownership and the health cap are applied before the mob is added. The active fields
            // are also set first, so they are in place when it joins the world.
            ProjectionEvents.markOwned(mob, this, options);
            ProjectionistHealthCap.mark(mob);
            this.activeProjectionId = id;
            this.activeDevice = device;
            this.activeSelf = false;
            // Success needs addFreshEntity to accept the mob, the mob not removed, and the ledger
            // to list it as active for this owner. This method never writes that ledger entry.
            added = server.addFreshEntity(mob) && !mob.isRemoved()
                    && ledger.isActive(getUUID(), id);
            // Setting added to false before returning sends this path through the cleanup in
            // finally.
            if (!added || !canFinishCasting(device)) {
                added = false;
                return false;
            }
            finishProjection(server);
            ProjectionPayloads.send(mob);
            server.playSound(null, mob.blockPosition(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.7f, 1.5f);
            return true;
        } catch (RuntimeException | LinkageError incompatibleSpawn) {
            added = false;
            return false;
        } finally {
            // Any failure despawns the mob and completes its ledger entry, including early returns
            // and thrown errors. The inner finally still clears the ledger and fields if despawn
            // throws.
            if (!added) {
                try {
                    ProjectionEvents.despawn(mob);
                } finally {
                    ledger.complete(getUUID(), id);
                    this.activeProjectionId = ledger.active(getUUID());
                    this.activeDevice = null;
                }
            }
        }
    }

    /**
     * True only when this illager is not a projection, has valid equipment, and still holds the
     * same device token captured at cast start.
     */
    private boolean canFinishCasting(@Nullable UUID device) {
        return !ProjectionEvents.isProjection(this)
                && device != null && hasRequiredEquipment()
                && device.equals(PortableProjectorData.ensureToken(getMainHandItem()));
    }

    /**
     * The start result is not used. Success is judged by whether the self projection is active
     * afterwards, and an error during start clears any partial state.
     */
    private boolean startSelfProjection(ServerLevel server, @Nullable UUID device,
                                        ProjectionOptions options) {
        if (!canFinishCasting(device) || activeId() != null) return false;
        CompoundTag preview = RuneData.preview(this.inscribedRune);
        if (preview.isEmpty()) return false;
        try {
            SelfProjectionManager.start(this, device, preview,
                    options.scalePercent(), true, 0);
        } catch (RuntimeException | LinkageError incompatibleAppearance) {
            if (SelfProjectionManager.active(this)) SelfProjectionManager.clear(this);
            return false;
        }
        if (!SelfProjectionManager.active(this)) return false;
        this.activeDevice = device;
        this.activeSelf = true;
        // The scale is kept so customServerAiStep can restart the appearance after a reload.
        this.activeSelfScale = options.scalePercent();
        finishProjection(server);
        server.playSound(null, blockPosition(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.7f, 1.5f);
        return true;
    }

    /**
     * Shared completion: starts the rune cooldown, refreshes the offhand copy from the rune, and
     * costs the device one durability. If that breaks the device, the new projection is revoked at
     * once.
     */
    private void finishProjection(ServerLevel server) {
        RuneData.startCooldown(this.inscribedRune, server.getGameTime());
        syncRuneAppearance();
        getMainHandItem().hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        if (!hasRequiredEquipment()) revokeProjection();
    }

    /**
     * Runs once per illager. With roll 0 of nextInt(4) the device gets a SELF upgrade; with roll 1
     * it gets a SCALE upgrade set to 1–15; rolls 2 and 3 add nothing. The device is written with
     * an empty rune slot.
     */
    private void initializeLoadout() {
        if (this.loadoutInitialized) return;
        this.loadoutInitialized = true;
        if (!getMainHandItem().is(ProjectorContent.PORTABLE.get())) {
            this.initialRunePending = false;
            return;
        }
        int roll = this.random.nextInt(4);
        ItemStack upgrade = ItemStack.EMPTY;
        if (roll == 0) {
            upgrade = new ItemStack(ProjectorContent.SELF.get());
        } else if (roll == 1) {
            upgrade = new ItemStack(ProjectorContent.SCALE.get());
            ProjectorContent.SCALE.get().setting(
                    upgrade, this.random.nextInt(15) + 1);
        }
        PortableProjectorData.write(getMainHandItem(), ItemStack.EMPTY,
                upgrade.isEmpty() ? List.of() : List.of(upgrade), registryAccess());
        PortableProjectorData.ensureToken(getMainHandItem());
    }

    /**
     * A real rune is a single filled item carrying non-empty stored entity data.
     */
    private static boolean canonicalRune(ItemStack stack) {
        return stack.getCount() == 1 && RuneData.isFilled(stack)
                && !RuneData.entityData(stack).isEmpty();
    }

    /**
     * The offhand must hold exactly one item matching the stored appearance, and a rune must be
     * inscribed.
     */
    private boolean matchingRuneAppearance() {
        return !this.inscribedRune.isEmpty()
                && getOffhandItem().getCount() == 1
                && ItemStack.isSameItemSameComponents(
                getOffhandItem(), this.runeAppearance);
    }

    private void reconcileRuneEquipment() {
        if (matchingRuneAppearance()) return;
        ItemStack held = getOffhandItem();
        // A valid rune placed in the offhand ends the current projection and
        // becomes the inscribed rune.
        if (canonicalRune(held)) {
            revokeProjection();
            installRune(held.copy());
            return;
        }
        // Any other item in the offhand stops the spawn pool from replacing it with an initial
        // rune.
        if (!matchingRuneAppearance() && !held.isEmpty()) {
            this.initialRunePending = false;
        }
    }

    /**
     * The device must be a single portable projector with durability left (damage below max, or
     * not damageable). The offhand must hold either the rune's appearance or a real rune that
     * reconcile will install.
     */
    private boolean hasRequiredEquipment() {
        ItemStack device = getMainHandItem();
        return device.is(ProjectorContent.PORTABLE.get())
                && device.getCount() == 1
                && (!device.isDamageableItem()
                || device.getDamageValue() < device.getMaxDamage())
                && (matchingRuneAppearance() || canonicalRune(getOffhandItem()));
    }

    /**
     * Replaces an old projector item with a portable one, but only if the main hand still holds
     * the exact stack recorded at load. Any swap in between cancels the migration, and the field
     * is cleared either way.
     */
    private void migrateLegacyDevice() {
        if (this.legacyDevice.isEmpty()) return;
        ItemStack previous = this.legacyDevice;
        this.legacyDevice = ItemStack.EMPTY;
        if (getMainHandItem() != previous
                || !previous.is(ProjectorContent.ITEM.get())) {
            return;
        }
        ItemStack portable = new ItemStack(ProjectorContent.PORTABLE.get());
        setItemSlot(EquipmentSlot.MAINHAND, portable);
        UUID device = PortableProjectorData.ensureToken(portable);
        if (this.activeProjectionId != null) this.activeDevice = device;
    }

    /**
     * Called outside the AI step to drop a projection as soon as equipment stops matching. It only
     * acts on the server and only when something is active or casting.
     */
    void enforceEquipmentAuthority() {
        if (!level().isClientSide) migrateLegacyDevice();
        if (level().isClientSide || ProjectionEvents.isProjection(this)
                || (this.activeProjectionId == null && !this.activeSelf
                && !isCastingProjection()
                && !SelfProjectionManager.active(this))) {
            return;
        }
        // Uses token rather than ensureToken, so a stack without a token is not given one here.
        UUID heldDevice = PortableProjectorData.token(getMainHandItem());
        // Stricter than hasRequiredEquipment: a raw rune in the offhand is not enough, the offhand
        // must show the installed appearance.
        if (!hasRequiredEquipment() || !matchingRuneAppearance()
                || (this.activeDevice != null
                && !this.activeDevice.equals(heldDevice))
                || (this.castingDevice != null
                && !this.castingDevice.equals(heldDevice))) {
            revokeProjection();
        }
    }

    /**
     * Takes ownership of the stack and forces its count to 1. The offhand is then replaced with
     * the visual copy and set to never drop.
     */
    private void installRune(ItemStack stack) {
        this.inscribedRune = stack;
        if (!this.inscribedRune.isEmpty()) this.inscribedRune.setCount(1);
        this.initialRunePending = false;
        syncRuneAppearance();
        setDropChance(EquipmentSlot.OFFHAND, 0);
    }

    /**
     * A copy goes into the slot so changes to the equipped stack cannot alter the stored
     * appearance used for comparison.
     */
    private void syncRuneAppearance() {
        this.runeAppearance = RuneData.visualItem(this.inscribedRune);
        setItemSlot(EquipmentSlot.OFFHAND, this.runeAppearance.copy());
    }

    /**
     * Called every tick when casting is not possible. The synced flag and stop-beam payload are
     * only sent when a cast was actually running, which avoids repeated packets.
     */
    private void cancelCasting() {
        boolean wasCasting = isCastingProjection();
        this.castingTicks = 0;
        this.castingTarget = null;
        this.castingPosition = null;
        this.castingDevice = null;
        this.castingOptions = ProjectionOptions.DEFAULT;
        this.castingSelf = false;
        if (wasCasting) {
            this.entityData.set(CASTING, false);
            PortableProjectionPayloads.stopBeam(this);
        }
    }

    /**
     * Besides being alive and in the same level, the target must pass the alliance checks in
     * canAttack.
     */
    private boolean validEnemy(@Nullable LivingEntity target) {
        return target != null && target.isAlive()
                && target.level() == level() && canAttack(target);
    }

    /**
     * Refuses self and allies in either direction before the vanilla checks.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        return target != this && !isAlliedTo(target)
                && !target.isAlliedTo(this) && super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        return target instanceof LivingEntity living
                && validEnemy(living) && super.doHurtTarget(target);
    }

    /**
     * Hostile means a mob implementing Enemy or in the MONSTER category. Hostile projections are
     * commanded; others are ridden.
     */
    private static boolean hostile(Mob mob) {
        return mob instanceof Enemy
                || mob.getType().getCategory() == MobCategory.MONSTER;
    }

    /**
     * 20-tick swing cooldown, counted down in customServerAiStep. It needs melee range and line of
     * sight.
     */
    private void melee(LivingEntity target) {
        if (this.attackTicks != 0 || !validEnemy(target)
                || !isWithinMeleeAttackRange(target)
                || !getSensing().hasLineOfSight(target)) {
            return;
        }
        this.attackTicks = 20;
        swing(InteractionHand.MAIN_HAND);
        doHurtTarget(target);
    }

    /**
     * Steers a projection toward the target for both goal-based and brain-based mobs. Brain
     * memories are only set if registered, with walk and look expiring after 30 ticks and attack
     * after 40; navigation is also issued. With attack false, the mob is only moved and the target
     * is not set.
     */
    private void guide(Mob mob, LivingEntity target, boolean attack) {
        if (!validEnemy(target)
                || !ProjectionSpawnPool.loadedPath(mob, target.position())) {
            return;
        }
        var brain = mob.getBrain();
        if (attack && mob.canAttack(target)) {
            mob.setTarget(target);
            ProjectionGuidanceGoal.order(mob, target);
            if (brain.checkMemory(MemoryModuleType.ATTACK_TARGET,
                    MemoryStatus.REGISTERED)) {
                brain.setMemoryWithExpiry(MemoryModuleType.ATTACK_TARGET,
                        target, 40);
            }
        }
        if (brain.checkMemory(MemoryModuleType.WALK_TARGET,
                MemoryStatus.REGISTERED)) {
            brain.setMemoryWithExpiry(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(target.position(), 1.1f, 1), 30);
        }
        if (brain.checkMemory(MemoryModuleType.LOOK_TARGET,
                MemoryStatus.REGISTERED)) {
            brain.setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET,
                    new EntityTracker(target, true), 30);
        }
        moveLoaded(mob, target.position(), 1.1);
    }

    /**
     * When the actor rides a mob, the mount's navigation is driven. An unloaded path or a
     * navigation error stops movement and returns false.
     */
    private static boolean moveLoaded(Mob actor, Vec3 destination, double speed) {
        Mob mover = actor.getControlledVehicle() instanceof Mob mount
                ? mount : actor;
        if (!ProjectionSpawnPool.loadedPath(mover, destination)) {
            mover.getNavigation().stop();
            return false;
        }
        try {
            return mover.getNavigation().moveTo(destination.x,
                    destination.y, destination.z, speed);
        } catch (RuntimeException | LinkageError incompatibleNavigation) {
            mover.getNavigation().stop();
            return false;
        }
    }

    /**
     * Holds an 8–15 block band, acting every 10 ticks. Closer than 8 (64) it retreats to 11 blocks
     * along the horizontal line from the target; farther than 15 (225) it approaches; in between
     * it stands still.
     */
    private void keepDistance(LivingEntity target) {
        double distance = distanceToSqr(target);
        if (this.tickCount % 10 != 0) return;
        if (distance < 64.0) {
            Vec3 away = position().subtract(target.position())
                    .multiply(1, 0, 1);
            // Guards normalize when standing almost on the target by picking an arbitrary
            // horizontal direction.
            if (away.lengthSqr() < 0.01) away = new Vec3(1, 0, 0);
            Vec3 destination = target.position().add(away.normalize().scale(11));
            moveLoaded(this, new Vec3(destination.x, getY(),
                    destination.z), 1.1);
        } else if (distance > 225.0) {
            moveLoaded(this, target.position(), 0.9);
        } else {
            getNavigation().stop();
        }
    }

    /**
     * Single combat goal holding MOVE and LOOK, so strolling and looking goals cannot take over
     * while it runs.
     */
    private final class ProjectionCombatGoal extends Goal {
        private ProjectionCombatGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Also runs without an enemy when a non-hostile projection exists that the illager is not
         * riding, so it walks over and mounts it.
         */
        @Override
        public boolean canUse() {
            if (validEnemy(getTarget())) return true;
            if (ProjectionEvents.isProjection(Projectionist.this)) return false;
            Mob projection = projection();
            return projection != null && !hostile(projection)
                    && getVehicle() != projection;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            setAggressive(validEnemy(getTarget()));
        }

        @Override
        public void stop() {
            setAggressive(false);
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            boolean enemy = validEnemy(target);
            setAggressive(enemy);
            if (enemy) {
                getLookControl().setLookAt(target, 30, 30);
            }
            // Without a usable device or while self-projected, it fights as a plain melee mob,
            // re-pathing every 10 ticks.
            if (ProjectionEvents.isProjection(Projectionist.this)
                    || !hasRequiredEquipment()
                    || SelfProjectionManager.active(Projectionist.this)) {
                if (!enemy) return;
                if (tickCount % 10 == 0) moveLoaded(Projectionist.this,
                        target.position(), 1.1);
                melee(target);
                return;
            }

            Mob projection = projection();
            // With no projection yet it only kites, leaving room for customServerAiStep to cast.
            if (projection == null) {
                if (enemy) keepDistance(target);
                return;
            }
            // A non-hostile projection is a mount. The illager boards it within 3 blocks (9),
            // rides it toward the enemy without ordering it to attack, and swings from its back.
            if (!hostile(projection)) {
                if (getVehicle() != projection) {
                    if (distanceToSqr(projection) <= 9) {
                        startRiding(projection, true);
                    } else if (tickCount % 10 == 0) {
                        moveLoaded(Projectionist.this, projection.position(),
                                1.1);
                    }
                }
                if (getVehicle() == projection && enemy) {
                    if (tickCount % 10 == 0) {
                        guide(projection, target, false);
                    }
                    melee(target);
                }
                return;
            }

            if (!enemy) return;
            // The projection's follow range, clamped to 4–48, decides whether it can still see the
            // enemy; without the attribute it is 16. A range of 60 becomes 48, so the limit is 48²
            // = 2304.
            double range = projection.getAttribute(Attributes.FOLLOW_RANGE) == null
                    ? 16 : Math.clamp(projection.getAttributeValue(
                    Attributes.FOLLOW_RANGE), 4, 48);
            boolean lostEnemy = projection.distanceToSqr(target) > range * range
                    || !projection.getSensing().hasLineOfSight(target);
            // When the projection has lost the enemy and is more than 8 blocks away, the illager
            // first walks back to it.
            if (lostEnemy && distanceToSqr(projection) > 64.0) {
                if (tickCount % 10 == 0) {
                    moveLoaded(Projectionist.this, projection.position(), 1.1);
                }
                return;
            }
            // Every 10 ticks a projection that lost the enemy is led to it, and one that still
            // sees it only gets its target and attack memory refreshed.
            if (tickCount % 10 == 0) {
                if (lostEnemy) {
                    guide(projection, target, true);
                } else if (projection.canAttack(target)) {
                    projection.setTarget(target);
                    var brain = projection.getBrain();
                    if (brain.checkMemory(MemoryModuleType.ATTACK_TARGET,
                            MemoryStatus.REGISTERED)) {
                        brain.setMemoryWithExpiry(MemoryModuleType.ATTACK_TARGET,
                                target, 40);
                    }
                }
            }
            keepDistance(target);
        }
    }

    /**
     * Casting takes priority over the attacking and celebrating poses.
     */
    @Override
    public IllagerArmPose getArmPose() {
        if (isCastingProjection()) return IllagerArmPose.SPELLCASTING;
        if (isAggressive()) return IllagerArmPose.ATTACKING;
        return isCelebrating() ? IllagerArmPose.CELEBRATING : IllagerArmPose.NEUTRAL;
    }

    /**
     * Overridden to do nothing, so raid waves apply no buffs to this illager.
     */
    @Override
    public void applyRaidBuffs(ServerLevel level, int wave, boolean bonus) {
    }

    @Override
    public boolean canBeLeader() {
        return false;
    }

    /**
     * Saved under a Projectionist compound. Cast progress is not saved, so a cast in progress
     * starts over after loading.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        if (!this.inscribedRune.isEmpty()) {
            data.put("Rune", this.inscribedRune.save(registryAccess()));
        }
        if (this.activeProjectionId != null) {
            data.putUUID("Active", this.activeProjectionId);
        }
        if (this.activeDevice != null) {
            data.putUUID("ActiveDevice", this.activeDevice);
        }
        data.putBoolean("SelfAppearance", this.activeSelf);
        data.putInt("SelfScale", this.activeSelfScale);
        data.putBoolean("LoadoutInitialized", this.loadoutInitialized);
        data.putBoolean("InitialRunePending", this.initialRunePending);
        data.putInt("Retry", this.retryTicks);
        tag.put("Projectionist", data);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        CompoundTag data = tag.getCompound("Projectionist");
        // Type 10 is the NBT compound tag id. A rune that fails the canonical check on load is
        // discarded.
        ItemStack loaded = data.contains("Rune", 10)
                ? ItemStack.parseOptional(registryAccess(),
                data.getCompound("Rune")) : ItemStack.EMPTY;
        this.inscribedRune = canonicalRune(loaded) ? loaded : ItemStack.EMPTY;
        this.runeAppearance = RuneData.visualItem(this.inscribedRune);
        this.activeProjectionId = data.hasUUID("Active") ? data.getUUID("Active")
                : null;
        this.activeDevice = data.hasUUID("ActiveDevice")
                ? data.getUUID("ActiveDevice") : null;
        // Self appearance is only restored when a device token was saved with it.
        this.activeSelf = data.getBoolean("SelfAppearance")
                && this.activeDevice != null;
        // Scale is clamped to 20–300: a saved 500 loads as 300, and a missing key gives 100.
        this.activeSelfScale = data.contains("SelfScale")
                ? Math.clamp(data.getInt("SelfScale"), 20, 300) : 100;
        this.loadoutInitialized = data.getBoolean("LoadoutInitialized");
        // Only saves without LoadoutInitialized that hold the old projector item mark that exact
        // main-hand stack for migration.
        this.legacyDevice = !data.contains("LoadoutInitialized")
                && getMainHandItem().is(ProjectorContent.ITEM.get())
                ? getMainHandItem() : ItemStack.EMPTY;
        // Older saves count the initial rune as pending only if both the rune and the offhand are
        // empty.
        this.initialRunePending = data.contains("InitialRunePending")
                ? data.getBoolean("InitialRunePending")
                : this.inscribedRune.isEmpty() && getOffhandItem().isEmpty();
        this.retryTicks = Math.clamp(data.getInt("Retry"), 0, RETRY_TICKS);
        cancelCasting();
    }

    /**
     * Projected illagers drop nothing extra. Otherwise a real offhand rune is preferred over the
     * inscribed one, and the inscribed rune counts only while its appearance is still held. One
     * copy drops with a 40% chance.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source,
                                       boolean recentlyHit) {
        if (ProjectionEvents.isProjection(this)) return;
        setDropChance(EquipmentSlot.MAINHAND, 0);
        setDropChance(EquipmentSlot.OFFHAND, 0);
        super.dropCustomDeathLoot(level, source, recentlyHit);
        ItemStack deathRune = canonicalRune(getOffhandItem())
                ? getOffhandItem()
                : matchingRuneAppearance() ? this.inscribedRune : ItemStack.EMPTY;
        if (!deathRune.isEmpty() && this.random.nextFloat() < 0.40f) {
            ItemStack dropped = deathRune.copy();
            dropped.setCount(1);
            spawnAtLocation(dropped);
        }
    }

    /**
     * Completes the ledger entry before despawning, so the id is already released when the
     * projection leaves. The cached fields, self appearance and any cast are then cleared.
     */
    private void revokeProjection() {
        if (!(level() instanceof ServerLevel server)) return;
        ProjectorLedger ledger = ProjectorLedger.get(server);
        UUID active = ledger.active(getUUID());
        if (active != null) {
            ledger.complete(getUUID(), active);
            Entity entity = server.getEntity(active);
            if (entity != null) {
                ProjectionEvents.despawn(entity);
            }
        }
        this.activeProjectionId = null;
        this.activeDevice = null;
        this.activeSelf = false;
        if (SelfProjectionManager.active(this)) SelfProjectionManager.clear(this);
        cancelCasting();
    }

    /**
     * Revokes only if the death went through and set the dead flag.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (this.dead) revokeProjection();
    }

    /**
     * Only removals that destroy the entity revoke the projection; other removal reasons leave the
     * ledger entry untouched.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (reason.shouldDestroy()) revokeProjection();
        super.remove(reason);
    }

    @Override
    public SoundEvent getCelebrateSound() {
        return SoundEvents.EVOKER_CELEBRATE;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.EVOKER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.EVOKER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.EVOKER_DEATH;
    }
}

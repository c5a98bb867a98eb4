// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** A mob: goal selectors that hold their goals (they do not run), controls, navigation, a target, leash, loot flags. */
public abstract class Mob extends LivingEntity implements Leashable {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    protected int xpReward;
    @Nullable
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean spawnCancelled;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    @Nullable
    private Leashable.LeashData leashData;
    private final float[] dropChances = new float[EquipmentSlot.values().length];

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        java.util.Arrays.fill(dropChances, 0.085F);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    /** Sets the target that LivingChangeTargetEvent's listeners leave (none if they cancel it). */
    public void setTarget(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    /** Turns the mob's head and body toward the entity at once. */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        // Both turn limits are ignored and the head and body snap to face the entity at once,
        // whereas Minecraft's lookAt turns by at most maxYRotIncrease and maxXRotIncrease degrees
        // per call.
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getMaxHeadYRot() {
        return 75;
    }

    public void restrictTo(BlockPos pos, int distance) {
        restrictCenter = pos;
        restrictRadius = distance;
    }

    public void clearRestriction() {
        restrictRadius = -1.0F;
    }

    /** Whether a FinalizeSpawnEvent listener cancelled this mob's spawn. */
    public boolean isSpawnCancelled() {
        // Nothing in this stub sets the flag, so it stays false; in NeoForge, a cancelled
        // FinalizeSpawnEvent sets it.
        return spawnCancelled;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !noAi;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean wantsToPickUp(ItemStack stack) {
        return canPickUpLoot();
    }

    /**
     * The empty body here picks nothing up; Minecraft's Mob tries to equip the item and takes it
     * from the item entity.
     */
    protected void pickUpItem(ItemEntity entity) {
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances[slot.ordinal()] = chance;
    }

    protected float getEquipmentDropChance(EquipmentSlot slot) {
        return dropChances[slot.ordinal()];
    }

    public boolean canBeLeashed() {
        return !(this instanceof Enemy);
    }

    @Nullable
    @Override
    public Leashable.LeashData getLeashData() {
        return leashData;
    }

    @Override
    public void setLeashData(@Nullable Leashable.LeashData data) {
        this.leashData = data;
    }

    @Override
    public void tick() {
        super.tick();
        // Only customServerAiStep runs here; Minecraft's server AI step also ticks sensing, both
        // goal selectors, navigation and the move, look and jump controls.
        if (!level().isClientSide() && !noAi) {
            customServerAiStep();
        }
    }

    protected void customServerAiStep() {
    }

    public boolean doHurtTarget(Entity target) {
        // Only the ATTACK_DAMAGE value is dealt (0 when the attribute is missing), with no
        // enchantment bonus, knockback or post-attack effects as in Minecraft.
        float damage = getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0.0F : (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        // Width 0.6 against a 0.6-wide target gives 1.44 + 0.6 = 2.04, about 1.43 blocks;
        // Minecraft 1.21.1 instead tests the attack box against the target's hitbox.
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + entity.getBbWidth();
        return distanceToSqr(entity) <= reach;
    }

    /** Interacting with a mob: leashing is the game's machinery, so only the mob's own answer counts. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected int getBaseExperienceReward() {
        // Minecraft adds a random bonus for carried equipment when xpReward is above zero.
        return xpReward;
    }

    /**
     * Minecraft shows spawn particles here; this stub shows none.
     */
    public void spawnAnim() {
    }

    public boolean checkSpawnObstruction(LevelReader level) {
        // A fixed true here; Minecraft rejects liquid and blocked boxes.
        return true;
    }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData groupData) {
        // Minecraft also randomizes left-handedness and follow range here.
        return groupData;
    }

    /** Replaces this mob with a new one of the given kind at the same place, as zombie villagers cure. */
    @Nullable
    public <T extends Mob> T convertTo(EntityType<T> type, boolean transferInventory) {
        if (isRemoved()) {
            return null;
        }
        T converted = type.create(level());
        if (converted == null) {
            return null;
        }
        converted.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.setBaby(isBaby());
        converted.setNoAi(isNoAi());
        if (hasCustomName()) {
            converted.setCustomName(getCustomName());
            converted.setCustomNameVisible(isCustomNameVisible());
        }
        if (persistenceRequired) {
            converted.setPersistenceRequired();
        }
        converted.setInvulnerable(isInvulnerable());
        if (transferInventory) {
            converted.setCanPickUpLoot(canPickUpLoot());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    converted.setItemSlot(slot, stack.copy());
                    setItemSlot(slot, ItemStack.EMPTY);
                    converted.setDropChance(slot, getEquipmentDropChance(slot));
                }
            }
        }
        level().addFreshEntity(converted);
        if (isPassenger()) {
            Entity vehicle = getVehicle();
            stopRiding();
            converted.startRiding(vehicle, true);
        }
        discard();
        return converted;
    }

    public void setBaby(boolean baby) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft's Mob also writes equipment, drop chances and left-handedness.
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
        writeLeashData(tag, leashData);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key turns pickup off here; Minecraft keeps the current value.
        setCanPickUpLoot(tag.getBoolean("CanPickUpLoot"));
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        leashData = readLeashData(tag);
    }
}

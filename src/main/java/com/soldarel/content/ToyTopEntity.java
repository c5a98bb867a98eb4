/*
 * Simulates a spinning toy top whose synced kinetic value sets its spin speed, decays on the
 * server each tick and drives all of its effects. A whip hit adds kinetic and a short push along
 * the player's horizontal look. A copper-belt hit instead freezes horizontal motion and builds a
 * charge, which tick releases as a dash 20 ticks after the last belt hit; the dash hurts each
 * living entity once. While kinetic is positive and no charge is pending, the server bounces
 * touching tops, swings up to two mounted tools at living entities and mines blocks at the tools'
 * rotating side points. Using the top picks it up and attacking it breaks it into drops; synced
 * data and save tags carry its state.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Extends Entity, not a living entity, so all motion, damage and persistence are handled here by
 * hand.
 */
public class ToyTopEntity extends Entity {
    /**
     * Spin energy, synced so that clients can advance the spin angle in tick without running the
     * server-side effects.
     */
    private static final EntityDataAccessor<Float> DATA_KINETIC = SynchedEntityData.defineId(ToyTopEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Kept at exactly 1 or -1 by setSpinDirection, and multiplied into the per-tick spin angle
     * step.
     */
    private static final EntityDataAccessor<Integer> DATA_SPIN_DIRECTION = SynchedEntityData.defineId(ToyTopEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_COPPER_MAXED = SynchedEntityData.defineId(ToyTopEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RED_SKIN = SynchedEntityData.defineId(ToyTopEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Slot 0 is the left tool, used at side -1 of sidePoint, and slot 1 the right tool at side 1.
     */
    private static final EntityDataAccessor<ItemStack> DATA_LEFT_TOOL = SynchedEntityData.defineId(ToyTopEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> DATA_RIGHT_TOOL = SynchedEntityData.defineId(ToyTopEntity.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Countdown set to 8 by wobble on the server and by entity event 4 on clients, exposed through
     * getWobbleTicks; it is not saved.
     */
    private int wobbleTicks;
    /**
     * Set to 8 on both tops after a collision so the same pair does not bounce again on the next
     * tick.
     */
    private int topHitCooldown;
    /**
     * Counted down only inside mineBlocksWithMountedTools, so it pauses whenever that method
     * returns early, for example below 0.35 kinetic.
     */
    private int toolMineCooldown;
    private int leftWeaponCooldown;
    private int rightWeaponCooldown;
    /**
     * While positive and no charge is pending, each tick adds acceleration along
     * whipTravelDirection; a copper-belt hit zeroes it.
     */
    private int whipTravelTicks;
    private Vec3 whipTravelDirection = Vec3.ZERO;
    /**
     * Ticks until a pending belt charge is released; each belt hit resets it to 20, and while it
     * is positive kinetic does not decay.
     */
    private int copperChargeTicks;
    /**
     * Charge that builds up across belt hits, clamped to the configured maximum and zeroed on
     * release or clear.
     */
    private float copperChargePower;
    private Vec3 copperChargeDirection = Vec3.ZERO;
    /**
     * Length of the current dash, during which touched entities are hurt and mounted tools mine
     * every tick with a longer reach.
     */
    private int copperReleaseTicks;
    /**
     * Captured at release; only a dash that started from full charge can award the kill
     * advancement.
     */
    private boolean copperReleaseFromMax;
    /**
     * UUID of the last belt user, used to find the player to credit when a dash kills an enemy.
     */
    private UUID copperOwner;
    /**
     * Entity ids already hit by the current dash; cleared at each release so every dash can hit
     * each entity once.
     */
    private final Set<Integer> copperReleaseHitEntities = new HashSet<>();
    /**
     * Degrees, wrapped by Mth.wrapDegrees; spinAngleO holds the previous tick's value for render
     * interpolation.
     */
    private float spinAngle;
    private float spinAngleO;

    public ToyTopEntity(EntityType<? extends ToyTopEntity> type, Level level) {
        super(type, level);
        // Marks the top as an entity that obstructs block placement in the space it occupies.
        this.blocksBuilding = true;
    }

    public ToyTopEntity(Level level, double x, double y, double z) {
        this(Soldarel.TOY_TOP_ENTITY.get(), level);
        this.setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults give a still top spinning in direction 1 with no charge, no red skin and empty
        // tool slots.
        builder.define(DATA_KINETIC, 0.0F);
        builder.define(DATA_SPIN_DIRECTION, 1);
        builder.define(DATA_COPPER_MAXED, false);
        builder.define(DATA_RED_SKIN, false);
        builder.define(DATA_LEFT_TOOL, ItemStack.EMPTY);
        builder.define(DATA_RIGHT_TOOL, ItemStack.EMPTY);
    }

    @Override
    public void tick() {
        super.tick();
        // Saved before any change this tick so getSpinAngle can interpolate from last tick's angle
        // to this one.
        this.spinAngleO = this.spinAngle;

        if (this.wobbleTicks > 0) {
            this.wobbleTicks--;
        }
        if (this.topHitCooldown > 0) {
            this.topHitCooldown--;
        }
        if (this.leftWeaponCooldown > 0) {
            this.leftWeaponCooldown--;
        }
        if (this.rightWeaponCooldown > 0) {
            this.rightWeaponCooldown--;
        }

        // A pending charge takes priority over whip travel: horizontal velocity is zeroed every
        // tick while vertical is kept, so the top still falls. Only the server triggers the
        // release when the countdown reaches zero.
        if (this.copperChargeTicks > 0) {
            this.copperChargeTicks--;
            Vec3 movement = this.getDeltaMovement();
            this.setDeltaMovement(0.0D, movement.y, 0.0D);
            if (!this.level().isClientSide() && this.copperChargeTicks <= 0) {
                this.releaseCopperBeltEnergy();
            }
        } else if (this.whipTravelTicks > 0) {
            this.whipTravelTicks--;
            if (this.whipTravelDirection.lengthSqr() > 0.001D) {
                // Acceleration grows with spin; at kinetic 2.0 it is 0.035 + 0.024 = 0.059 per
                // tick along the whip direction.
                this.setDeltaMovement(this.getDeltaMovement().add(this.whipTravelDirection.scale(0.035D + this.getKinetic() * 0.012D)));
            }
        }
        // The dash countdown runs on its own, outside the charge and whip branches.
        if (this.copperReleaseTicks > 0) {
            this.copperReleaseTicks--;
        }

        if (!this.isNoGravity()) {
            // Gravity is applied before moving, so a resting top is pushed into the ground and
            // onGround stays true.
            this.setDeltaMovement(this.getDeltaMovement().add(0.0D, -0.04D, 0.0D));
        }
        this.move(MoverType.SELF, this.getDeltaMovement());
        // Dash hits are checked after the move, so they use the bounding box at the new position.
        if (!this.level().isClientSide() && this.copperReleaseTicks > 0) {
            this.hurtEntitiesDuringCopperRelease();
        }
        if (this.onGround()) {
            // On the ground, horizontal speed keeps 86 percent and vertical speed flips and keeps
            // 35 percent, giving a small bounce; in the air every axis loses 2 percent.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.86D, -0.35D, 0.86D));
        } else {
            this.setDeltaMovement(this.getDeltaMovement().scale(0.98D));
        }

        float kinetic = this.getKinetic();
        if (kinetic > 0.0F) {
            // At kinetic 1.5 the angle moves 1.5 * 22 = 33 degrees per tick, in the sign of the
            // spin direction.
            this.spinAngle = Mth.wrapDegrees(this.spinAngle + kinetic * 22.0F * this.getSpinDirection());
            // While a charge is held, kinetic stays frozen and there is no bouncing, weapon
            // hitting or mining.
            if (!this.level().isClientSide() && this.copperChargeTicks <= 0) {
                // Decay of 0.006 per tick means a top at the 3.5 cap stops after about 584 ticks
                // if nothing adds energy.
                this.setKinetic(Math.max(0.0F, kinetic - 0.006F));
                this.bounceOtherTops();
                this.hurtEntitiesWithMountedWeapons();
                this.mineBlocksWithMountedTools();
            }
        }

        // Plays a click every 14 ticks while spinning fast; kinetic is capped at 1.8 here, so
        // pitch ranges from 1.7 to 1.97.
        if (!this.level().isClientSide() && this.tickCount % 14 == 0 && this.isSpinningFast()) {
            this.level().playSound(null, this.blockPosition(), SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.NEUTRAL, 0.12F, 1.7F + Math.min(this.getKinetic(), 1.8F) * 0.15F);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients and removed tops report the hit as handled without acting; the server does the
        // real work.
        if (this.isRemoved() || this.level().isClientSide()) {
            return true;
        }

        // A player attacking with a whip in the main hand spins the top instead of breaking it;
        // strength is at least 0.25 even for an uncharged swing.
        if (source.getEntity() instanceof Player player && player.getMainHandItem().getItem() instanceof LeatherWhipItem whip) {
            whip.onHitTop(player, player.getMainHandItem(), this, Math.max(0.25F, player.getAttackStrengthScale(0.5F)));
            return true;
        }

        // Any other damage breaks the top into its item plus both mounted tools.
        this.wobble();
        this.dropAndDiscard();
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Sneak-use passes, so this interaction neither mounts a tool nor picks the top up.
        if (player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.getItemInHand(hand);
        // Holding a mountable tool with a free slot mounts it instead of picking the top up; only
        // the server changes state, but both sides report success.
        if (isMountableTool(held) && this.hasEmptyToolSlot()) {
            if (!this.level().isClientSide()) {
                this.mountTool(player, held);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }

        if (!this.level().isClientSide()) {
            // Picking up a top spinning above 0.08 hurts the player for 1 + 2 * kinetic, so
            // kinetic 1.0 deals 3 damage.
            if (this.getKinetic() > 0.08F) {
                float damage = 1.0F + this.getKinetic() * 2.0F;
                player.hurt(this.damageSources().source(Soldarel.TOP_CRASH_DAMAGE, this), damage);
            }
            this.giveOrDrop(player);
            this.discard();
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    private boolean mountTool(Player player, ItemStack held) {
        // Fills the left slot first, then the right; -1 means both are taken and nothing is
        // mounted.
        int slot = this.getLeftTool().isEmpty() ? 0 : this.getRightTool().isEmpty() ? 1 : -1;
        if (slot < 0) {
            return false;
        }
        // One item is mounted and the held stack shrinks by one, unless the player has
        // instant-build abilities.
        ItemStack mounted = held.copyWithCount(1);
        this.setMountedTool(slot, mounted);
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        this.level().playSound(null, this.blockPosition(), SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.NEUTRAL, 0.75F, 1.35F);
        this.wobble();
        return true;
    }

    /**
     * Requires the tool data component and excludes any stack that LeatherWhipItem.isWhipLike
     * accepts.
     */
    public static boolean isMountableTool(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.TOOL) && !LeatherWhipItem.isWhipLike(stack);
    }

    private boolean hasEmptyToolSlot() {
        return this.getLeftTool().isEmpty() || this.getRightTool().isEmpty();
    }

    /**
     * Clears any pending copper charge before adding energy, so a whip hit cancels a belt charge
     * in progress.
     */
    public void addKineticFromWhip(Player player, float strength) {
        this.clearCopperCharge();
        Vec3 look = player.getLookAngle();
        Vec3 fromPlayer = this.position().subtract(player.position());
        // Sign of the horizontal cross product picks the spin direction
        double side = look.x * fromPlayer.z - look.z * fromPlayer.x;
        // A zero product, with the top exactly on the player's look line, gives direction 1.
        this.setSpinDirection(side >= 0.0D ? 1 : -1);
        // Each hit adds 0.45 + 0.9 * strength, capped at 3.5; kinetic 1.0 with strength 1.0
        // becomes 2.35.
        this.setKinetic(Mth.clamp(this.getKinetic() + 0.45F + strength * 0.9F, 0.0F, 3.5F));
        this.awardWhippedToolTop(player);

        // Only the horizontal part of the look is used; looking straight up or down gives no shove
        // or travel.
        Vec3 shove = new Vec3(look.x, 0.0D, look.z);
        if (shove.lengthSqr() > 0.001D) {
            this.whipTravelDirection = shove.normalize();
            // Strength 1.0 gives 22 ticks of travel and an initial shove of 0.18 + 0.24 = 0.42.
            this.whipTravelTicks = 12 + Mth.floor(strength * 10.0F);
            this.setDeltaMovement(this.getDeltaMovement().add(this.whipTravelDirection.scale(0.18D + strength * 0.24D)));
            // Marks the velocity change so it is sent to clients.
            this.hasImpulse = true;
        }
        this.wobble();
        LeatherWhipItem.playWhipSound(this.level(), this.getX(), this.getY(), this.getZ(), 0.75F, 1.15F);
    }

    public void addKineticFromCopperBelt(Player player, float strength) {
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        // Looking straight up or down gives no horizontal aim, and the belt hit is ignored
        // entirely.
        if (look.lengthSqr() <= 0.001D) {
            return;
        }

        Vec3 fromPlayer = this.position().subtract(player.position());
        double side = look.x * fromPlayer.z - look.z * fromPlayer.x;
        this.setSpinDirection(side >= 0.0D ? 1 : -1);
        this.copperChargeDirection = look.normalize();
        // Each hit restarts the 20-tick countdown, so hits less than 20 ticks apart keep adding to
        // one charge.
        this.copperChargeTicks = 20;
        this.whipTravelTicks = 0;
        this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
        float maxEnergy = SoldarelConfig.COMMON.copperBeltTopMaxEnergy.get().floatValue();
        // Charge grows by 0.45 + 0.85 * strength per hit, up to the configured maximum; kinetic
        // mirrors it so the top visibly spins faster while held.
        this.copperChargePower = Mth.clamp(this.copperChargePower + 0.45F + strength * 0.85F, 0.0F, maxEnergy);
        this.setKinetic(this.copperChargePower);
        // The 0.001 tolerance absorbs float error, and the chime plays only when the top first
        // reaches full charge.
        boolean reachedMax = this.copperChargePower >= maxEnergy - 0.001F;
        if (reachedMax && !this.isCopperMaxed()) {
            this.level().playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.9F, 1.65F);
        }
        this.setCopperMaxed(reachedMax);
        this.copperOwner = player.getUUID();
        this.awardWhippedToolTop(player);
        // Pitch rises from 1.0 at no charge to 2.15 at full charge; the 0.1 floor keeps the
        // division finite for a tiny or zero maximum.
        float pitch = 1.0F + Mth.clamp(this.copperChargePower / Math.max(0.1F, maxEnergy), 0.0F, 1.0F) * 1.15F;
        LeatherWhipItem.playWhipSound(this.level(), this.getX(), this.getY(), this.getZ(), 0.72F, pitch);
        this.wobble();
    }

    private void releaseCopperBeltEnergy() {
        // A charge of 0.05 or less, or one with no direction, is cancelled without a dash.
        if (this.copperChargePower <= 0.05F || this.copperChargeDirection.lengthSqr() <= 0.001D) {
            this.clearCopperCharge();
            return;
        }

        float releasedPower = this.copperChargePower;
        // Dash speed is 0.35 + 0.16 * power with a 0.08 lift; power 2.0 gives a horizontal speed
        // of 0.67.
        this.setDeltaMovement(this.copperChargeDirection.normalize().scale(0.35D + releasedPower * 0.16D).add(0.0D, 0.08D, 0.0D));
        // Power 2.0 gives 12 + 4 = 16 ticks of dash.
        this.copperReleaseTicks = 12 + Mth.floor(releasedPower * 2.0F);
        this.copperReleaseHitEntities.clear();
        // Read before the maxed flag is cleared on the next lines, otherwise it would always be
        // false.
        this.copperReleaseFromMax = this.isCopperMaxed();
        this.setKinetic(releasedPower);
        this.setCopperMaxed(false);
        this.copperChargePower = 0.0F;
        this.hasImpulse = true;
        this.level().playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.NEUTRAL, 0.9F, 1.45F);
    }

    /**
     * Leaves kinetic and copperReleaseTicks untouched, so a dash already under way continues.
     */
    private void clearCopperCharge() {
        this.copperChargeTicks = 0;
        this.copperChargePower = 0.0F;
        this.copperChargeDirection = Vec3.ZERO;
        this.setCopperMaxed(false);
    }

    private void hurtEntitiesDuringCopperRelease() {
        // The 0.25 inflation widens the contact area, and the id filter makes each entity take at
        // most one hit per dash.
        List<LivingEntity> entities = this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(0.25D), entity ->
                entity.isAlive()
                        && !entity.isSpectator()
                        && !this.copperReleaseHitEntities.contains(entity.getId()));
        for (LivingEntity living : entities) {
            this.copperReleaseHitEntities.add(living.getId());
            // Damage is 1 + 2 * kinetic; kinetic keeps decaying during the dash, so later hits are
            // slightly weaker.
            living.hurt(this.damageSources().source(Soldarel.TOP_CRASH_DAMAGE, this), 1.0F + this.getKinetic() * 2.0F);
            // Called after hurt so that a target killed by this hit is seen as no longer alive.
            this.maybeAwardCopperKill(living);
            // Knocks targets outward horizontally by 0.5 with a 0.12 lift; hurtMarked makes the
            // server send the new velocity.
            Vec3 push = living.position().subtract(this.position());
            if (push.lengthSqr() > 0.001D) {
                push = new Vec3(push.x, 0.0D, push.z).normalize();
                living.push(push.x * 0.5D, 0.12D, push.z * 0.5D);
                living.hurtMarked = true;
            }
        }
    }

    private void hurtEntitiesWithMountedWeapons() {
        // The left tool sits 90 degrees to one side of the spin angle and the right tool 90
        // degrees to the other, so both sweep around as the top turns.
        this.tryHitWithMountedWeapon(0, this.getLeftTool(), -1);
        this.tryHitWithMountedWeapon(1, this.getRightTool(), 1);
    }

    private void tryHitWithMountedWeapon(int slot, ItemStack weapon, int side) {
        // A result of 1.0 or less means the stack's modifiers add no damage above the base, so it
        // is not treated as a weapon.
        if (weapon.isEmpty() || !this.hasWeaponDamage(weapon) || this.getWeaponCooldown(slot) > 0) {
            return;
        }

        // The strike point is 0.58 blocks out and 0.2 up; the box around it is 0.52 wide and 0.36
        // tall.
        Vec3 point = this.sidePoint(side, 0.58D, 0.20D);
        AABB box = new AABB(point, point).inflate(0.26D, 0.18D, 0.26D);
        List<LivingEntity> entities = this.level().getEntitiesOfClass(LivingEntity.class, box, entity -> entity.isAlive() && !entity.isSpectator());
        if (entities.isEmpty()) {
            return;
        }

        // Only the first entity returned is struck on each swing.
        LivingEntity target = entities.get(0);
        float damage = this.mountedWeaponDamage(weapon);
        // Wear, cooldown, knockback and sound follow only when hurt reports the damage was
        // applied, so a failed hit can be retried next tick.
        if (target.hurt(this.damageSources().source(Soldarel.TOP_CRASH_DAMAGE, this), damage)) {
            this.maybeAwardCopperKill(target);
            this.damageMountedWeapon(slot, weapon, target);
            this.setWeaponCooldown(slot, this.mountedWeaponCooldown(weapon));
            Vec3 push = target.position().subtract(this.position());
            if (push.lengthSqr() > 0.001D) {
                push = new Vec3(push.x, 0.0D, push.z).normalize();
                target.push(push.x * 0.25D, 0.04D, push.z * 0.25D);
                target.hurtMarked = true;
            }
            this.level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 0.55F, 1.5F);
        }
    }

    private Vec3 sidePoint(int side, double radius, double yOffset) {
        // With spinAngle 0 and side 1 the angle is 90 degrees, so the point lies radius blocks
        // along +x from the top.
        double angle = Math.toRadians(this.spinAngle + side * 90.0F);
        return new Vec3(this.getX() + Math.sin(angle) * radius, this.getY() + yOffset, this.getZ() + Math.cos(angle) * radius);
    }

    private int getWeaponCooldown(int slot) {
        return slot == 0 ? this.leftWeaponCooldown : this.rightWeaponCooldown;
    }

    private void setWeaponCooldown(int slot, int cooldown) {
        if (slot == 0) {
            this.leftWeaponCooldown = cooldown;
        } else {
            this.rightWeaponCooldown = cooldown;
        }
    }

    private boolean hasWeaponDamage(ItemStack weapon) {
        return this.mountedWeaponDamage(weapon) > 1.0F;
    }

    private float mountedWeaponDamage(ItemStack weapon) {
        ItemAttributeModifiers attributes = weapon.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Applies the stack's main-hand attribute modifiers to a base of 1.0 and never returns
        // below zero.
        return (float) Math.max(0.0D, attributes.compute(1.0D, EquipmentSlot.MAINHAND));
    }

    private int mountedWeaponCooldown(ItemStack weapon) {
        ItemAttributeModifiers attributes = weapon.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Uses a base of 4.0 with a floor of 0.2; the cooldown is ceil(20 / speed) ticks within 3
        // to 40, so a result of 1.6 gives 13 ticks.
        double speed = Math.max(0.2D, attributes.compute(4.0D, EquipmentSlot.MAINHAND));
        return Mth.clamp(Mth.ceil(20.0D / speed), 3, 40);
    }

    private void damageMountedWeapon(int slot, ItemStack weapon, LivingEntity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A fake player stands in as attacker so the item's hit hooks can apply wear.
        FakePlayer fakePlayer = FakePlayerFactory.getMinecraft(serverLevel);
        fakePlayer.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        weapon.hurtEnemy(target, fakePlayer);
        weapon.postHurtEnemy(target, fakePlayer);
        // Writes a fresh copy back so the synced slot shows the wear, or clears the slot if the
        // weapon broke.
        this.setMountedTool(slot, weapon.isEmpty() ? ItemStack.EMPTY : weapon.copy());
    }

    private void bounceOtherTops() {
        // Only a top with kinetic above 0.16 and no recent collision can bounce others.
        if (this.topHitCooldown > 0 || this.getKinetic() <= 0.16F) {
            return;
        }

        // The box is inflated slightly so tops that are nearly touching still collide.
        AABB box = this.getBoundingBox().inflate(0.08D, 0.04D, 0.08D);
        List<ToyTopEntity> others = this.level().getEntitiesOfClass(ToyTopEntity.class, box, other -> other != this && other.isAlive());
        if (others.isEmpty()) {
            return;
        }

        ToyTopEntity other = others.get(0);
        Vec3 away = other.position().subtract(this.position());
        // When the tops sit at the same spot, a random horizontal direction is used so that
        // normalize gets a non-zero vector.
        if (away.lengthSqr() < 0.001D) {
            away = new Vec3(this.random.nextDouble() - 0.5D, 0.0D, this.random.nextDouble() - 0.5D);
        }
        away = new Vec3(away.x, 0.0D, away.z).normalize();

        // At kinetic 2.0 the impulse is 0.12 + 0.16 = 0.28; the other top gets that outward plus
        // 0.04 up, and this top recoils by 0.154.
        double impulse = 0.12D + Math.min(this.getKinetic(), 2.5F) * 0.08D;
        other.setDeltaMovement(other.getDeltaMovement().add(away.scale(impulse)).add(0.0D, 0.04D, 0.0D));
        this.setDeltaMovement(this.getDeltaMovement().add(away.scale(-impulse * 0.55D)));
        // The other top's kinetic is never lowered; at kinetic 2.0 it is raised to at least 1.78,
        // capped at 3.5.
        other.setKinetic(Math.max(other.getKinetic(), Math.min(3.5F, this.getKinetic() * 0.75F + 0.28F)));
        // The struck top spins opposite to this one.
        other.setSpinDirection(-this.getSpinDirection());
        other.topHitCooldown = 8;
        this.topHitCooldown = 8;
        other.hasImpulse = true;
        this.hasImpulse = true;
        other.wobble();
        this.wobble();
        this.level().playSound(null, this.blockPosition(), SoundEvents.WOOD_HIT, SoundSource.NEUTRAL, 0.75F, 1.5F);
    }

    private void mineBlocksWithMountedTools() {
        if (!(this.level() instanceof ServerLevel serverLevel) || this.getKinetic() < 0.35F) {
            return;
        }

        // During a copper release the tools mine every tick
        boolean instantCopperMining = this.copperReleaseTicks > 0;
        // Outside a dash, this cooldown is counted down only here.
        if (!instantCopperMining && this.toolMineCooldown > 0) {
            this.toolMineCooldown--;
            return;
        }
        // The mining delay shortens with speed: kinetic 1.0 gives 7 ticks, and kinetic 3.0 or more
        // reaches the 3-tick floor.
        this.toolMineCooldown = instantCopperMining ? 0 : Math.max(3, 9 - Mth.floor(this.getKinetic() * 2.0F));

        this.tryMineWithTool(serverLevel, 0, this.getLeftTool(), -1);
        this.tryMineWithTool(serverLevel, 1, this.getRightTool(), 1);
    }

    private void tryMineWithTool(ServerLevel level, int slot, ItemStack tool, int side) {
        if (tool.isEmpty()) {
            return;
        }

        // The dash extends the tools' reach from 0.58 to 0.68 blocks.
        Vec3 point = this.sidePoint(side, this.copperReleaseTicks > 0 ? 0.68D : 0.58D, 0.16D);
        BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
        BlockState state = level.getBlockState(pos);
        if (!this.canMountedToolBreak(level, pos, state, tool)) {
            return;
        }

        // Drops are computed with the top as breaker and the mounted tool, then the block is
        // destroyed with its own drops turned off so nothing drops twice.
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        Block.dropResources(state, level, pos, blockEntity, this, tool);
        if (!level.destroyBlock(pos, false, this, 512)) {
            return;
        }

        // Runs the tool's mining hook through a fake player so block breaks wear the tool; an
        // empty stack afterwards means it broke.
        FakePlayer fakePlayer = FakePlayerFactory.getMinecraft(level);
        fakePlayer.setItemInHand(InteractionHand.MAIN_HAND, tool);
        tool.mineBlock(level, state, pos, fakePlayer);
        if (tool.isEmpty()) {
            level.playSound(null, this.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.NEUTRAL, 0.8F, 1.1F);
        }
        this.setMountedTool(slot, tool.isEmpty() ? ItemStack.EMPTY : tool.copy());
        level.playSound(null, pos, state.getSoundType(level, pos, this).getBreakSound(), SoundSource.BLOCKS, 0.55F, 1.3F);
    }

    private boolean canMountedToolBreak(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool) {
        // Air, unbreakable blocks with a negative destroy speed and stacks without the tool
        // component are refused.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F || !tool.has(DataComponents.TOOL)) {
            return false;
        }
        if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) {
            return false;
        }
        // Beyond the drop rule, the tool must be correct for the block or mine it faster than
        // speed 1.0.
        return tool.isCorrectToolForDrops(state) || tool.getDestroySpeed(state) > 1.0F;
    }

    private void awardWhippedToolTop(Player player) {
        // Both the whip and the belt paths call this, so spinning a top that carries tools by
        // either means earns the advancement.
        if (this.hasMountedTools() && player instanceof ServerPlayer serverPlayer) {
            Soldarel.awardAdvancement(serverPlayer, Soldarel.ARTIFICIAL_NOT_INTELLIGENCE_ADVANCEMENT, "whipped_tool_top");
        }
    }

    private void maybeAwardCopperKill(LivingEntity target) {
        // Needs a dash that started from full charge, an Enemy target that has just died, and a
        // recorded owner; the owner must also be found as a player in this level.
        if (!this.copperReleaseFromMax || !(target instanceof Enemy) || target.isAlive() || this.copperOwner == null) {
            return;
        }
        if (this.level() instanceof ServerLevel serverLevel && serverLevel.getPlayerByUUID(this.copperOwner) instanceof ServerPlayer serverPlayer) {
            Soldarel.awardAdvancement(serverPlayer, Soldarel.WHIP_OUT_OF_REACH_ADVANCEMENT, "max_copper_top_kill");
        }
    }

    public boolean isSpinningFast() {
        // Only the click sound in tick uses this threshold.
        return this.getKinetic() > 0.12F;
    }

    public float getKinetic() {
        return this.entityData.get(DATA_KINETIC);
    }

    public int getSpinDirection() {
        return this.entityData.get(DATA_SPIN_DIRECTION);
    }

    public int getWobbleTicks() {
        return this.wobbleTicks;
    }

    public boolean isCopperMaxed() {
        return this.entityData.get(DATA_COPPER_MAXED);
    }

    public boolean isRedSkin() {
        return this.entityData.get(DATA_RED_SKIN);
    }

    public boolean hasMountedTools() {
        return !this.getLeftTool().isEmpty() || !this.getRightTool().isEmpty();
    }

    public ItemStack getLeftTool() {
        return this.entityData.get(DATA_LEFT_TOOL);
    }

    public ItemStack getRightTool() {
        return this.entityData.get(DATA_RIGHT_TOOL);
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public float getPickRadius() {
        return 0.25F;
    }

    @Override
    public boolean skipAttackInteraction(Entity entity) {
        return false;
    }

    public float getSpinAngle(float partialTick) {
        // rotLerp interpolates across the wrap at plus or minus 180 degrees the short way instead
        // of spinning back through zero.
        return Mth.rotLerp(partialTick, this.spinAngleO, this.spinAngle);
    }

    private void setKinetic(float kinetic) {
        this.entityData.set(DATA_KINETIC, kinetic);
    }

    private void setSpinDirection(int direction) {
        // Any negative value becomes -1 and everything else 1, including the 0 read for a missing
        // save key.
        this.entityData.set(DATA_SPIN_DIRECTION, direction < 0 ? -1 : 1);
    }

    private void setCopperMaxed(boolean maxed) {
        this.entityData.set(DATA_COPPER_MAXED, maxed);
    }

    public void setRedSkin(boolean redSkin) {
        this.entityData.set(DATA_RED_SKIN, redSkin);
    }

    private void setMountedTool(int slot, ItemStack stack) {
        // Stored stacks hold at most one item, and an empty stack stays empty.
        this.entityData.set(slot == 0 ? DATA_LEFT_TOOL : DATA_RIGHT_TOOL, stack.copyWithCount(Math.min(1, stack.getCount())));
    }

    private void wobble() {
        this.wobbleTicks = 8;
        // Entity event 4 tells clients to start the wobble animation
        this.level().broadcastEntityEvent(this, (byte) 4);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Event 4 only restarts the wobble countdown here; all other ids go to the default
        // handling.
        if (id == 4) {
            this.wobbleTicks = 8;
            return;
        }
        super.handleEntityEvent(id);
    }

    private void giveOrDrop(Player player) {
        ItemStack stack = new ItemStack(Soldarel.TOY_TOP.get());
        // The custom name moves to the returned item so renaming survives pickup and placement.
        if (this.getCustomName() != null) {
            stack.set(DataComponents.CUSTOM_NAME, this.getCustomName());
        }
        this.giveOrDropStack(player, stack);
        this.giveOrDropStack(player, this.getLeftTool().copy());
        this.giveOrDropStack(player, this.getRightTool().copy());
        this.level().playSound(null, this.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    private void giveOrDropStack(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Stacks that do not fit in the inventory are dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private void dropAndDiscard() {
        // Items drop only on the server, but the entity is discarded on either side.
        if (this.level() instanceof ServerLevel level) {
            ItemStack stack = new ItemStack(Soldarel.TOY_TOP.get());
            if (this.getCustomName() != null) {
                stack.set(DataComponents.CUSTOM_NAME, this.getCustomName());
            }
            this.dropStack(level, stack);
            this.dropStack(level, this.getLeftTool().copy());
            this.dropStack(level, this.getRightTool().copy());
            level.playSound(null, this.blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.NEUTRAL, 0.7F, 1.2F);
        }
        this.discard();
    }

    private void dropStack(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Items spawn 0.1 above the top with the default pickup delay.
        ItemEntity item = new ItemEntity(level, this.getX(), this.getY() + 0.1D, this.getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public ItemStack getPickResult() {
        ItemStack stack = new ItemStack(Soldarel.TOY_TOP.get());
        if (this.getCustomName() != null) {
            stack.set(DataComponents.CUSTOM_NAME, this.getCustomName());
        }
        return stack;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as 0 or false, so an older or partial tag leaves a stopped top with
        // default direction 1.
        this.setKinetic(tag.getFloat("Kinetic"));
        this.setSpinDirection(tag.getInt("SpinDirection"));
        this.spinAngle = tag.getFloat("SpinAngle");
        this.spinAngleO = this.spinAngle;
        this.whipTravelTicks = tag.getInt("WhipTravelTicks");
        // The direction vectors are replaced only when their keys exist and otherwise stay at
        // Vec3.ZERO.
        if (tag.contains("WhipTravelX")) {
            this.whipTravelDirection = new Vec3(tag.getDouble("WhipTravelX"), 0.0D, tag.getDouble("WhipTravelZ"));
        }
        this.copperChargeTicks = tag.getInt("CopperChargeTicks");
        this.copperChargePower = tag.getFloat("CopperChargePower");
        this.copperReleaseTicks = tag.getInt("CopperReleaseTicks");
        this.copperReleaseFromMax = tag.getBoolean("CopperReleaseFromMax");
        if (tag.hasUUID("CopperOwner")) {
            this.copperOwner = tag.getUUID("CopperOwner");
        }
        if (tag.contains("CopperChargeX")) {
            this.copperChargeDirection = new Vec3(tag.getDouble("CopperChargeX"), 0.0D, tag.getDouble("CopperChargeZ"));
        }
        this.setCopperMaxed(tag.getBoolean("CopperMaxed"));
        // The red skin is set if either the saved flag or ToyTopItem.hasRedName on the custom name
        // says so.
        this.setRedSkin(tag.getBoolean("RedSkin") || ToyTopItem.hasRedName(this.getCustomName()));
        // Type 10 is the NBT compound type, so a key with any other type is ignored.
        if (tag.contains("LeftTool", 10)) {
            this.setMountedTool(0, ItemStack.parseOptional(this.registryAccess(), tag.getCompound("LeftTool")));
        }
        if (tag.contains("RightTool", 10)) {
            this.setMountedTool(1, ItemStack.parseOptional(this.registryAccess(), tag.getCompound("RightTool")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Wobble, the cooldowns and the dash hit set are not saved, so after a reload they start
        // from zero or empty.
        tag.putFloat("Kinetic", this.getKinetic());
        tag.putInt("SpinDirection", this.getSpinDirection());
        tag.putFloat("SpinAngle", this.spinAngle);
        tag.putInt("WhipTravelTicks", this.whipTravelTicks);
        tag.putDouble("WhipTravelX", this.whipTravelDirection.x);
        tag.putDouble("WhipTravelZ", this.whipTravelDirection.z);
        tag.putInt("CopperChargeTicks", this.copperChargeTicks);
        tag.putFloat("CopperChargePower", this.copperChargePower);
        tag.putInt("CopperReleaseTicks", this.copperReleaseTicks);
        tag.putBoolean("CopperReleaseFromMax", this.copperReleaseFromMax);
        if (this.copperOwner != null) {
            tag.putUUID("CopperOwner", this.copperOwner);
        }
        tag.putDouble("CopperChargeX", this.copperChargeDirection.x);
        tag.putDouble("CopperChargeZ", this.copperChargeDirection.z);
        tag.putBoolean("CopperMaxed", this.isCopperMaxed());
        tag.putBoolean("RedSkin", this.isRedSkin());
        // saveOptional writes empty tool slots too, so both keys are always present.
        tag.put("LeftTool", this.getLeftTool().saveOptional(this.registryAccess()));
        tag.put("RightTool", this.getRightTool().saveOptional(this.registryAccess()));
    }
}

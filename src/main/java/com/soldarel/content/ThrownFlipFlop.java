/*
 * Implements a thrown flip-flop whose strength scales with a charge clamped to 0..1. On the
 * server, the first entity hit, block hit or entry into water ends the flight through finish(),
 * which plays a hit sound, can drop a copy of the carried item and discards the entity.
 * Cockroaches are killed outright. Other targets take damage and knockback scaled by charge and
 * enchantments, and a dirty item also gives effects and shows players a footprint overlay. Water
 * or a water cauldron cleans one dirt stage off the item before it drops.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.network.SoldarelNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownFlipFlop extends ThrowableItemProjectile {
    /**
     * Throw strength from 0 to 1; it defaults to full strength for entities built without a
     * charge.
     */
    private float charge = 1.0F;
    private boolean dropsItem = true;
    /**
     * Set by finish so that hit or water callbacks arriving after the flight has ended do nothing.
     */
    private boolean finished;

    public ThrownFlipFlop(EntityType<? extends ThrownFlipFlop> type, Level level) {
        super(type, level);
    }

    public ThrownFlipFlop(Level level, LivingEntity owner, ItemStack stack, float charge) {
        super(Soldarel.THROWN_FLIP_FLOP.get(), owner, level);
        this.charge = Mth.clamp(charge, 0.0F, 1.0F);
        setItem(stack);
    }

    public void setDropsItem(boolean dropsItem) {
        this.dropsItem = dropsItem;
    }

    @Override
    protected Item getDefaultItem() {
        return Soldarel.FLIP_FLOP.get();
    }

    @Override
    public void tick() {
        super.tick();
        // Landing in water counts as a wash and ends the flight, just like hitting a water
        // cauldron.
        if (!level().isClientSide() && !finished && isInWater()) {
            washAndFinish();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        super.onHitEntity(hitResult);
        if (level().isClientSide() || finished) {
            return;
        }
        Entity target = hitResult.getEntity();
        Entity owner = getOwner();
        DamageSource damageSource = damageSources().thrown(this, owner);
        // Any player who is hit gets this advancement before damage is tried, even if the hurt
        // call is then rejected.
        if (target instanceof ServerPlayer player) {
            Soldarel.awardAdvancement(player, Soldarel.INSULT_ADVANCEMENT, "hit_by_flip_flop");
        }
        if (target instanceof Cockroach cockroach) {
            if (owner instanceof ServerPlayer player) {
                Soldarel.awardAdvancement(player, Soldarel.HARD_TO_KILL_ADVANCEMENT, "hit_cockroach_with_flip_flop");
            }
            // Setting health to zero and calling die kills the cockroach directly, without going
            // through hurt.
            cockroach.setHealth(0.0F);
            cockroach.die(damageSource);
            net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(
                    level(), cockroach.getX(), cockroach.getY(), cockroach.getZ(),
                    new ItemStack(Soldarel.DEAD_COCKROACH.get()));
            // The dead-cockroach drop spawns only when ItemAvailability.canObtain accepts the
            // stack.
            if (ItemAvailability.canObtain(drop.getItem())) {
                level().addFreshEntity(drop);
            }
            finish();
            return;
        }
        float damage = getThrownDamage(target, damageSource);
        // Knockback, dirt effects and the overlay are applied only when hurt reports the damage as
        // dealt.
        if (target.hurt(damageSource, damage)) {
            Vec3 knock = target.position().subtract(position()).normalize();
            double strength = getThrownKnockback(target, damageSource);
            // Knockback is horizontal along the line from the flip-flop to the target, with an
            // upward push of 0.18 + 0.2 * charge, which is 0.38 at full charge.
            target.push(knock.x * strength, 0.18D + this.charge * 0.2D, knock.z * strength);
            if (target instanceof LivingEntity living) {
                applyDirtyEffects(living);
            }
            if (target instanceof ServerPlayer player) {
                // The overlay lasts 20 + 60 * charge ticks, for example 50 at charge 0.5.
                SoldarelNetwork.showFootprintOverlay(player, Mth.floor(20.0F + this.charge * 60.0F));
            }
        }
        finish();
    }

    @Override
    protected void onHitBlock(BlockHitResult hitResult) {
        super.onHitBlock(hitResult);
        if (level().isClientSide() || finished) {
            return;
        }
        BlockPos hitPos = hitResult.getBlockPos();
        // Checks both the block that was hit and the block beside it on the face that was hit, so
        // a hit on the cauldron or on the water surface next to it both count.
        if (isWaterCauldron(hitPos) || isWaterCauldron(hitPos.relative(hitResult.getDirection()))) {
            washAndFinish();
        } else {
            finish();
        }
    }

    private void applyDirtyEffects(LivingEntity living) {
        // The dirt stage and the dirt ratio must both be positive before any effect is applied.
        if (FlipFlopItem.getDirtStage(getItem()) <= 0) {
            return;
        }
        float dirty = FlipFlopItem.getDirtRatio(getItem());
        if (dirty <= 0.0F) {
            return;
        }

        // Both durations scale with dirt and charge; a ratio of 0.5 at full charge gives 30 ticks
        // of dazed and 150 of nausea, and an effect that rounds to zero is skipped.
        int dazedTicks = Mth.floor(60.0F * dirty * this.charge);
        int nauseaTicks = Mth.floor(300.0F * dirty * this.charge);
        if (dazedTicks > 0) {
            living.addEffect(new MobEffectInstance(Soldarel.DAZED_EFFECT, dazedTicks));
        }
        if (nauseaTicks > 0) {
            living.addEffect(new MobEffectInstance(MobEffects.CONFUSION, nauseaTicks));
        }
    }

    private float getThrownDamage(Entity target, DamageSource damageSource) {
        // Base damage is 2 + 6 * charge; each Power level adds 0.75 + 0.5 * charge, so Power II at
        // full charge gives 8 + 2.5 = 10.5.
        float damage = 2.0F + this.charge * 6.0F;
        if (level() instanceof ServerLevel serverLevel) {
            int power = getEnchantmentLevel(serverLevel, Enchantments.POWER);
            damage += power * (0.75F + this.charge * 0.5F);
        }
        return damage;
    }

    private double getThrownKnockback(Entity target, DamageSource damageSource) {
        double strength = 0.55D + this.charge * 2.35D;
        if (level() instanceof ServerLevel serverLevel) {
            int knockback = getEnchantmentLevel(serverLevel, Enchantments.KNOCKBACK);
            strength += knockback * (0.45D + this.charge * 0.25D);
        }
        return strength;
    }

    /**
     * Looks the enchantment up in the level's registry, where lookupOrThrow and getOrThrow throw
     * if it is missing, then reads its level from the carried stack.
     */
    private int getEnchantmentLevel(ServerLevel level, ResourceKey<Enchantment> enchantment) {
        var holder = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(enchantment);
        return getItem().getEnchantmentLevel(holder);
    }

    private boolean isWaterCauldron(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        return state.is(Blocks.WATER_CAULDRON);
    }

    private void washAndFinish() {
        if (finished) {
            return;
        }
        // The splash sound and particles play only when a stage was actually cleaned, but the
        // flight ends either way.
        boolean cleaned = FlipFlopItem.cleanOneStage(getItem());
        if (cleaned) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.8F, 1.2F);
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.SPLASH, getX(), getY(), getZ(), 8, 0.25D, 0.12D, 0.25D, 0.02D);
            }
        }
        finish();
    }

    private void finish() {
        this.finished = true;
        // The sound plays whether or not an item drops, so a flip-flop set not to drop still
        // sounds its impact.
        level().playSound(null, getX(), getY(), getZ(), Soldarel.FLIP_FLOP_HIT_SOUND.get(), SoundSource.NEUTRAL, 0.9F, 1.0F);
        if (dropsItem) {
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                    level(), getX(), getY(), getZ(), getItem().copy());
            item.setDefaultPickUpDelay();
            level().addFreshEntity(item);
        }
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Charge", this.charge);
        tag.putBoolean("DropsItem", this.dropsItem);
        tag.putBoolean("Finished", this.finished);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.charge = tag.getFloat("Charge");
        // A missing DropsItem key reads as true, matching the field's default; Charge and Finished
        // have no such presence check.
        this.dropsItem = !tag.contains("DropsItem") || tag.getBoolean("DropsItem");
        this.finished = tag.getBoolean("Finished");
    }
}

/*
 * Thrown glutinous rice: it falls faster than the default throwable, leaves an item-particle trail
 * on the client and is removed on the server after 80 ticks. Hitting a living entity whose heal
 * and harm are inverted, such as an undead mob, deals 6 damage, sets it alight for 2 seconds with
 * flame and smoke, and credits the throwing player if the hit kills it. Any entity hit removes the
 * projectile. A block hit tries to plant a rice crop on farmland before the projectile is removed.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class StickyRiceProjectile extends ThrowableItemProjectile {
    /**
     * Used by the entity type factory; no item is set here, so getDefaultItem supplies the rice
     * item.
     */
    public StickyRiceProjectile(EntityType<? extends StickyRiceProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Used when a shooter throws it; the explicit stack makes the trail particles and the rendered
     * item show rice.
     */
    public StickyRiceProjectile(Level level, LivingEntity shooter) {
        super(Soldarel.STICKY_RICE_PROJECTILE.get(), shooter, level);
        this.setItem(new ItemStack(Soldarel.GLUTINOUS_RICE.get()));
    }

    @Override
    protected Item getDefaultItem() {
        return Soldarel.GLUTINOUS_RICE.get();
    }

    @Override
    protected double getDefaultGravity() {
        // Subtracted from vertical speed every tick, so the arc drops sooner than with the
        // parent's default.
        return 0.06D;
    }

    @Override
    public void tick() {
        super.tick();
        // Particles are client-only visuals, one per tick at the current position; the server-side
        // removal after 80 ticks (4 seconds at 20 ticks per second) keeps missed throws from
        // flying on.
        if (this.level().isClientSide()) {
            this.level().addParticle(new ItemParticleOption(ParticleTypes.ITEM, this.getItem()), this.getX(), this.getY(), this.getZ(), 0.0D, 0.0D, 0.0D);
        } else if (this.tickCount > 80) {
            this.discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Only inverted heal/harm living targets are affected; any other entity hit just removes
        // the projectile.
        if (!this.level().isClientSide() && hit.getEntity() instanceof LivingEntity living && living.isInvertedHealAndHarm()) {
            living.hurt(this.damageSources().thrown(this, this.getOwner()), 6.0F);

            // Credit the throwing player when the undead target died from this hit
            if (!living.isAlive() && this.getOwner() instanceof ServerPlayer player) {
                Soldarel.awardAdvancement(player, Soldarel.RICE_PRICE_ADVANCEMENT, "kill_undead_with_rice_bowl");
            }

            // Fire is applied after the damage and the kill check, so it plays no part in whether
            // this hit counts as the kill.
            living.igniteForSeconds(2.0F);
            if (this.level() instanceof ServerLevel serverLevel) {
                // 16 flame particles centred at half the target's height, spread a little more
                // vertically than horizontally.
                serverLevel.sendParticles(
                        ParticleTypes.FLAME,
                        living.getX(),
                        living.getY() + living.getBbHeight() * 0.5,
                        living.getZ(),
                        16,
                        0.25,
                        0.35,
                        0.25,
                        0.03
                );
                serverLevel.sendParticles(
                        ParticleTypes.SMOKE,
                        living.getX(),
                        living.getY() + living.getBbHeight() * 0.5,
                        living.getZ(),
                        8,
                        0.2,
                        0.25,
                        0.2,
                        0.02
                );
            }
            // A null player means the sound is sent to everyone nearby, including the thrower.
            this.level().playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.8F, 1.7F);
        }
        // Runs on both sides for every entity hit.
        this.discard();
    }

    @Override
    protected void onHit(HitResult result) {
        // Super dispatches entity hits to onHitEntity, which already removes the projectile, so
        // only block and miss results are handled here.
        super.onHit(result);
        if (!this.level().isClientSide() && result.getType() != HitResult.Type.ENTITY) {
            if (result instanceof BlockHitResult blockHitResult) {
                this.tryPlantRice(blockHitResult);
            }
            this.discard();
        }
    }

    /**
     * Plants only when the target position has farmland directly below and its current block can
     * be replaced.
     */
    private void tryPlantRice(BlockHitResult hitResult) {
        BlockPos hitPos = hitResult.getBlockPos();
        BlockState hitState = this.level().getBlockState(hitPos);
        // Hitting farmland aims at the block above it; hitting anything else aims at the hit block
        // itself, for example short grass standing on farmland.
        BlockPos plantPos = hitState.getBlock() instanceof FarmBlock ? hitPos.above() : hitPos;
        if (this.level().getBlockState(plantPos.below()).getBlock() instanceof FarmBlock
                && this.level().getBlockState(plantPos).canBeReplaced()) {
            // Flag 3 updates neighbours and sends the change to clients.
            this.level().setBlock(plantPos, Soldarel.GLUTINOUS_RICE_CROP.get().defaultBlockState(), 3);
            this.level().playSound(null, plantPos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.7F, 1.15F);
            if (this.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, this.getItem()), plantPos.getX() + 0.5D, plantPos.getY() + 0.15D, plantPos.getZ() + 0.5D, 8, 0.18D, 0.06D, 0.18D, 0.02D);
            }
        }
    }
}

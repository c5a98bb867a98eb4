/*
 * Thrown glutinous rice item entity that falls with gravity 0.06, trails item particles on the
 * client and is discarded by the server after 80 ticks. Hitting an undead mob deals 6 damage, sets
 * the mob on fire for 2 seconds and, if the hit kills it, awards the owner an advancement. Hitting
 * farmland, or a replaceable block sitting on farmland, plants a rice crop. The projectile is
 * discarded on any hit.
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
     * Constructor for the entity type factory; no owner and no item stack are set here.
     */
    public StickyRiceProjectile(EntityType<? extends StickyRiceProjectile> type, Level level) {
        super(type, level);
    }

    public StickyRiceProjectile(Level level, LivingEntity owner) {
        super(Soldarel.STICKY_RICE_PROJECTILE.get(), owner, level);
        // Stores the rice stack explicitly so rendering and the particles in tick use it.
        setItem(new ItemStack(Soldarel.GLUTINOUS_RICE.get()));
    }

    @Override
    protected Item getDefaultItem() {
        return Soldarel.GLUTINOUS_RICE.get();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.06D;
    }

    @Override
    public void tick() {
        super.tick();
        // One motionless item particle per client tick, at the current position, forms the trail.
        if (level().isClientSide()) {
            level().addParticle(new ItemParticleOption(ParticleTypes.ITEM, getItem()), getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        } else if (tickCount > 80) {
            discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        // Only undead mobs are hurt and set on fire
        if (!level().isClientSide()
                && hitResult.getEntity() instanceof LivingEntity living
                && living.isInvertedHealAndHarm()) {
            living.hurt(damageSources().thrown(this, getOwner()), 6.0F);
            // Checked after hurt, so the advancement goes only to a player owner whose hit killed
            // the mob.
            if (!living.isAlive() && getOwner() instanceof ServerPlayer player) {
                Soldarel.awardAdvancement(player, Soldarel.RICE_PRICE_ADVANCEMENT, "kill_undead_with_rice_bowl");
            }
            living.igniteForSeconds(2.0F);
            if (level() instanceof ServerLevel serverLevel) {
                // Particles are centred at half the mob's bounding-box height.
                serverLevel.sendParticles(ParticleTypes.FLAME, living.getX(), living.getY() + living.getBbHeight() * 0.5D, living.getZ(),
                        16, 0.25D, 0.35D, 0.25D, 0.03D);
                serverLevel.sendParticles(ParticleTypes.SMOKE, living.getX(), living.getY() + living.getBbHeight() * 0.5D, living.getZ(),
                        8, 0.2D, 0.25D, 0.2D, 0.02D);
            }
            level().playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.8F, 1.7F);
        }
        // Discarded on every entity hit, whether or not damage was dealt.
        discard();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Entity hits are left to onHitEntity, which super.onHit dispatches to and which already
        // discards.
        if (!level().isClientSide() && result.getType() != HitResult.Type.ENTITY) {
            if (result instanceof BlockHitResult blockHit) {
                tryPlantRice(blockHit);
            }
            discard();
        }
    }

    // Plants a rice crop on farmland, either on the hit farmland itself or at the hit block above farmland
    private void tryPlantRice(BlockHitResult hitResult) {
        BlockPos hitPos = hitResult.getBlockPos();
        BlockState hitState = level().getBlockState(hitPos);
        // Farmland hit at y 64 plants at y 65; any other block that is hit is itself the planting
        // spot and must sit on farmland.
        BlockPos plantPos = hitState.getBlock() instanceof FarmBlock ? hitPos.above() : hitPos;
        if (!(level().getBlockState(plantPos.below()).getBlock() instanceof FarmBlock)) {
            return;
        }
        // Only replaceable states such as air are overwritten.
        if (!level().getBlockState(plantPos).canBeReplaced()) {
            return;
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level().setBlock(plantPos, Soldarel.GLUTINOUS_RICE_CROP.get().defaultBlockState(), 3);
        level().playSound(null, plantPos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.7F, 1.15F);
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, getItem()), plantPos.getX() + 0.5D, plantPos.getY() + 0.15D,
                    plantPos.getZ() + 0.5D, 8, 0.18D, 0.06D, 0.18D, 0.02D);
        }
    }
}

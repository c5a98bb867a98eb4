/*
 * A projectile carrying a fish bucket stack. On its first hit that is not a miss, handled on the
 * server only, it spawns the fish from the bucket's data, applies the taming from
 * ZongziFishManager, starts a bite when a living target other than the shooter was hit, drops an
 * empty bucket and removes itself. The released flag keeps a repeated onHit from doing this twice.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bucket of zongzi-tamed fish shot from a crossbow. Where it lands the fish comes out, still tamed; on a living
 * target it goes straight for a bite at the spot that was hit. The emptied bucket drops.
 */
public class ThrownTamedFishBucket extends ThrowableItemProjectile {
    /**
     * Set before anything spawns, so a second onHit before discard takes effect is ignored.
     */
    private boolean released;

    /**
     * Used when the entity type creates the projectile without a shooter or bucket.
     */
    public ThrownTamedFishBucket(EntityType<? extends ThrownTamedFishBucket> type, Level level) {
        super(type, level);
    }

    public ThrownTamedFishBucket(Level level, LivingEntity shooter, ItemStack bucket) {
        super(Soldarel.THROWN_TAMED_FISH_BUCKET.get(), shooter, level);
        setItem(bucket);
    }

    @Override
    protected Item getDefaultItem() {
        // Fallback item for the projectile's look when no bucket stack was set.
        return Items.COD_BUCKET;
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide() || released || result.getType() == HitResult.Type.MISS) {
            return;
        }
        released = true;
        Vec3 hit = result.getLocation();
        AbstractFish fish = releaseFish(hit);
        // The bite needs a spawned fish and a living entity hit that is not the shooter; block
        // hits and hits on the shooter only release the fish.
        if (fish != null && result instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target
                && target != getOwner()) {
            // The hit point and the normalised flight direction are handed to the bite.
            ZongziFishManager.startBiteFromProjectile(fish, target, hit, getDeltaMovement().normalize());
        }
        // The empty bucket drops at the hit point even when no fish could be spawned.
        ItemEntity bucket = new ItemEntity(level(), hit.x, hit.y, hit.z, new ItemStack(Items.BUCKET));
        bucket.setDefaultPickUpDelay();
        level().addFreshEntity(bucket);
        discard();
    }

    private AbstractFish releaseFish(Vec3 at) {
        ItemStack bucket = getItem();
        EntityType<? extends AbstractFish> type = ZongziFishManager.fishTypeForBucket(bucket);
        // A bucket with no known fish type, or a type that fails to create an entity, gives null
        // and no fish.
        AbstractFish fish = type == null ? null : type.create(level());
        if (fish == null) {
            return null;
        }
        fish.moveTo(at.x, at.y, at.z, getYRot(), 0.0F);
        // The fish's own bucket data (variant, name, health), then its taming by the zongzi owner.
        fish.loadFromBucketTag(bucket.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag());
        ZongziFishManager.applyTameFromBucket(fish, bucket);
        // Marked as coming from a bucket, which keeps the fish from despawning.
        fish.setFromBucket(true);
        level().addFreshEntity(fish);
        return fish;
    }
}

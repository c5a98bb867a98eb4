// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** A thrown item (snowball, egg, potion): the item it shows is held. */
public abstract class ThrowableItemProjectile extends Projectile implements ItemSupplier {
    /**
     * The stack sits in a plain field, so it is never synced to clients in this stub; the game's
     * ThrowableItemProjectile keeps the stack in synced entity data.
     */
    private ItemStack item = ItemStack.EMPTY;
    private boolean leftOwner;

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected abstract Item getDefaultItem();

    /**
     * The flight of a thrown projectile (the game's ThrowableProjectile): it hits the nearest entity it may hit on this
     * tick's path, else the block in the way, then moves on with drag and gravity. It passes its thrower until it has
     * left it.
     */
    @Override
    public void tick() {
        super.tick();
        Entity owner = getOwner();
        leftOwner |= owner == null || !owner.getBoundingBox().intersects(getBoundingBox().inflate(1.0));
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        double nearest = from.distanceToSqr(to);
        for (Entity target : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity)) {
            Vec3 point = target.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
            if (point != null && (leftOwner || target != owner) && from.distanceToSqr(point) <= nearest) {
                hit = new EntityHitResult(target, point);
                nearest = from.distanceToSqr(point);
            }
        }
        if (hit.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, hit)) {
            onHit(hit);
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        setDeltaMovement(motion.scale(isInWater() ? 0.8 : 0.99).add(0.0, -0.03, 0.0));
        updateRotation();
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copyWithCount(1);
    }

    @Override
    public ItemStack getItem() {
        // With no item set, this stub builds a new default stack on every call, while the game's
        // class keeps one default stack in its synced data.
        return item.isEmpty() ? new ItemStack(getDefaultItem()) : item;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!item.isEmpty()) {
            tag.put("Item", item.save(registryAccess()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        item = tag.contains("Item", 10) ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
    }
}

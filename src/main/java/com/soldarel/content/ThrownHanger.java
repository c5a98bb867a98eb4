/*
 * Implements a thrown hanger that, on the server, equips one hanger on the head of a player, mob
 * or armor stand it hits. This happens when the entity is at least 0.5 tall and its head slot is
 * empty, and HangerHeadManager is told the hanger was mounted by a projectile. Any other hit drops
 * one hanger as an item unless dropping was turned off, and every hit ends in finish(), which
 * discards the entity.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownHanger extends ThrowableItemProjectile {
    /**
     * Guards the hit handlers so a hit arriving after discard cannot equip or drop a second
     * hanger.
     */
    private boolean finished;
    /**
     * Governs only the dropped item; a hanger that lands on a head is equipped even when this is
     * false.
     */
    private boolean dropsItem = true;

    public ThrownHanger(EntityType<? extends ThrownHanger> type, Level level) {
        super(type, level);
    }

    public ThrownHanger(Level level, LivingEntity owner, ItemStack stack) {
        super(Soldarel.THROWN_HANGER.get(), owner, level);
        setItem(stack);
    }

    @Override
    protected Item getDefaultItem() {
        return Soldarel.HANGER.get();
    }

    public void setDropsItem(boolean dropsItem) {
        this.dropsItem = dropsItem;
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        super.onHitEntity(hitResult);
        if (level().isClientSide() || finished) {
            return;
        }
        Entity target = hitResult.getEntity();
        // Equipping happens only on the server and only when canWearHanger agrees, and it places a
        // single hanger no matter how large the carried stack is.
        if (target instanceof LivingEntity living && canWearHanger(living)) {
            living.setItemSlot(EquipmentSlot.HEAD, getItem().copyWithCount(1));
            HangerHeadManager.markProjectileMounted(living);
        } else {
            dropHanger();
        }
        finish();
    }

    @Override
    protected void onHitBlock(BlockHitResult hitResult) {
        super.onHitBlock(hitResult);
        // A block hit drops the hanger where the projectile is, if dropping is allowed.
        if (!level().isClientSide() && !finished) {
            dropHanger();
            finish();
        }
    }

    private boolean canWearHanger(LivingEntity living) {
        // Only players, mobs and armor stands qualify; the height check then rules out entities
        // shorter than 0.5, and an occupied head slot is never replaced.
        boolean hasHeadRenderer = living instanceof Player
                || living instanceof net.minecraft.world.entity.Mob
                || living instanceof net.minecraft.world.entity.decoration.ArmorStand;
        return hasHeadRenderer
                && living.getBbHeight() >= 0.5F
                && living.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
    }

    private void dropHanger() {
        if (!this.dropsItem) {
            return;
        }
        // Drops a count of one, matching what an equip would have used.
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), getItem().copyWithCount(1));
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
    }

    private void finish() {
        this.finished = true;
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("DropsItem", this.dropsItem);
        tag.putBoolean("Finished", this.finished);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing DropsItem key reads as true, so the hanger drops by default.
        this.dropsItem = !tag.contains("DropsItem") || tag.getBoolean("DropsItem");
        this.finished = tag.getBoolean("Finished");
    }
}

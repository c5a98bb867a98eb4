/*
 * Replaces a skeleton's ranged attack while it wears a hanger head. The arrow is built the way
 * vanilla builds it, then fired along the skeleton's view vector rather than at the target, and
 * the vanilla attack is cancelled. Skeletons without the hanger fall through to the unchanged
 * vanilla attack.
 */
package com.soldarel.mixin;

import com.soldarel.content.HangerHeadManager;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSkeleton.class)
public abstract class AbstractSkeletonMixin {
    /**
     * 佩戴衣架头的骷髅沿头部朝向射箭，而不是瞄准目标。
     */
    @Inject(method = "performRangedAttack", at = @At("HEAD"), cancellable = true)
    private void soldarel$fireInFixedHeadDirection(LivingEntity target, float velocity, CallbackInfo ci) {
        AbstractSkeleton skeleton = (AbstractSkeleton) (Object) this;

        // Returning without cancelling leaves the vanilla aim-at-target attack in place.
        if (!HangerHeadManager.isWearingHanger(skeleton)) return;

        // Picks whichever hand holds a bow, and the ammo is then resolved from that bow stack.
        ItemStack bow = skeleton.getItemInHand(ProjectileUtil.getWeaponHoldingHand(skeleton, stack -> stack instanceof BowItem));
        ItemStack ammo = skeleton.getProjectile(bow);
        AbstractArrow skeletonArrow = getArrow(ammo, velocity, bow); // 沿用原版骷髅的箭实体创建。
        Item bowItem = bow.getItem();
        // Lets the weapon item adjust the arrow it is about to fire.
        if (bowItem instanceof ProjectileWeaponItem projectileWeapon) {
            skeletonArrow = projectileWeapon.customArrow(skeletonArrow, ammo, bow);
        }

        Vec3 direction = skeleton.getViewVector(1.0F).normalize(); // 读取头部朝向，而不是目标方向。
        // Inaccuracy is 14 minus 4 times the difficulty id. For example, id 3 gives 2 and id 1
        // gives 10, so harder difficulties scatter less.
        skeletonArrow.shoot(direction.x, direction.y, direction.z, 1.6F, 14 - skeleton.level().getDifficulty().getId() * 4); // 速度与各难度散布沿用原版骷髅。
        // Pitch is 1 divided by a random value in [0.8, 1.2), which gives roughly 0.83 up to 1.25.
        skeleton.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (skeleton.getRandom().nextFloat() * 0.4F + 0.8F));
        skeleton.level().addFreshEntity(skeletonArrow);
        ci.cancel(); // 跳过原版瞄准目标的射击。
    }

    /**
     * Shadow of the skeleton's own arrow factory. The call above fills its extra-damage parameter
     * with the attack velocity.
     */
    @Shadow
    protected abstract AbstractArrow getArrow(ItemStack ammo, float extraArrowDamage, @Nullable ItemStack weapon);
}

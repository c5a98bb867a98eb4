/*
 * Carries the tame state of zongzi fish through bucketing. After vanilla writes a fish into a
 * bucket stack, the state is added to that bucket. After vanilla restores a fish from bucket tag
 * data, the state is read back onto the fish.
 */
package com.soldarel.mixin;

import com.soldarel.content.ZongziFishManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFish.class)
public abstract class AbstractFishMixin {
    @Inject(method = "loadFromBucketTag", at = @At("TAIL"))
    private void soldarel$loadZongziTameFromBucket(CompoundTag tag, CallbackInfo ci) {
        // Runs at TAIL so the vanilla bucket data is applied first and the tame state is layered
        // on top of it.
        ZongziFishManager.applyTameFromBucketTag((AbstractFish) (Object) this, tag);
    }

    @Inject(method = "saveToBucketTag", at = @At("TAIL"))
    private void soldarel$saveZongziTameToBucket(ItemStack bucket, CallbackInfo ci) {
        // Also runs after vanilla has written its own bucket data to the stack.
        ZongziFishManager.writeTameToBucket((AbstractFish) (Object) this, bucket);
    }
}

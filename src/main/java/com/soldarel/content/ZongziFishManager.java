/*
 * Lets zongzi items floating in water draw in nearby fish, which eat them bit by bit and then
 * become tamed to the item's thrower for a limited time. All state is kept in persistent NBT on
 * the fish and the item: an eating link to the item's UUID, the owner UUID and remaining tame
 * ticks, a bite target with an offset, and eating progress. Tick hooks run the flow:
 * afterItemEntityTick gathers fish and finishes taming, and afterFishTick counts tameness down and
 * either keeps a bite going, starts one on the owner's combat target, or follows the owner. Tame
 * state and active effects can be written into fish bucket data and read back from it.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

public final class ZongziFishManager {
   private static final String EATING_ITEM = "SoldarelEatingZongzi";
   private static final String TAME_OWNER = "SoldarelZongziOwner";
   private static final String TAME_TICKS = "SoldarelZongziTameTicks";
   private static final String BITE_TARGET = "SoldarelZongziBiteTarget";
   private static final String BITE_OFFSET_X = "SoldarelZongziBiteOffsetX";
   private static final String BITE_OFFSET_Y = "SoldarelZongziBiteOffsetY";
   private static final String BITE_OFFSET_Z = "SoldarelZongziBiteOffsetZ";
   private static final String ACTIVE_EFFECTS = "SoldarelZongziActiveEffects";
   private static final String EAT_PROGRESS = "SoldarelZongziEatProgress";
   /**
    * Progress grows by the number of fish in eating range on each item tick, so three fish eating
    * together use up one zongzi in 100 ticks, while a single fish needs 300.
    */
   private static final int EAT_PROGRESS_MAX = 300;
   /**
    * Counted down once per fish tick in afterFishTick, so at 20 ticks per second a tame lasts two
    * minutes.
    */
   private static final int TAME_DURATION = 2400;

   private ZongziFishManager() {
   }

   /**
    * Only runs on the server, for zongzi items in water. Up to five of the nearest untamed,
    * non-biting live fish within 10 blocks join in, and those close enough to eat raise the item's
    * progress.
    */
   public static void afterItemEntityTick(ItemEntity itemEntity) {
      if (itemEntity.level() instanceof ServerLevel level && isZongzi(itemEntity.getItem()) && itemEntity.isInWater()) {
         List<AbstractFish> candidates = level.getEntitiesOfClass(
            AbstractFish.class,
            itemEntity.getBoundingBox().inflate(10.0),
            candidate -> candidate.isAlive() && candidate.isInWater() && !isTamed(candidate) && !isBiting(candidate)
         );
         // Sorting by squared distance means the five-participant cap keeps the nearest fish.
         candidates.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(itemEntity)));
         int participants = 0;
         int eaters = 0;

         for (AbstractFish fish : candidates) {
            // The cap counts only fish that bind to this item, so fish already bound elsewhere do
            // not take up a slot.
            if (participants >= 5) {
               break;
            }

            CompoundTag data = fish.getPersistentData();
            // Fish already committed to another zongzi item are skipped
            if (!data.hasUUID("SoldarelEatingZongzi") || data.getUUID("SoldarelEatingZongzi").equals(itemEntity.getUUID())) {
               // The link stays until afterFishTick finds the item gone or tameFish removes it.
               data.putUUID("SoldarelEatingZongzi", itemEntity.getUUID());
               participants++;
               moveFishToward(fish, itemEntity.position().add(0.0, 0.15, 0.0), 1.25);
               // 1.8 is a squared distance, about 1.34 blocks.
               if (fish.distanceToSqr(itemEntity) <= 1.8) {
                  eaters++;
                  // Particles and sound appear only on every tenth game tick, but progress still
                  // counts on every tick.
                  if (level.getGameTime() % 10L == 0L) {
                     level.sendParticles(
                        new ItemParticleOption(ParticleTypes.ITEM, itemEntity.getItem()),
                        fish.getX(),
                        fish.getY() + fish.getBbHeight() * 0.45,
                        fish.getZ(),
                        5,
                        0.12,
                        0.08,
                        0.12,
                        0.02
                     );
                     level.playSound(
                        null, fish.getX(), fish.getY(), fish.getZ(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.35F, 1.5F
                     );
                  }
               }
            }
         }

         // With no eaters, stored progress is left as it is. It does not decay.
         if (eaters <= 0) {
            return;
         }

         CompoundTag itemData = itemEntity.getPersistentData();
         // Example: stored 298 plus 3 eaters gives 301, which reaches the 300 threshold and
         // finishes one zongzi.
         int progress = itemData.getInt("SoldarelZongziEatProgress") + eaters;
         itemData.putInt("SoldarelZongziEatProgress", progress);
         if (progress < EAT_PROGRESS_MAX) {
            return;
         } else {
            // Taming needs the item's owner to be a ServerPlayer. Only fish in this tick's
            // candidate list that are linked to this item are tamed. Without such an owner, the
            // links of those candidates are just dropped.
            Entity owner = itemEntity.getOwner();
            if (owner instanceof ServerPlayer player) {
               for (AbstractFish fish : candidates) {
                  if (fish.getPersistentData().hasUUID("SoldarelEatingZongzi")
                     && fish.getPersistentData().getUUID("SoldarelEatingZongzi").equals(itemEntity.getUUID())) {
                     tameFish(fish, player);
                  }
               }
            } else {
               for (AbstractFish fish : candidates) {
                  fish.getPersistentData().remove("SoldarelEatingZongzi");
               }
            }

            // One zongzi from the stack is used per completed round and progress resets, so a
            // larger stack feeds several rounds. The entity is removed once the stack is empty.
            ItemStack stack = itemEntity.getItem();
            stack.shrink(1);
            itemData.putInt("SoldarelZongziEatProgress", 0);
            if (stack.isEmpty()) {
               itemEntity.discard();
            }
         }
      }
   }

   public static void afterFishTick(AbstractFish fish) {
      if (fish.level() instanceof ServerLevel level) {
         CompoundTag data = fish.getPersistentData();
         if (data.hasUUID("SoldarelEatingZongzi")) {
            // Lookup by UUID only finds entities loaded in this level, so an item that is unloaded
            // or in another dimension counts as gone.
            Entity item = level.getEntity(data.getUUID("SoldarelEatingZongzi"));
            if (!(item instanceof ItemEntity itemEntity) || !isZongzi(itemEntity.getItem())) {
               data.remove("SoldarelEatingZongzi");
            }
         }

         if (!isTamed(fish)) {
            return;
         }

         // A stored value of 1 drops to 0 and ends the tame. isTamed has already confirmed that
         // the int tag exists.
         int ticks = data.getInt("SoldarelZongziTameTicks") - 1;
         if (ticks <= 0) {
            clearTame(fish);
            return;
         }

         data.putInt("SoldarelZongziTameTicks", ticks);
         // The owner must be online. If not, tameness ends at once rather than pausing.
         ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.getUUID("SoldarelZongziOwner"));
         if (owner == null) {
            clearTame(fish);
            return;
         }

         if (isBiting(fish)) {
            maintainBite(fish, owner);
            return;
         }

         LivingEntity target = currentOwnerTarget(owner);
         // 64.0 is squared, so 8 blocks from the fish. currentOwnerTarget applies the same range
         // measured from the owner.
         if (target != null && target.isAlive() && target.distanceToSqr(fish) <= 64.0) {
            startBite(fish, target);
            return;
         }

         // The fish only follows while it is in water and more than 3 blocks (9 squared) from the
         // owner. A stranded fish is left alone.
         if (fish.isInWater() && fish.distanceToSqr(owner) > 9.0) {
            if (owner.isInWater()) {
               moveFishToward(fish, owner.position().add(0.0, 0.15, 0.0), 1.35);
            } else {
               moveFishTowardWaterNearOwner(fish, owner);
            }
         }
      }
   }

   /**
    * If the biting fish is hurt by its own bite target, it lets go. Damage from anyone else leaves
    * the bite in place.
    */
   public static void onFishIncomingDamage(LivingEntity entity, DamageSource source) {
      if (!(entity instanceof AbstractFish fish) || !isBiting(fish)) {
         return;
      }

      Entity attacker = source.getEntity();
      if (
         attacker != null
            && fish.getPersistentData().hasUUID("SoldarelZongziBiteTarget")
            && attacker.getUUID().equals(fish.getPersistentData().getUUID("SoldarelZongziBiteTarget"))
      ) {
         clearBite(fish);
      }
   }

   /**
    * Removing the eating link first stops the tamed fish from counting toward any item. The tick
    * count is set to the full 2400, replacing whatever remained.
    */
   private static void tameFish(AbstractFish fish, ServerPlayer owner) {
      CompoundTag data = fish.getPersistentData();
      data.remove("SoldarelEatingZongzi");
      data.putUUID("SoldarelZongziOwner", owner.getUUID());
      data.putInt("SoldarelZongziTameTicks", TAME_DURATION);
      fish.level()
         .playSound(null, fish.getX(), fish.getY(), fish.getZ(), SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.65F, 1.6F);
   }

   /**
    * The real hit point and shot direction set where the fish clings. There is no isBiting check
    * here, so this replaces any current bite.
    */
   public static void startBiteFromProjectile(AbstractFish fish, LivingEntity target, Vec3 hitLocation, Vec3 shotDirection) {
      if (isTamed(fish)) {
         startBite(fish, target, hitLocation, shotDirection);
      }
   }

   /**
    * Picks a random clinging spot: x at ±0.18–0.44 from centre, y at 0.18, 0.40, 0.62 or 0.84 of
    * the target's height, z within ±0.21. Vec3.ZERO turns off the push-out in biteOffsetForHit.
    */
   private static void startBite(AbstractFish fish, LivingEntity target) {
      Vec3 randomSide = new Vec3(
         (fish.getRandom().nextBoolean() ? 1.0 : -1.0) * (0.18 + fish.getRandom().nextDouble() * 0.26),
         target.getBbHeight() * (0.18 + fish.getRandom().nextInt(4) * 0.22),
         (fish.getRandom().nextDouble() - 0.5) * 0.42
      );
      startBite(fish, target, target.position().add(randomSide), Vec3.ZERO);
   }

   /**
    * The offset is stored relative to the target's feet, and maintainBite adds it back every tick.
    * Turning off physics and gravity lets the fish hang at that spot even out of water.
    */
   private static void startBite(AbstractFish fish, LivingEntity target, Vec3 hitLocation, Vec3 shotDirection) {
      CompoundTag data = fish.getPersistentData();
      data.putUUID("SoldarelZongziBiteTarget", target.getUUID());
      Vec3 offset = biteOffsetForHit(target, hitLocation, shotDirection);
      data.putDouble("SoldarelZongziBiteOffsetX", offset.x);
      data.putDouble("SoldarelZongziBiteOffsetY", offset.y);
      data.putDouble("SoldarelZongziBiteOffsetZ", offset.z);
      fish.noPhysics = true;
      fish.setNoGravity(true);
      fish.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.NEUTRAL, 0.6F, 1.7F);
   }

   /**
    * While the target is alive and the fish is still tamed, the fish is pinned in place with zero
    * velocity and faces the target's eyes. Otherwise the bite is cleared.
    */
   private static void maintainBite(AbstractFish fish, ServerPlayer owner) {
      if (!(fish.level() instanceof ServerLevel level)) {
         return;
      }

      CompoundTag data = fish.getPersistentData();
      Entity targetEntity = level.getEntity(data.getUUID("SoldarelZongziBiteTarget"));
      if (targetEntity instanceof LivingEntity target && target.isAlive() && isTamed(fish)) {
         Vec3 offset = new Vec3(
            data.getDouble("SoldarelZongziBiteOffsetX"),
            data.getDouble("SoldarelZongziBiteOffsetY"),
            data.getDouble("SoldarelZongziBiteOffsetZ")
         );
         // Keep the fish pinned to its bite spot on the target
         Vec3 bitePos = target.position().add(offset);
         fish.noPhysics = true;
         fish.teleportTo(bitePos.x, bitePos.y, bitePos.z);
         fish.setDeltaMovement(Vec3.ZERO);
         fish.setNoGravity(true);
         fish.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
         // A fish with Weakness also makes a mob that was targeting it drop that target.
         if (fish.hasEffect(MobEffects.WEAKNESS) && target instanceof Mob mob && mob.getTarget() == fish) {
            mob.setTarget(null);
         }

         // Bites every 20 fish ticks. Particles still show when damage is 0 (Weakness), but the
         // bite sound plays only when damage is dealt.
         if (fish.tickCount % 20 == 0) {
            float damage = biteDamage(fish);
            if (damage > 0.0F) {
               target.hurt(fish.damageSources().mobAttack(fish), damage);
            }
            level.sendParticles(
               new ItemParticleOption(ParticleTypes.ITEM, new ItemStack((ItemLike) Soldarel.SAVORY_ZONGZI.get())),
               bitePos.x,
               bitePos.y,
               bitePos.z,
               6,
               0.08,
               0.08,
               0.08,
               0.03
            );
            if (damage > 0.0F) {
               level.playSound(null, bitePos.x, bitePos.y, bitePos.z, SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 0.45F, 1.5F);
            }
         }

         // Every 5 ticks the bitten target is nudged toward the nearest zongzi.
         if (fish.tickCount % 5 == 0) {
            pushTargetTowardNearbyZongzi(level, target);
         }
      } else {
         clearBite(fish);
      }
   }

   /**
    * Ending tameness also ends any bite, so physics and gravity come back.
    */
   private static void clearTame(AbstractFish fish) {
      CompoundTag data = fish.getPersistentData();
      data.remove("SoldarelZongziOwner");
      data.remove("SoldarelZongziTameTicks");
      clearBite(fish);
   }

   private static void clearBite(AbstractFish fish) {
      CompoundTag data = fish.getPersistentData();
      data.remove("SoldarelZongziBiteTarget");
      data.remove("SoldarelZongziBiteOffsetX");
      data.remove("SoldarelZongziBiteOffsetY");
      data.remove("SoldarelZongziBiteOffsetZ");
      fish.noPhysics = false;
      fish.setNoGravity(false);
      // A small -0.08 vertical kick starts the released fish falling instead of hanging in place.
      fish.setDeltaMovement(fish.getDeltaMovement().add(0.0, -0.08, 0.0));
   }

   public static boolean isTamedFish(AbstractFish fish) {
      return isTamed(fish);
   }

   /**
    * True only for one of the four fish buckets whose entity data holds an owner UUID and an int
    * tick count, the same keys isTamed checks.
    */
   public static boolean isTamedFishBucket(ItemStack stack) {
      if (fishTypeForBucket(stack) == null) {
         return false;
      } else {
         CustomData data = stack.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY);
         CompoundTag tag = data.copyTag();
         return tag.hasUUID("SoldarelZongziOwner") && tag.contains("SoldarelZongziTameTicks", 3);
      }
   }

   /**
    * Copies the owner, the tick count (at least 1) and active effects into the bucket. Bite state
    * is not copied.
    */
   public static void writeTameToBucket(AbstractFish fish, ItemStack bucket) {
      if (isTamed(fish)) {
         CompoundTag fishData = fish.getPersistentData();
         CustomData.update(DataComponents.BUCKET_ENTITY_DATA, bucket, tag -> {
            tag.putUUID("SoldarelZongziOwner", fishData.getUUID("SoldarelZongziOwner"));
            tag.putInt("SoldarelZongziTameTicks", Math.max(1, fishData.getInt("SoldarelZongziTameTicks")));
            saveActiveEffects(fish, tag);
         });
      }
   }

   public static void applyTameFromBucket(AbstractFish fish, ItemStack bucket) {
      CustomData data = bucket.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY);
      applyTameFromBucketTag(fish, data.copyTag());
   }

   /**
    * Needs the same two keys as isTamed. The floor of 1 keeps the fish tamed at least until its
    * next tick.
    */
   public static void applyTameFromBucketTag(AbstractFish fish, CompoundTag tag) {
      if (tag.hasUUID("SoldarelZongziOwner") && tag.contains("SoldarelZongziTameTicks", 3)) {
         CompoundTag fishData = fish.getPersistentData();
         fishData.putUUID("SoldarelZongziOwner", tag.getUUID("SoldarelZongziOwner"));
         fishData.putInt("SoldarelZongziTameTicks", Math.max(1, tag.getInt("SoldarelZongziTameTicks")));
         loadActiveEffects(fish, tag);
      }
   }

   /**
    * True for a biting fish that has Weakness. biteDamage returns 0 for such a fish.
    */
   public static boolean isNonDamagingBitingFish(LivingEntity entity) {
      return entity instanceof AbstractFish fish && isBiting(fish) && fish.hasEffect(MobEffects.WEAKNESS);
   }

   /**
    * Any other stack returns null, which isTamedFishBucket treats as not a fish bucket.
    */
   public static EntityType<? extends AbstractFish> fishTypeForBucket(ItemStack stack) {
      if (stack.is(Items.COD_BUCKET)) {
         return EntityType.COD;
      } else if (stack.is(Items.SALMON_BUCKET)) {
         return EntityType.SALMON;
      } else if (stack.is(Items.TROPICAL_FISH_BUCKET)) {
         return EntityType.TROPICAL_FISH;
      } else {
         return stack.is(Items.PUFFERFISH_BUCKET) ? EntityType.PUFFERFISH : null;
      }
   }

   private static boolean isTamed(AbstractFish fish) {
      // Tag type 3 is an int tag
      return fish.getPersistentData().hasUUID("SoldarelZongziOwner") && fish.getPersistentData().contains("SoldarelZongziTameTicks", 3);
   }

   /**
    * Biting depends only on the target UUID. The three offset keys are always written and removed
    * together with it.
    */
   private static boolean isBiting(AbstractFish fish) {
      return fish.getPersistentData().hasUUID("SoldarelZongziBiteTarget");
   }

   private static boolean isZongzi(ItemStack stack) {
      return stack.is(Soldarel.SWEET_ZONGZI.get()) || stack.is(Soldarel.SAVORY_ZONGZI.get());
   }

   /**
    * The offset from the target's feet is clamped horizontally to ±max(0.14, 0.55×width) and
    * vertically to 12–92% of height. Example: width 0.6 gives a half width of 0.33, so an x of 0.5
    * becomes 0.33; height 1.8 limits y to 0.216–1.656.
    */
   private static Vec3 biteOffsetForHit(LivingEntity target, Vec3 hitLocation, Vec3 shotDirection) {
      Vec3 offset = hitLocation.subtract(target.position());
      double halfWidth = Math.max(0.14, target.getBbWidth() * 0.55);
      double x = Mth.clamp(offset.x, -halfWidth, halfWidth);
      double z = Mth.clamp(offset.z, -halfWidth, halfWidth);
      // A hit near the center gets pushed out to the side the shot came from
      if (x * x + z * z < 0.012 && shotDirection.lengthSqr() > 0.001) {
         Vec3 fromShot = shotDirection.normalize().scale(-halfWidth);
         x = fromShot.x;
         z = fromShot.z;
      }

      double y = Mth.clamp(offset.y, target.getBbHeight() * 0.12, Math.max(target.getBbHeight() * 0.12, target.getBbHeight() * 0.92));
      return new Vec3(x, y, z);
   }

   /**
    * Base damage is 3, plus 1.5 per Strength level, so Strength II (amplifier 1) gives 6. Weakness
    * makes it 0.
    */
   private static float biteDamage(AbstractFish fish) {
      if (fish.hasEffect(MobEffects.WEAKNESS)) {
         return 0.0F;
      } else {
         float damage = 3.0F;
         MobEffectInstance strength = fish.getEffect(MobEffects.DAMAGE_BOOST);
         if (strength != null) {
            damage += 1.5F * (strength.getAmplifier() + 1);
         }

         return Math.max(0.5F, damage);
      }
   }

   /**
    * If the fish has no effects, any older list is removed, so stale effects are not restored
    * later.
    */
   private static void saveActiveEffects(AbstractFish fish, CompoundTag tag) {
      if (fish.getActiveEffects().isEmpty()) {
         tag.remove("SoldarelZongziActiveEffects");
      } else {
         ListTag effects = new ListTag();

         for (MobEffectInstance effect : fish.getActiveEffects()) {
            effects.add(effect.save());
         }

         tag.put("SoldarelZongziActiveEffects", effects);
      }
   }

   private static void loadActiveEffects(AbstractFish fish, CompoundTag tag) {
      // Tag type 9 is a list, 10 a compound
      if (tag.contains("SoldarelZongziActiveEffects", 9)) {
         // Entries that MobEffectInstance.load cannot read come back null and are skipped.
         ListTag effects = tag.getList("SoldarelZongziActiveEffects", 10);

         for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
            if (effect != null) {
               fish.addEffect(effect);
            }
         }
      }
   }

   /**
    * Finds the live zongzi nearest the target within 10 blocks and pushes the target 0.16 toward
    * it, plus 0.04 upward. No push happens within about 0.22 blocks (0.05 squared). The direction
    * is normalized in 3D but only x and z are used, so a height difference weakens the sideways
    * push. hurtMarked makes the server sync the velocity change.
    */
   private static void pushTargetTowardNearbyZongzi(ServerLevel level, LivingEntity target) {
      List<ItemEntity> zongzi = level.getEntitiesOfClass(
         ItemEntity.class, target.getBoundingBox().inflate(10.0), item -> item.isAlive() && isZongzi(item.getItem())
      );
      if (!zongzi.isEmpty()) {
         zongzi.sort(Comparator.comparingDouble(item -> item.distanceToSqr(target)));
         Vec3 push = zongzi.get(0).position().subtract(target.position());
         if (!(push.lengthSqr() < 0.05)) {
            push = push.normalize().scale(0.16);
            target.push(push.x, 0.04, push.z);
            target.hurtMarked = true;
         }
      }
   }

   /**
    * First choice is the mob the owner last hurt, then the mob that last hurt the owner. Each must
    * be alive and within 8 blocks of the owner.
    */
   private static LivingEntity currentOwnerTarget(ServerPlayer owner) {
      LivingEntity target = owner.getLastHurtMob();
      if (target != null && target.isAlive() && target.distanceToSqr(owner) <= 64.0) {
         return target;
      } else {
         target = owner.getLastHurtByMob();
         return target != null && target.isAlive() && target.distanceToSqr(owner) <= 64.0 ? target : null;
      }
   }

   /**
    * Sets a pathfinding goal and also gives a direct 0.035 push toward the point, halved
    * vertically. There is no push within 0.1 blocks.
    */
   private static void moveFishToward(AbstractFish fish, Vec3 pos, double speed) {
      fish.getNavigation().moveTo(pos.x, pos.y, pos.z, speed);
      Vec3 push = pos.subtract(fish.position());
      if (push.lengthSqr() > 0.01) {
         push = push.normalize().scale(0.035);
         fish.push(push.x, push.y * 0.5, push.z);
      }
   }

   /**
    * Steps 1 to 8 blocks along the horizontal line toward the owner, checking heights −2 to +2 for
    * water. Only the height loop breaks, so the result is the farthest step that has water, at the
    * lowest water block found there. If no water is found, navigation stops.
    */
   private static void moveFishTowardWaterNearOwner(AbstractFish fish, ServerPlayer owner) {
      Vec3 horizontal = new Vec3(owner.getX() - fish.getX(), 0.0, owner.getZ() - fish.getZ());
      if (horizontal.lengthSqr() < 0.01) {
         fish.getNavigation().stop();
      } else {
         Vec3 direction = horizontal.normalize();
         BlockPos best = null;

         for (int distance = 1; distance <= 8; distance++) {
            double x = fish.getX() + direction.x * distance;
            double z = fish.getZ() + direction.z * distance;

            for (int dy = -2; dy <= 2; dy++) {
               BlockPos pos = BlockPos.containing(x, fish.getY() + dy, z);
               if (fish.level().getFluidState(pos).is(FluidTags.WATER)) {
                  best = pos;
                  break;
               }
            }
         }

         if (best != null) {
            moveFishToward(fish, Vec3.atCenterOf(best), 1.15);
         } else {
            fish.getNavigation().stop();
         }
      }
   }
}

/*
 * Turns a whip swing into a fan-shaped sweep that can hit several entities at once. performSweep
 * starts a short animation by writing a custom model value and a tick counter onto the stack, and
 * inventoryTick counts that counter down frame by frame. On the server, findTargets collects
 * entities inside a cone in front of the player, and each one is handled by kind. Toy tops receive
 * kinetic energy, and subclasses may claim living targets through onHitLiving. Owned pets take
 * token damage and are calmed, while any other living target is damaged at full charge or pushed
 * away when the swing is weak. afterBlockHit runs a sweep only at near-full charge.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LeatherWhipItem extends Item {
    /**
     * Starting value of the animation counter, in ticks.
     */
    public static final int ATTACK_ANIMATION_TICKS = 5;
    /**
     * Number of model frames spread across those ticks.
     */
    private static final int ATTACK_FRAMES = 7;
    private static final int BLOCK_HIT_COOLDOWN_TICKS = 6;
    protected static final float SWEEP_DAMAGE = 4.0F;
    /**
     * Damage dealt to a pet owned by the swinging player, in place of the normal sweep damage.
     */
    private static final float OWNED_PET_DAMAGE = 1.0F;

    public LeatherWhipItem(Properties properties) {
        super(properties);
    }

    public static ItemAttributeModifiers createAttributes() {
        return createAttributes(SWEEP_DAMAGE);
    }

    /**
     * The attack speed modifier of -2.6 is added to the player's base speed of 4.0, which leaves
     * 1.4 attacks per second.
     */
    public static ItemAttributeModifiers createAttributes(double attackDamage) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        BASE_ATTACK_DAMAGE_ID,
                        attackDamage,
                        AttributeModifier.Operation.ADD_VALUE
                ), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                        BASE_ATTACK_SPEED_ID,
                        -2.6D,
                        AttributeModifier.Operation.ADD_VALUE
                ), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false means a player holding the whip cannot break blocks with it.
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        Integer ticks = stack.get(Soldarel.WHIP_ATTACK_TICKS.get());
        // No counter on the stack means no animation is running.
        if (ticks == null) {
            return;
        }

        // The counter only advances while the whip is selected. Starting from 5, it becomes 4, 3,
        // 2 and 1 on successive ticks, and a value of 1, or deselecting the whip, falls through to
        // the cleanup below.
        if (ticks > 1 && isSelected) {
            int nextTicks = ticks - 1;
            stack.set(Soldarel.WHIP_ATTACK_TICKS.get(), nextTicks);
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(modelForTicks(nextTicks)));
            return;
        }

        stack.remove(Soldarel.WHIP_ATTACK_TICKS.get());
        CustomModelData modelData = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // Only model values in the animation range (the base frame up to six above it) are
        // removed, so any other custom model data on the stack is left alone.
        if (modelData != null && modelData.value() >= 905242 && modelData.value() < 905249) {
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
        }
    }

    public static boolean performSweep(Player player, boolean fromEntityHit) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof LeatherWhipItem whip)) {
            return false;
        }

        // While on cooldown the whip still animates and swings, but it hits nothing and costs no
        // durability. It reports true so the click still counts as handled.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            // Still play the attack animation while the whip is on cooldown.
            triggerAnimation(stack);
            player.swing(InteractionHand.MAIN_HAND, true);
            return true;
        }

        // A charge of 0.9 or more counts as a full-strength swing. The raw charge is still passed
        // to toy tops.
        float charge = player.getAttackStrengthScale(0.5F);
        boolean fullStrength = charge >= 0.9F;
        triggerAnimation(stack);
        player.swing(InteractionHand.MAIN_HAND, true);

        // Target search, damage, sound, particles and durability all happen only on the server.
        // The client side only sets up the animation and the swing.
        if (!player.level().isClientSide()) {
            List<Entity> targets = findTargets(player);

            boolean hitAnything = false;
            for (Entity target : targets) {
                // Tops are hit whatever the charge, and they always count as a hit.
                if (target instanceof ToyTopEntity top) {
                    whip.onHitTop(player, stack, top, charge);
                    hitAnything = true;
                } else if (target instanceof LivingEntity living && living.isAlive()) {
                    // The subclass hook gets the first claim on each living target. The default
                    // returns false, so the built-in handling below applies.
                    if (whip.onHitLiving(player, stack, living, fullStrength)) {
                        hitAnything = true;
                    } else if (isOwnedByPlayer(living, player)) {
                        living.hurt(player.damageSources().playerAttack(player), OWNED_PET_DAMAGE);
                        living.setLastHurtByMob(null);
                        living.setLastHurtByPlayer(null);
                        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, false, true));
                        if (living instanceof Mob mob) {
                            mob.setTarget(null);
                            mob.getNavigation().stop();
                        }
                        hitAnything = true;
                    } else if (fullStrength) {
                        living.hurt(player.damageSources().playerAttack(player), whip.getSweepDamage(stack));
                        hitAnything = true;
                    } else {
                        // A weak swing shoves the target horizontally away from the player by 0.35
                        // with a small lift of 0.04. The length check avoids normalizing a
                        // near-zero vector when the two positions coincide.
                        Vec3 push = living.position().subtract(player.position());
                        if (push.lengthSqr() > 0.001D) {
                            push = new Vec3(push.x, 0.0D, push.z).normalize();
                            living.push(push.x * 0.35D, 0.04D, push.z * 0.35D);
                            // Marking hurtMarked makes the server send the new velocity to
                            // clients.
                            living.hurtMarked = true;
                        }
                        hitAnything = true;
                    }
                }
            }

            Level level = player.level();
            // The sound is louder when something was hit, and its pitch is lower on a
            // full-strength swing.
            playWhipSound(level, player.getX(), player.getY(), player.getZ(), hitAnything ? 0.95F : 0.65F, fullStrength ? 1.15F : 1.35F);

            if (level instanceof ServerLevel serverLevel) {
                // The particle sits 2.1 blocks ahead of the eyes along the look direction and is
                // lowered by 0.25.
                Vec3 center = player.getEyePosition().add(player.getLookAngle().scale(2.1D));
                // Use the sweep effect as the whip arc visual.
                serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y - 0.25D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }

            // Durability drops by one only when the sweep touched at least one target.
            if (hitAnything) {
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }

            // Reset the attack charge after each sweep.
            player.resetAttackStrengthTicker();
        }
        // Returns true whenever a whip is in the main hand, on both client and server.
        return true;
    }

    public static void afterBlockHit(Player player) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof LeatherWhipItem)) {
            return;
        }
        // Requires a (nearly) fully charged attack
        if (player.getAttackStrengthScale(0.5F) < 0.9F) {
            return;
        }
        // The charge was just checked against the same 0.9 threshold, so this sweep runs at full
        // strength unless the whip is on cooldown.
        performSweep(player, false);
    }

    /**
     * Gets its result from the player's bounding box, inflated by the configured range
     * horizontally and by 1.6 vertically, excluding the player. It keeps live non-spectators whose
     * mid-height point lies between 0.15 and range from the eyes and within half the configured
     * angle of the look direction. For example, an angle of 90 gives a half-angle of 45 and a
     * cosine of about 0.707. An entity whose position is within one block of the player's position
     * passes regardless of direction.
     */
    private static List<Entity> findTargets(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double range = SoldarelConfig.COMMON.leatherWhipSweepRange.get();
        double halfAngle = Math.toRadians(SoldarelConfig.COMMON.leatherWhipSweepAngleDegrees.get() * 0.5D);
        double fanCos = Math.cos(halfAngle);
        AABB box = player.getBoundingBox().inflate(range, 1.6D, range);
        return player.level().getEntities(player, box, entity -> {
                    if (!entity.isAlive() || entity.isSpectator()) {
                        return false;
                    }
                    Vec3 to = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D).subtract(eye);
                    double distance = to.length();
                    if (distance > range || distance < 0.15D) {
                        return false;
                    }
                    double dot = to.normalize().dot(look);
                    return dot >= fanCos || player.distanceToSqr(entity) < 1.0D;
                });
    }

    private static boolean isOwnedByPlayer(LivingEntity living, Player player) {
        // An entity with no owner fails the check, because equals returns false for a null UUID.
        return living instanceof OwnableEntity ownable && player.getUUID().equals(ownable.getOwnerUUID());
    }

    /**
     * Hook for subclasses, alongside onHitTop and onHitLiving, used by performSweep.
     */
    protected float getSweepDamage(ItemStack stack) {
        return SWEEP_DAMAGE;
    }

    protected void onHitTop(Player player, ItemStack stack, ToyTopEntity top, float strength) {
        top.addKineticFromWhip(player, strength);
    }

    protected boolean onHitLiving(Player player, ItemStack stack, LivingEntity living, boolean fullStrength) {
        return false;
    }

    /**
     * Also true for subclasses of the whip.
     */
    public static boolean isWhipLike(ItemStack stack) {
        return stack.getItem() instanceof LeatherWhipItem;
    }

    public static void playWhipSound(Level level, double x, double y, double z, float volume, float pitch) {
        // A null player makes the sound play for everyone nearby, including the swinging player.
        level.playSound(null, x, y, z, Soldarel.WHIP_ATTACK_SOUND.get(), SoundSource.PLAYERS, volume, pitch);
    }

    private static void triggerAnimation(ItemStack stack) {
        // Shows the base frame and starts the counter at ATTACK_ANIMATION_TICKS.
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(905242));
        stack.set(Soldarel.WHIP_ATTACK_TICKS.get(), ATTACK_ANIMATION_TICKS);
    }

    private static int modelForTicks(int ticks) {
        // Maps the remaining ticks to a frame. With 4 remaining, elapsed is 1 and the frame is
        // 1*7/5 = 1. With 3 the frame is 2, with 2 it is 21/5 = 4, and with 1 it is 28/5 = 5.
        // Frame 0 comes from triggerAnimation.
        int elapsed = Mth.clamp(ATTACK_ANIMATION_TICKS - ticks, 0, ATTACK_ANIMATION_TICKS - 1);
        int frame = Mth.clamp(elapsed * ATTACK_FRAMES / ATTACK_ANIMATION_TICKS, 0, ATTACK_FRAMES - 1);
        return 905242 + frame;
    }
}

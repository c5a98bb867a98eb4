/*
 * Defines a flip-flop item that can be worn on the feet, swung as a weapon, or held and released
 * to throw a copy of itself as a projectile. A dirt counter is stored as a data component on the
 * stack. It rises while the item is worn and drives the tooltip, the custom model data, smoke and
 * item particles, and a push that drives living entities away from a heavily soiled dropped
 * flip-flop. Every setter that changes dirt or variant calls refreshModelData, so the model value
 * always follows the current stage and variant.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FlipFlopItem extends Item implements Equipable {
    /**
     * Charge reaches full strength after 40 held ticks; for example, 20 ticks gives a charge of
     * 0.5.
     */
    public static final int MAX_CHARGE_TICKS = 40;
    /**
     * A release before 8 held ticks does nothing at all: no throw, no durability loss and no stat.
     */
    public static final int MIN_THROW_TICKS = 8;
    /**
     * Dirt cap; worn dirt rises one point per 20 game ticks, so 12000 points takes 240000 ticks of
     * wear to reach.
     */
    public static final int MAX_DIRT = 12000;

    public FlipFlopItem(Properties properties) {
        super(properties);
    }

    /**
     * In the main hand the item adds 2 attack damage and lowers attack speed by 2.2; on the feet
     * it adds 1 armor and multiplies total movement speed by 1.05.
     */
    public static ItemAttributeModifiers createAttributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 2.0D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.2D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ARMOR, new AttributeModifier(Soldarel.id("flip_flop_armor"), 1.0D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.FEET)
                .add(Attributes.MOVEMENT_SPEED, new AttributeModifier(Soldarel.id("flip_flop_speed"), 0.05D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.FEET)
                .build();
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.FEET;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // This very long duration keeps the use running until release; releaseUsing subtracts the
        // remaining time from it to count how many ticks were held.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only starts the charge; the throw itself happens in releaseUsing.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Each successful hit costs one durability point from the main-hand slot.
        stack.hurtAndBreak(1, attacker, EquipmentSlot.MAINHAND);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }

        // Example: with timeLeft 71970, usedTicks is 30, which passes the 8-tick minimum.
        int usedTicks = getUseDuration(stack, entity) - timeLeft;
        if (usedTicks < MIN_THROW_TICKS) {
            return;
        }

        // Tracing 30 ticks: charge is 30/40 = 0.75, throw speed is (0.8 + 0.75 * 1.7) * 0.7 =
        // 1.4525, and sound pitch is 1.1875; 60 ticks clamps to 1.0, giving speed 1.75.
        float charge = Mth.clamp(usedTicks / (float) MAX_CHARGE_TICKS, 0.0F, 1.0F);
        InteractionHand hand = entity.getUsedItemHand();

        if (!level.isClientSide()) {
            // Durability is paid before throwing; if that breaks the stack, the method returns
            // without a projectile and without the server-side stat.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            if (stack.isEmpty()) {
                return;
            }

            // The projectile carries a one-item copy so dirt and variant travel with it; for
            // players with infinite materials it drops nothing, and their hand is also left
            // unchanged below, so nothing is duplicated.
            ItemStack thrownStack = stack.copyWithCount(1);
            ThrownFlipFlop projectile = new ThrownFlipFlop(level, player, thrownStack, charge);
            projectile.setDropsItem(!player.hasInfiniteMaterials());
            projectile.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, (0.8F + charge * 1.7F) * 0.7F, 0.8F);
            level.addFreshEntity(projectile);

            level.playSound(null, player.getX(), player.getY(), player.getZ(), Soldarel.FLIP_FLOP_THROW_SOUND.get(), SoundSource.PLAYERS, 0.9F, 1.0F + charge * 0.25F);
            if (!player.hasInfiniteMaterials()) {
                player.setItemInHand(hand, ItemStack.EMPTY);
            }
        }
        // Reached on the client for any release past the minimum, and on the server only when the
        // stack survived the durability cost.
        player.awardStat(Stats.ITEM_USED.get(this));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.soldarel.flip_flop.dirt." + getDirtDescriptionKey(stack)).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Runs only on the server and only when the feet slot holds a flip-flop; dirt is added when
     * the world game time is a multiple of 20, not per entity.
     */
    public static void afterLivingTick(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        ItemStack feet = entity.getItemBySlot(EquipmentSlot.FEET);
        if (!feet.is(Soldarel.FLIP_FLOP.get())) {
            return;
        }

        if (level.getGameTime() % 20L == 0L) {
            addDirt(feet, 1);
        }

        int stage = getDirtStage(feet);
        // Per tick, particles appear with an 8% chance at stage 1 and 16% at stage 2; each burst
        // spawns as many particles as the stage number.
        if (stage > 0 && level.random.nextFloat() < 0.08F * stage) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, feet), entity.getX(), entity.getY() + 0.12D, entity.getZ(), stage, 0.25D, 0.08D, 0.25D, 0.02D);
            level.sendParticles(ParticleTypes.SMOKE, entity.getX(), entity.getY() + 0.1D, entity.getZ(), stage, 0.18D, 0.03D, 0.18D, 0.01D);
        }
    }

    // A very dirty dropped flip-flop drives nearby creatures away.
    public static void afterItemEntityTick(ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        // Acts only above a 0.6 dirt ratio, which means more than 7200 dirt.
        if (!stack.is(Soldarel.FLIP_FLOP.get()) || getDirtRatio(stack) <= 0.6F || !(itemEntity.level() instanceof ServerLevel level)) {
            return;
        }

        // Example: 12000 dirt gives ratio 1.0, radius 5.0 and force 0.09; 9000 dirt gives ratio
        // 0.75, radius 4.375 and force 0.07625.
        double radius = 2.5D + getDirtRatio(stack) * 2.5D;
        double force = 0.035D + getDirtRatio(stack) * 0.055D;
        // The distance filter leaves out entities within 0.1 blocks, whose away direction would be
        // undefined.
        List<LivingEntity> affected = level.getEntitiesOfClass(LivingEntity.class, itemEntity.getBoundingBox().inflate(radius), living -> living.isAlive() && living.distanceToSqr(itemEntity) > 0.01D);

        for (LivingEntity living : affected) {
            // The vector is horizontal only; an entity almost directly above or below the item is
            // skipped.
            Vec3 away = new Vec3(living.getX() - itemEntity.getX(), 0.0D, living.getZ() - itemEntity.getZ());
            if (away.lengthSqr() < 0.001D) {
                continue;
            }
            away = away.normalize();
            // The atan2 angle is converted to degrees and shifted by 90 to match the entity yaw
            // convention, so each entity turns to face away from the item.
            float yaw = (float) (Math.atan2(away.z, away.x) * (180.0D / Math.PI)) - 90.0F;
            living.setYRot(yaw);
            living.setYHeadRot(yaw);
            living.yBodyRot = yaw;
            if (living instanceof Mob mob) {
                // Mobs drop their current target and path toward a point radius + 2 blocks further
                // along the away direction, at 1.35 times speed.
                Vec3 escape = living.position().add(away.scale(radius + 2.0D));
                mob.setTarget(null);
                mob.getLookControl().setLookAt(escape.x, living.getEyeY(), escape.z);
                mob.getNavigation().moveTo(escape.x, escape.y, escape.z, 1.35D);
            }
            // Every tick the entity also gets a small upward nudge and a horizontal shove scaled
            // by force.
            living.push(away.x * force, 0.02D, away.z * force);
        }

        if (level.getGameTime() % 8L == 0L) {
            // Every 8 game ticks, 1 to 3 smoke particles appear, rising with the dirt stage.
            int count = 1 + getDirtStage(stack);
            level.sendParticles(ParticleTypes.SMOKE, itemEntity.getX(), itemEntity.getY() + 0.15D, itemEntity.getZ(), count, 0.18D, 0.08D, 0.18D, 0.01D);
        }
    }

    public static int getDirt(ItemStack stack) {
        // A stack without the component counts as clean, with 0 dirt.
        return stack.getOrDefault(Soldarel.FLIP_FLOP_DIRT.get(), 0);
    }

    public static int getVariant(ItemStack stack) {
        // Stored values outside 0..1 are read as the nearest bound.
        return Mth.clamp(stack.getOrDefault(Soldarel.FLIP_FLOP_VARIANT.get(), 0), 0, 1);
    }

    public static float getDirtRatio(ItemStack stack) {
        return Mth.clamp(getDirt(stack) / (float) MAX_DIRT, 0.0F, 1.0F);
    }

    /**
     * Stage 0 is below 4000 dirt, stage 1 runs from 4000, and stage 2 runs from 8000.
     */
    public static int getDirtStage(ItemStack stack) {
        int dirt = getDirt(stack);
        if (dirt >= 8000) {
            return 2;
        }
        if (dirt >= 4000) {
            return 1;
        }
        return 0;
    }

    public static void addDirt(ItemStack stack, int amount) {
        // The sum is clamped to 0..12000, so a negative amount lowers dirt without going below
        // zero.
        int dirt = Mth.clamp(getDirt(stack) + amount, 0, MAX_DIRT);
        stack.set(Soldarel.FLIP_FLOP_DIRT.get(), dirt);
        refreshModelData(stack);
    }

    public static boolean cleanOneStage(ItemStack stack) {
        int dirt = getDirt(stack);
        if (dirt <= 0) {
            return false;
        }
        // Removes 4000 points, clamped at zero; for example, 9500 becomes 5500 (stage 2 to 1) and
        // 3000 becomes 0. The method returns false only when dirt was already 0 or less.
        int cleaned = Mth.clamp(dirt - 4000, 0, MAX_DIRT);
        stack.set(Soldarel.FLIP_FLOP_DIRT.get(), cleaned);
        refreshModelData(stack);
        return cleaned != dirt;
    }

    public static void randomizeVariant(ItemStack stack, RandomSource random) {
        setVariant(stack, random.nextBoolean() ? 1 : 0);
    }

    public static void setVariant(ItemStack stack, int variant) {
        stack.set(Soldarel.FLIP_FLOP_VARIANT.get(), Mth.clamp(variant, 0, 1));
        refreshModelData(stack);
    }

    /**
     * Must run after any dirt or variant change, or the model keeps showing the old stage.
     */
    public static void refreshModelData(ItemStack stack) {
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(getModelData(stack)));
    }

    // Tens digit selects the variant, ones digit the dirt stage.
    private static int getModelData(ItemStack stack) {
        // Example: variant 1 at stage 2 gives 12.
        return getVariant(stack) * 10 + getDirtStage(stack);
    }

    /**
     * The tooltip thresholds differ from the stages: 5000 dirt is stage 1 but reads as "dusty".
     */
    private static String getDirtDescriptionKey(ItemStack stack) {
        int dirt = getDirt(stack);
        if (dirt >= 9000) {
            return "filthy";
        }
        if (dirt >= 6000) {
            return "dirty";
        }
        if (dirt >= 2400) {
            return "dusty";
        }
        return "clean";
    }
}

/*
 * Item that, when used, throws a spray of seven sticky rice projectiles from the player's eyes and
 * loses one durability per throw. The server side spawns the projectiles, plays the throw sound
 * and rice particles, turns a used-up item back into a plain bowl and applies an eight-tick
 * cooldown; both sides award the use stat.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class RiceBowlItem extends Item {
    /**
     * Cooldown after each throw, in ticks.
     */
    public static final int SCATTER_ANIMATION_TICKS = 8;
    private static final int PELLETS = 7;

    public RiceBowlItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            scatterRice((ServerLevel) level, player);
            // Durability drops by one per throw; once it breaks, the stack is empty and is
            // replaced by a bowl in the same hand.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            if (stack.isEmpty()) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1.0F, 2.0F);
                stack = new ItemStack(Items.BOWL);
                player.setItemInHand(hand, stack);
            }
            player.swing(hand, true);
            player.getCooldowns().addCooldown(this, SCATTER_ANIMATION_TICKS);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static void scatterRice(ServerLevel level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        ItemStack particleStack = new ItemStack(Soldarel.GLUTINOUS_RICE.get());
        for (int i = 0; i < PELLETS; i++) {
            StickyRiceProjectile projectile = new StickyRiceProjectile(level, player);
            // Each pellet starts 0.35 blocks ahead along the look vector and 0.15 below eye
            // height.
            projectile.setPos(eye.x + look.x * 0.35, eye.y - 0.15 + look.y * 0.35, eye.z + look.z * 0.35);
            // Random spread is up to ±9 degrees of yaw and ±5 degrees of pitch; speed ranges from
            // 1.15 to 1.33, with 6.5 extra inaccuracy on top.
            float yaw = player.getYRot() + (level.random.nextFloat() - 0.5F) * 18.0F;
            float pitch = player.getXRot() + (level.random.nextFloat() - 0.5F) * 10.0F;
            projectile.shootFromRotation(player, pitch, yaw, 0.0F, 1.15F + level.random.nextFloat() * 0.18F, 6.5F);
            level.addFreshEntity(projectile);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.9F, 1.45F);
        // A burst of 18 rice item particles appears 0.7 blocks in front of the eyes.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, particleStack),
                eye.x + look.x * 0.7, eye.y - 0.2 + look.y * 0.7, eye.z + look.z * 0.7,
                18, 0.28, 0.16, 0.28, 0.05);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // The durability bar is drawn in one fixed colour, RGB 64, 142, 255.
        return Mth.color(64, 142, 255);
    }
}

/*
 * Implements a drinkable bottle whose food values and effects depend on one pesticide flag fixed
 * at construction. food(pesticide) builds the FoodProperties passed to the superclass, so eating
 * is handled by vanilla food logic, while the overrides set a drink animation and a 32-tick use
 * time. finishUsingItem returns the empty bottle for non-player drinkers as well. Only the
 * pesticide variant reacts to use on a block, acting as bone meal and then turning the held drink
 * into a glass bottle.
 */
package com.soldarel.content.drinks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public final class BeverageItem extends Item {
    /**
     * 100 ticks is 5 seconds at 20 ticks per second; amplifier 9 means Poison level X.
     */
    public static final int PESTICIDE_POISON_TICKS = 100;
    public static final int PESTICIDE_POISON_AMPLIFIER = 9;

    private final boolean pesticide;

    public BeverageItem(Properties properties) {
        this(properties, false);
    }

    public BeverageItem(Properties properties, boolean pesticide) {
        super(properties.food(food(pesticide)));
        this.pesticide = pesticide;
    }

    private static FoodProperties food(boolean pesticide) {
        // Normal drinks give 3 nutrition with a modifier of 1/3, which vanilla's nutrition ×
        // modifier × 2 formula turns into 2 saturation; pesticide gives none.
        FoodProperties.Builder food = new FoodProperties.Builder()
                .nutrition(pesticide ? 0 : 3)
                .saturationModifier(pesticide ? 0.0F : 1.0F / 3.0F)
                .alwaysEdible()
                .usingConvertsTo(Items.GLASS_BOTTLE);
        if (pesticide) {
            // Poison is applied with chance 1.0, so every sip of pesticide poisons the drinker.
            food.effect(() -> new MobEffectInstance(MobEffects.POISON,
                    PESTICIDE_POISON_TICKS, PESTICIDE_POISON_AMPLIFIER), 1.0F);
        }
        return food.build();
    }

    public boolean isPesticide() {
        return pesticide;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 32;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always starts the drink, without checking hunger, which matches alwaysEdible in the food
        // properties.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The client returns the stack unchanged; eating, effects and the stack change happen on
        // the server.
        if (level.isClientSide()) {
            return stack;
        }

        ItemStack result = super.finishUsingItem(stack, level, entity);
        // Players receive the bottle through usingConvertsTo in the food properties; other living
        // drinkers get it here instead.
        if (!(entity instanceof Player)) {
            // When the last drink was used up, the bottle replaces the empty stack; otherwise the
            // bottle is dropped at the drinker's position and the remaining drinks stay in hand.
            if (result.isEmpty()) {
                return new ItemStack(Items.GLASS_BOTTLE);
            }
            entity.spawnAtLocation(Items.GLASS_BOTTLE);
        }
        return result;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Normal drinks and uses without a player fall through to default handling.
        if (!isPesticide() || context.getPlayer() == null) {
            return InteractionResult.PASS;
        }

        Level level = context.getLevel();
        Player player = context.getPlayer();
        // applyBonemeal works on a one-item copy, so the held stack is not shrunk by that call;
        // its count changes only below through createFilledResult.
        if (!BoneMealItem.applyBonemeal(context.getItemInHand().copyWithCount(1), level, context.getClickedPos(), player)) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide()) {
            // Creative-style players keep their drink; everyone else loses one and gains a glass
            // bottle.
            if (!player.hasInfiniteMaterials()) {
                player.setItemInHand(context.getHand(),
                        ItemUtils.createFilledResult(context.getItemInHand(), player, new ItemStack(Items.GLASS_BOTTLE)));
            }
            player.gameEvent(GameEvent.ITEM_INTERACT_FINISH);
            // Bone meal growth particles
            level.levelEvent(1505, context.getClickedPos(), 15);
        }

        // Returns success on the client and consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}

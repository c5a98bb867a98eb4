/*
 * Checks the beverage items mostly through direct item calls: drinking by a player and by a mob,
 * the pesticide's poison and crop growth, the milk egg's effect, the wandering trader listings
 * with an availability switch, and the mod's creative tab. The drink helper starts use, checks the
 * 32-tick use time, and then finishes the stack as the game does once that time has passed.
 */
package com.soldarel.content.drinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.ItemAvailability;
import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import org.junit.jupiter.api.Test;

class BeverageTest {
    /**
     * use puts the player into using the item, which makes getUseItemRemainingTicks report the
     * item's duration. finishUsingItem then returns the stack that replaces it.
     */
    private static ItemStack drink(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(32, player.getUseItemRemainingTicks());
        return stack.finishUsingItem(player.level(), player);
    }

    @Test
    void drinkingAColaFeedsThePlayerAndLeavesABottle() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        int food = player.getFoodData().getFoodLevel();
        // Food is dropped 6 below its starting level so the gain shows. The cola restores 3, which
        // leaves food minus 3.
        player.getFoodData().setFoodLevel(food - 6);
        ItemStack result = drink(player, new ItemStack(BeverageContent.COLA.get()));
        assertEquals(food - 3, player.getFoodData().getFoodLevel());
        assertTrue(result.is(Items.GLASS_BOTTLE));
    }

    @Test
    void aMobDrinkerKeepsTheRestAndDropsTheBottle() {
        ServerLevel level = TestBoot.level();
        BlockPos pos = TestBoot.area();
        // A witch stands in for a non-player drinker.
        Mob witch = EntityType.WITCH.create(level);
        witch.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(witch);
        ItemStack two = new ItemStack(BeverageContent.SPRITE.get(), 2);
        // Drinking from a stack of two returns the remaining one, and the bottle is dropped as an
        // item entity within 2 blocks instead of being returned.
        assertEquals(1, two.finishUsingItem(level, witch).getCount());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
        assertTrue(drops.stream().anyMatch(drop -> drop.getItem().is(Items.GLASS_BOTTLE)));
        // With a single drink, the returned stack itself is the glass bottle.
        assertTrue(new ItemStack(BeverageContent.SPRITE.get()).finishUsingItem(level, witch).is(Items.GLASS_BOTTLE));
    }

    @Test
    void pesticidePoisonsTheDrinkerAndGrowsCrops() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        drink(player, new ItemStack(BeverageContent.PESTICIDE.get()));
        MobEffectInstance poison = player.getEffect(MobEffects.POISON);
        // Amplifier 9 means level ten poison, lasting 100 ticks.
        assertEquals(9, poison.getAmplifier());
        assertEquals(100, poison.getDuration());

        BlockPos crop = pos.offset(2, 0, 0);
        player.level().setBlock(crop, Blocks.WHEAT.defaultBlockState(), 3);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(crop), Direction.UP, crop, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BeverageContent.COLA.get()));
        // Cola used on the wheat does nothing and returns PASS, so crop growth comes only from
        // pesticide.
        assertEquals(InteractionResult.PASS, player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BeverageContent.PESTICIDE.get()));
        assertTrue(player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction());
        // An age of 2 or more shows the freshly placed wheat grew. The test does not fix the exact
        // amount.
        assertTrue(player.level().getBlockState(crop).getValue(CropBlock.AGE) >= 2);
        // Using pesticide on the crop leaves a glass bottle in the hand in its place.
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE));
    }

    @Test
    void milkEggGivesItsEffectForAMinute() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BeverageContent.MILK_EGG.get()));
        player.getMainHandItem().finishUsingItem(player.level(), player);
        // 1200 ticks is one minute at 20 ticks per second.
        assertEquals(1200, player.getEffect(BeverageContent.MILK_EGG_EFFECT).getDuration());
    }

    @Test
    void wanderingTradersSellEachObtainableBeverage() {
        List<VillagerTrades.ItemListing> generic = new ArrayList<>();
        // Posting the event collects the mod's generic listings into generic. Only that list is
        // inspected afterwards.
        NeoForge.EVENT_BUS.post(new WandererTradesEvent(generic, new ArrayList<>()));
        ServerLevel level = TestBoot.level();
        Map<VillagerTrades.ItemListing, MerchantOffer> offers = new HashMap<>();
        for (VillagerTrades.ItemListing listing : generic) {
            MerchantOffer offer = listing.getOffer(EntityType.WANDERING_TRADER.create(level), level.random);
            // getOffer may return null. Offers for non-beverage items are skipped, and the listing
            // is kept as the key so the pesticide listing can be queried again later.
            if (offer != null && offer.getResult().getItem() instanceof BeverageItem) offers.put(listing, offer);
        }
        // Seven beverage listings are expected, each one costing one emerald for two drinks.
        assertEquals(7, offers.size());
        assertTrue(offers.values().stream().allMatch(offer -> offer.getCostA().is(Items.EMERALD)
                && offer.getCostA().getCount() == 1 && offer.getResult().getCount() == 2));

        VillagerTrades.ItemListing pesticide = offers.entrySet().stream()
                .filter(entry -> entry.getValue().getResult().is(BeverageContent.PESTICIDE.get())).findFirst().orElseThrow().getKey();
        // The pesticide's availability switch is looked up by its id. The finally block turns it
        // back on even if the assertion fails, so later tests see it enabled.
        ModConfigSpec.BooleanValue enabled = ItemAvailability.ITEMS.get(Soldarel.id("pesticide"));
        enabled.set(false);
        try {
            // While the switch is off, the same listing gives no offer.
            assertNull(pesticide.getOffer(EntityType.WANDERING_TRADER.create(level), level.random));
        } finally {
            enabled.set(true);
        }
    }

    @Test
    void theModTabListsTheBeverages() {
        TestBoot.mod();
        // Every creative item of the beverages must appear among the tab's display stacks. Its id
        // is the failure message.
        List<ItemStack> shown = List.copyOf(Soldarel.SOLDAREL_TAB.get().getDisplayItems());
        for (var item : BeverageContent.creativeItems()) {
            assertTrue(shown.stream().anyMatch(stack -> stack.is(item.get())), item.getId().toString());
        }
    }
}

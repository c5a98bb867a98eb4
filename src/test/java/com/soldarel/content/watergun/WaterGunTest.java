/*
 * Tests of the water gun item: refilling it through the crafting recipe with potions or drinks,
 * firing a held jet that drenches and doses what it hits, and the Drenched effect stopping upward
 * movement and flight unless the entity is in water. refill runs the crafting recipe lookup on a
 * grid two slots wide and one high, holding gun then liquid, and gathers the remainders into the
 * given list. All tests share one static server level.
 */
package com.soldarel.content.watergun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;
import com.soldarel.content.energy.EnergyContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WaterGunTest {
    private static final ServerLevel LEVEL = TestBoot.level();

    private static ItemStack refill(ItemStack gun, ItemStack liquid, List<ItemStack> remaining) {
        CraftingInput input = CraftingInput.of(2, 1, List.of(gun, liquid));
        // With no matching recipe the result is ItemStack.EMPTY and no remainders are added;
        // otherwise the remainders are appended in slot order, so the liquid's remainder is the
        // last one added.
        return LEVEL.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, LEVEL).map(recipe -> {
            remaining.addAll(recipe.value().getRemainingItems(input));
            return recipe.value().assemble(input, LEVEL.registryAccess());
        }).orElse(ItemStack.EMPTY);
    }

    private static Zombie zombie(BlockPos pos) {
        Zombie zombie = EntityType.ZOMBIE.create(LEVEL);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void gunIsRefilledWithPotionsOrDrinksUpToItsCapacity() {
        List<ItemStack> left = new java.util.ArrayList<>();
        ItemStack gun = refill(new ItemStack(EnergyContent.WATER_GUN.get()), PotionContents.createItemStack(Items.POTION, Potions.NIGHT_VISION), left);
        // One night vision bottle gives exactly BOTTLE_SHOTS shots and leaves a glass bottle in
        // the liquid slot, index 1 after the first call.
        assertEquals(WaterGunItem.BOTTLE_SHOTS, WaterGunItem.amount(gun));
        assertTrue(left.get(1).is(Items.GLASS_BOTTLE));
        ItemStack drink = new ItemStack(EnergyContent.DRINK.get());
        // A drink with a damage value of 1 adds 120 shots, leaves an empty can and sets the energy
        // flag.
        drink.setDamageValue(1);
        gun = refill(gun, drink, left);
        assertEquals(WaterGunItem.BOTTLE_SHOTS + 120, WaterGunItem.amount(gun));
        assertTrue(left.getLast().is(EnergyContent.EMPTY_CAN.get()));
        assertTrue(WaterGunItem.energy(gun));
        // Durations are summed over every matching effect instance, so the 3600 ticks of night
        // vision count however the gun stores them.
        assertEquals(3600, WaterGunItem.effects(gun).stream().filter(effect -> effect.getEffect().equals(MobEffects.NIGHT_VISION))
                .mapToInt(MobEffectInstance::getDuration).sum());
        assertEquals(2400, WaterGunItem.effects(gun).stream().filter(effect -> effect.getEffect().equals(MobEffects.DAMAGE_BOOST))
                .mapToInt(MobEffectInstance::getDuration).sum());
        // A water bottle adds another BOTTLE_SHOTS; since one more bottle is refused, capacity is
        // at least 2 × BOTTLE_SHOTS + 120 and below 3 × BOTTLE_SHOTS + 120.
        gun = refill(gun, PotionContents.createItemStack(Items.POTION, Potions.WATER), left);
        assertEquals(2 * WaterGunItem.BOTTLE_SHOTS + 120, WaterGunItem.amount(gun));
        assertTrue(refill(gun, PotionContents.createItemStack(Items.POTION, Potions.WATER), left).isEmpty(), "over its capacity");
        // A plain potion item with no potion contents gives no effects, so no recipe matches even
        // on an empty gun.
        assertTrue(refill(new ItemStack(EnergyContent.WATER_GUN.get()), new ItemStack(Items.POTION), left).isEmpty(), "no effects");
    }

    @Test
    void heldJetDrenchesWhatItHitsWithADoseOfWhatTheGunHolds() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        Zombie zombie = zombie(pos.offset(0, 0, 4));
        zombie.igniteForSeconds(5.0F);
        ItemStack gun = new ItemStack(EnergyContent.WATER_GUN.get());
        // An empty gun does not consume the use action.
        assertFalse(gun.getItem().use(LEVEL, player, InteractionHand.MAIN_HAND).getResult().consumesAction(), "empty");
        gun = WaterGunItem.refill(gun, PotionContents.createItemStack(Items.POTION, Potions.NIGHT_VISION));
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // One tick of the held jet costs one shot, puts out the zombie four blocks ahead, drenches
        // it and gives it a share of night vision: 3600 / BOTTLE_SHOTS ticks, within 1 for
        // rounding.
        gun.getItem().use(LEVEL, player, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(1);
        assertEquals(WaterGunItem.BOTTLE_SHOTS - 1, WaterGunItem.amount(gun));
        assertEquals(0, zombie.getRemainingFireTicks());
        assertTrue(zombie.hasEffect(EnergyContent.DRENCHED));
        assertEquals(3600 / WaterGunItem.BOTTLE_SHOTS, zombie.getEffect(MobEffects.NIGHT_VISION).getDuration(), 1);
        // After the one shot the gun's damage value is 1.
        assertEquals(1, gun.getDamageValue());
    }

    @Test
    void drenchedOnesCannotRiseOrFlyUntilInWater() {
        BlockPos pos = TestBoot.area();
        ServerPlayer flyer = TestBoot.player(pos);
        // The flying player, the zombie five blocks up moving up at 0.5 and the zombie in water
        // moving up at 0.5 are all drenched before a single tick.
        flyer.getAbilities().flying = true;
        flyer.addEffect(new MobEffectInstance(EnergyContent.DRENCHED, 60));
        Zombie zombie = zombie(pos.offset(3, 5, 0));
        zombie.addEffect(new MobEffectInstance(EnergyContent.DRENCHED, 60));
        zombie.setDeltaMovement(new Vec3(0, 0.5, 0));
        BlockPos pool = pos.offset(6, 0, 0);
        LEVEL.setBlock(pool, Blocks.WATER.defaultBlockState(), 3);
        Zombie swimmer = zombie(pool);
        swimmer.addEffect(new MobEffectInstance(EnergyContent.DRENCHED, 60));
        swimmer.setDeltaMovement(new Vec3(0, 0.5, 0));
        TestBoot.mod().runTicks(1);
        // After the tick the player no longer flies and the airborne zombie falls at 0.1 or
        // faster, while the swimmer keeps its 0.5 upward speed exactly.
        assertFalse(flyer.getAbilities().flying);
        assertTrue(zombie.getDeltaMovement().y <= -0.1);
        assertEquals(0.5, swimmer.getDeltaMovement().y, 1e-6);
    }
}

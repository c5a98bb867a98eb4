/*
 * Exercises the drink-endorsement effects on a test level. Helpers bind a drink to an owner's
 * profile with perk strings, build a plus coupon with a set charge, and replay the game's use-item
 * event sequence so the registered listeners run in the game's order. Each test then asserts one
 * outcome: timed effects and coupon charge after an endorsed drink, refusal of a drink at full
 * health, a half portion handed back that a dilution recipe restores once, a coupon that rescues a
 * dying holder, and undoing of harm added during a drink's own tick.
 */
package com.soldarel.content.drinkalias.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.content.drinkalias.DrinkAliasNetwork;
import com.soldarel.content.drinkalias.DrinkEndorsementContent;
import com.soldarel.content.drinkalias.DrinkEndorsementData;
import com.soldarel.content.drinks.BeverageContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import org.junit.jupiter.api.Test;

class DrinkEffectsTest {
    /**
     * The endorsement data in endorse and the dilution recipe lookup both go through this level.
     */
    private final ServerLevel level = TestBoot.level();

    /**
     * Gets or creates the owner's profile, binds it to the drink's registry id string under the
     * display name Owner, then appends the perk strings. For example, the honey test binds
     * minecraft:honey_bottle, which is the id its last assertion reads back.
     */
    private void endorse(UUID owner, Item drink, String... perks) {
        DrinkEndorsementData data = DrinkEndorsementData.get(level);
        DrinkEndorsementData.Profile profile = data.getOrCreate(owner);
        data.bind(profile, BuiltInRegistries.ITEM.getKey(drink).toString(), "Owner");
        profile.perks.addAll(List.of(perks));
    }

    /**
     * Tests pass 0 to watch the charge fill, and 29 or 30 to test the rescue threshold.
     */
    private static ItemStack plusCoupon(int charge) {
        ItemStack coupon = new ItemStack(DrinkEndorsementContent.COUPON.get());
        CouponState.setPlus(coupon, true);
        CouponState.setCharge(coupon, charge);
        return coupon;
    }

    /** Drinks the stack from the main hand as the game does: start, the last use tick, then finish. */
    private static LivingEntityUseItemEvent.Finish drink(LivingEntity drinker, ItemStack stack) {
        // The stack is placed in the main hand first, so the events see the same stack the drinker
        // holds.
        drinker.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A canceled Start means a listener refused the drink. Null is returned so callers can
        // assert the refusal, and nothing is finished or consumed. 32 is the use duration posted
        // with Start.
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(drinker, stack, 32)).isCanceled()) return null;
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(drinker, stack, 1));
        // Copied before finishUsingItem, because finishing can shrink or replace the stack. The
        // Finish event gets the untouched copy as its item and the returned stack as its result.
        ItemStack before = stack.copy();
        ItemStack result = stack.finishUsingItem(drinker.level(), drinker);
        // Returns the posted event so callers can read getResultStack after the listeners have
        // run; the pure test reads its half portion from there.
        return NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(drinker, before, 0, result));
    }

    @Test
    void anEndorsedDrinkGivesItsPerksWhileItsOwnerIsOnlineAndChargesThePlusCoupon() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        // Starts at zero charge in slot 5 of the owner's inventory, while a different player does
        // the drinking.
        ItemStack coupon = plusCoupon(0);
        owner.getInventory().setItem(5, coupon);
        endorse(owner.getUUID(), BeverageContent.COLA.get(), "vigor", "invert", "caffeine", "extra_charge");
        // Coffee is endorsed by a random UUID with no player behind it, so no owner is online for
        // it. Drinking it must add no regeneration.
        endorse(UUID.randomUUID(), BeverageContent.COFFEE.get(), "vigor");
        ServerPlayer drinker = TestBoot.player(pos.offset(4, 0, 0));
        drinker.setHealth(10);

        drink(drinker, new ItemStack(BeverageContent.COFFEE.get()));
        assertNull(drinker.getEffect(MobEffects.REGENERATION));
        drink(drinker, new ItemStack(BeverageContent.COLA.get()));
        // After the owner's endorsed cola, regeneration lasts exactly 400 ticks and the
        // upside-down effect is present.
        assertEquals(400, drinker.getEffect(MobEffects.REGENERATION).getDuration());
        assertTrue(drinker.hasEffect(DrinkEndorsementContent.UPSIDE_DOWN));
        // One drink of the endorsed cola raises the owner's coupon from 0 to 2.
        assertEquals(2, CouponState.charge(coupon));
        // The position and null argument only satisfy the event's constructor. The assertion is
        // that a listener sets NOT_POSSIBLE_NOW for the drinker after the cola.
        CanPlayerSleepEvent sleep = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(drinker, pos, null));
        assertEquals(Player.BedSleepingProblem.NOT_POSSIBLE_NOW, sleep.getProblem());
    }

    @Test
    void emptyFortRefusesADrinkAtFullHealth() {
        BlockPos pos = TestBoot.area();
        endorse(TestBoot.player(pos).getUUID(), BeverageContent.ICE_SPRING.get(), "empty_fort");
        ServerPlayer drinker = TestBoot.player(pos.offset(4, 0, 0));
        // At full health the Start event is canceled, so drink returns null.
        assertNull(drink(drinker, new ItemStack(BeverageContent.ICE_SPRING.get())));
        // Lowering health and emptying food lets the same drink go through. The food level
        // afterwards is expected to be 13.
        drinker.setHealth(10);
        int food = drinker.getFoodData().getFoodLevel();
        drinker.getFoodData().setFoodLevel(0);
        drink(drinker, new ItemStack(BeverageContent.ICE_SPRING.get()));
        assertEquals(13, drinker.getFoodData().getFoodLevel());
        // Puts back the food level the drinker had before the test changed it.
        drinker.getFoodData().setFoodLevel(food);
    }

    @Test
    @SuppressWarnings("unchecked")
    void pureHandsBackAHalfPortionThatWaterDilutesOnce() {
        BlockPos pos = TestBoot.area();
        endorse(TestBoot.player(pos).getUUID(), BeverageContent.SPRITE.get(), "pure");
        ServerPlayer drinker = TestBoot.player(pos.offset(4, 0, 0));
        // With the pure perk, the Finish result is a sprite stack flagged as a half portion
        // instead of a bottle.
        ItemStack half = drink(drinker, new ItemStack(BeverageContent.SPRITE.get())).getResultStack();
        assertTrue(half.is(BeverageContent.SPRITE.get()) && DrinkPortions.half(half));
        // Drinking the half portion yields a glass bottle, so a half portion does not hand back
        // another half.
        assertTrue(drink(drinker, half.copy()).getResultStack().is(Items.GLASS_BOTTLE));

        // The cast is unchecked because the holder's value is typed generically. orElseThrow fails
        // the test if no recipe is registered under this id.
        Recipe<CraftingInput> dilution = (Recipe<CraftingInput>) level.getRecipeManager().byKey(Soldarel.id("drink_alias_dilution")).orElseThrow().value();
        ItemStack water = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        // A 2 by 1 grid holding the half portion first and a water bottle second.
        CraftingInput input = CraftingInput.of(2, 1, List.of(half, water));
        assertTrue(dilution.matches(input, level));
        ItemStack full = dilution.assemble(input, level.registryAccess());
        assertTrue(full.is(BeverageContent.SPRITE.get()) && !DrinkPortions.half(full));
        // The leftover in index 1, where the water was, is a glass bottle.
        assertTrue(dilution.getRemainingItems(input).get(1).is(Items.GLASS_BOTTLE));
        // A full portion with water does not match, so dilution applies only once.
        assertFalse(dilution.matches(CraftingInput.of(2, 1, List.of(full, water)), level));
        // Marks the assembled stack as half again; assembling it with water is then expected to
        // give a potion-item result.
        DrinkPortions.setHalf(full, true);
        assertTrue(dilution.assemble(CraftingInput.of(2, 1, List.of(full, water)), level.registryAccess()).is(Items.POTION));
    }

    @Test
    void aFullyChargedPlusCouponSavesItsHolderFromDeath() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        // A charge of 29 is one short, and rescue returns false at that charge.
        player.setItemInHand(InteractionHand.OFF_HAND, plusCoupon(29));
        assertFalse(CouponState.rescue(player, player.damageSources().generic()));
        ItemStack coupon = plusCoupon(30);
        player.setItemInHand(InteractionHand.OFF_HAND, coupon);
        // At 0.5 health the rescue raises health to exactly 1.0 and adds regeneration and fire
        // resistance.
        player.setHealth(0.5F);
        assertTrue(CouponState.rescue(player, player.damageSources().generic()));
        assertEquals(1.0F, player.getHealth());
        assertTrue(player.hasEffect(MobEffects.REGENERATION) && player.hasEffect(MobEffects.FIRE_RESISTANCE));
        // Rescue spends the whole charge, from 30 down to 0.
        assertEquals(0, CouponState.charge(coupon));
        // The rescue also completes this advancement for the player.
        assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements()
                .get(Soldarel.id("adventure/cyber_life_and_death"))).isDone());
        // A Rescue payload must have been sent to this player's connection.
        assertTrue(player.connection.sentPackets().stream().anyMatch(p -> p instanceof ClientboundCustomPayloadPacket c
                && c.payload() instanceof DrinkAliasNetwork.Rescue));
    }

    @Test
    void aDrinkSeenToHarmIsNotedAndCleanseUndoesItsNewHarm() {
        BlockPos pos = TestBoot.area();
        endorse(TestBoot.player(pos).getUUID(), Items.HONEY_BOTTLE, "vigor", "cleanse");
        ServerPlayer drinker = TestBoot.player(pos.offset(4, 0, 0));
        ItemStack honey = new ItemStack(Items.HONEY_BOTTLE);
        drinker.setItemInHand(InteractionHand.MAIN_HAND, honey);
        // Only Start is posted. The test then calls the native-tick hooks by hand around an effect
        // it adds itself.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(drinker, honey, 40));
        // beforeNativeTick returns a snapshot object that afterNativeTick takes back. The poison
        // added between the two calls stands for new harm appearing during the honey's own tick.
        Object before = DrinkEffects.beforeNativeTick(drinker, honey);
        drinker.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
        DrinkEffects.afterNativeTick(drinker, honey, before);
        // With the cleanse perk, the newly added poison is gone, and the honey's id is recorded as
        // natively negative in the endorsement data.
        assertNull(drinker.getEffect(MobEffects.POISON));
        assertTrue(DrinkEndorsementData.get(level).nativeNegative("minecraft:honey_bottle"));
    }
}

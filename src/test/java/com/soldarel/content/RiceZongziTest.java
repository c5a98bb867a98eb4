/*
 * Exercises the rice bowl, the zongzi crafting recipes and zongzi-fed fish on one shared server
 * level from TestBoot. Each step acts through the game's own item use, recipe lookup or event bus,
 * then advances the server with TestBoot.mod().runTicks so that thrown rice, taming and bites have
 * happened before the assertions. The zombie and craft helpers keep the setup short: one places a
 * centred zombie, the other runs a one-row crafting lookup.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;

class RiceZongziTest {
    /**
     * All tests share this one level, so each test builds its scene at the position TestBoot.area
     * returns.
     */
    private static final ServerLevel LEVEL = TestBoot.level();

    /**
     * Centres the zombie on the block by adding 0.5 to x and z, then adds it to the level and
     * returns it so a test can change its health.
     */
    private static Zombie zombie(BlockPos pos) {
        Zombie zombie = EntityType.ZOMBIE.create(LEVEL);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Lays the stacks out as a single row, items.length wide and one high, so three arguments make
     * a 3x1 grid read left to right. Returns the assembled result of the matching crafting recipe,
     * or ItemStack.EMPTY when no recipe matches.
     */
    private static ItemStack craft(ItemStack... items) {
        CraftingInput input = CraftingInput.of(items.length, 1, List.of(items));
        return LEVEL.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, LEVEL)
                .map(recipe -> recipe.value().assemble(input, LEVEL.registryAccess())).orElse(ItemStack.EMPTY);
    }

    @Test
    void riceBowlScattersStickyRiceThatBurnsTheUndeadAndPlantsOnFarmland() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        // A living target that is not undead, placed two blocks along z from the player's block
        // and centred on it.
        Pig pig = EntityType.PIG.create(LEVEL);
        pig.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 0, 0);
        LEVEL.addFreshEntity(pig);
        ItemStack bowl = new ItemStack(Soldarel.RICE_BOWL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, bowl);
        // One use should cost exactly one durability point and put the bowl on cooldown.
        Soldarel.RICE_BOWL.get().use(LEVEL, player, InteractionHand.MAIN_HAND);
        assertEquals(1, bowl.getDamageValue());
        assertTrue(player.getCooldowns().isOnCooldown(Soldarel.RICE_BOWL.get()));
        // Three ticks give the scattered rice time to travel and hit before health is checked.
        TestBoot.mod().runTicks(3);
        assertEquals(pig.getMaxHealth(), pig.getHealth(), "only the undead mind rice");
        // The zombie below is spawned at the same centred spot, offset 2 on z, so the pig is
        // removed first.
        pig.discard();
        Zombie zombie = zombie(pos.offset(0, 0, 2));
        // Low health lets the assertion below expect death from this single throw.
        zombie.setHealth(5.0F);
        // With one point of durability left, this use spends the last point, so both the returned
        // stack and the main hand must now be a plain bowl.
        bowl.setDamageValue(bowl.getMaxDamage() - 1);
        assertTrue(Soldarel.RICE_BOWL.get().use(LEVEL, player, InteractionHand.MAIN_HAND).getObject().is(Items.BOWL));
        assertTrue(player.getMainHandItem().is(Items.BOWL));
        TestBoot.mod().runTicks(3);
        assertFalse(zombie.isAlive());
        // Positive fire ticks show the rice set the undead target burning as well as killing it.
        assertTrue(zombie.getRemainingFireTicks() > 0);
        assertTrue(player.getAdvancements().getOrStartProgress(
                player.server.getAdvancements().get(Soldarel.RICE_PRICE_ADVANCEMENT)).isDone());

        // A second scene 20 blocks along z, away from the first throw.
        BlockPos field = pos.offset(0, 0, 20);
        // Flag 3 both notifies neighbours and sends the change to clients.
        LEVEL.setBlock(field.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        ServerPlayer farmer = TestBoot.player(field);
        // Pitch 90 points the farmer straight down, so the rice falls onto the farmland under its
        // feet.
        farmer.moveTo(farmer.getX(), farmer.getY(), farmer.getZ(), 0.0F, 90.0F);
        farmer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Soldarel.RICE_BOWL.get()));
        Soldarel.RICE_BOWL.get().use(LEVEL, farmer, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(3);
        // The crop must appear in the air block above the farmland.
        assertTrue(LEVEL.getBlockState(field).is(Soldarel.GLUTINOUS_RICE_CROP.get()));
    }

    @Test
    void zongziAreWrappedSweetWithSugarOrSavoryWithMeat() {
        // This rice stack is reused in several craft calls below.
        ItemStack rice = new ItemStack(Soldarel.GLUTINOUS_RICE.get());
        assertTrue(craft(rice, new ItemStack(Items.KELP), new ItemStack(Items.SUGAR)).is(Soldarel.SWEET_ZONGZI.get()));
        // The kelp-first order and a rice bowl instead of loose rice must still match, giving the
        // savory zongzi.
        ItemStack savory = craft(new ItemStack(Items.KELP), new ItemStack(Soldarel.RICE_BOWL.get()), new ItemStack(Items.BEEF));
        assertTrue(savory.is(Soldarel.SAVORY_ZONGZI.get()));
        assertEquals(2 + 3, savory.get(DataComponents.FOOD).nutrition());
        // craft only returns the result, so this input is built directly to query the matched
        // recipe's remaining items.
        CraftingInput bowl = CraftingInput.of(3, 1, List.of(new ItemStack(Soldarel.RICE_BOWL.get()), new ItemStack(Items.KELP),
                new ItemStack(Items.SUGAR)));
        var recipe = LEVEL.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, bowl, LEVEL).orElseThrow().value();
        // The rice bowl in the first slot leaves an empty bowl behind.
        assertTrue(recipe.getRemainingItems(bowl).getFirst().is(Items.BOWL));
        // Sugar and beef together, four stacks in all, match no recipe, so craft returns EMPTY.
        assertTrue(craft(rice, new ItemStack(Items.KELP), new ItemStack(Items.SUGAR), new ItemStack(Items.BEEF)).isEmpty());
        // Bread is no valid filling, so nothing is crafted.
        assertTrue(craft(rice, new ItemStack(Items.KELP), new ItemStack(Items.BREAD)).isEmpty());
    }

    @Test
    void fishThatEatAZongziAreTamedAndBiteTheOwnersTarget() {
        BlockPos pos = TestBoot.area();
        // A 5x5 pool of water at the level of pos, centred on it, so the cod stay alive.
        for (BlockPos water : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(2, 0, 2))) {
            LEVEL.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
        }
        ServerPlayer owner = TestBoot.player(pos.offset(4, 0, 0));
        ItemEntity zongzi = new ItemEntity(LEVEL, pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5,
                new ItemStack(Soldarel.SWEET_ZONGZI.get()));
        // Records the owner as thrower; the tamed fish later go after the target this player
        // attacks.
        zongzi.setThrower(owner);
        LEVEL.addFreshEntity(zongzi);
        List<AbstractFish> fish = new ArrayList<>();
        // Six cod all start on the zongzi's block, one more than the five that can eat at once.
        for (int i = 0; i < 6; i++) {
            AbstractFish cod = EntityType.COD.create(LEVEL);
            cod.moveTo(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, 0, 0);
            LEVEL.addFreshEntity(cod);
            fish.add(cod);
        }
        // None is tamed after 59 ticks and five are after the 60th, which pins taming to exactly
        // tick 60.
        TestBoot.mod().runTicks(59);
        assertFalse(fish.stream().anyMatch(ZongziFishManager::isTamedFish));
        TestBoot.mod().runTicks(1);
        assertEquals(5, fish.stream().filter(ZongziFishManager::isTamedFish).count(), "five eat at a time");
        assertTrue(zongzi.isRemoved());

        AbstractFish tamed = fish.stream().filter(ZongziFishManager::isTamedFish).toList().getFirst();
        // Weakness for 600 ticks covers the whole bite loop below.
        tamed.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
        Zombie zombie = zombie(pos.offset(1, 0, 3));
        // The owner's hit marks the zombie as the owner's target.
        zombie.hurt(owner.damageSources().playerAttack(owner), 1.0F);
        float health = zombie.getHealth();
        // Advances one tick at a time, for at most 25 ticks, and stops at the first tick the
        // zombie's health changes.
        for (int tick = 0; tick < 25 && zombie.getHealth() == health; tick++) {
            TestBoot.mod().runTicks(1);
        }
        // Five tamed fish bite, but the weakened one deals no damage, so the first drop is 4 × 3 =
        // 12.
        assertEquals(health - 4 * 3.0F, zombie.getHealth(), 1e-4, "three per bite, none when weak");
        assertTrue(ZongziFishManager.isNonDamagingBitingFish(tamed));
        // Posts the incoming-damage event directly, with the zombie as attacker, to simulate the
        // target hitting the fish back.
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(tamed, zombie.damageSources().mobAttack(zombie), 1.0F));
        assertFalse(ZongziFishManager.isNonDamagingBitingFish(tamed), "hit back by its target, it lets go");
    }
}

/*
 * Tests the pillow content: the cutting recipe, ground pillows and bed pillows, the stiff neck
 * effect, buckwheat growth and smothering sleepers. All the tests share one level and place blocks
 * and mobs at fresh TestBoot areas. Most actions go through item methods or posted NeoForge
 * events. withConfig changes a common config value only for the length of its body. sleep stands
 * in for a full night: it lies down, runs ticks, posts the wake-up event and then ends sleep.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class PillowTest {
    private static final ServerLevel LEVEL = TestBoot.level();
    private static final Item RED = Soldarel.PILLOW_ITEMS.get(PillowBlock.PillowColor.RED).get();

    /**
     * Saves the current value, applies the setting and runs the body. The old value is put back in
     * finally, even when an assertion inside throws. Nested calls restore in reverse order.
     */
    private static <T> void withConfig(ModConfigSpec.ConfigValue<T> value, T setting, Runnable body) {
        T old = value.get();
        value.set(setting);
        try {
            body.run();
        } finally {
            value.set(old);
        }
    }

    /**
     * A buckwheat pillow is the red pillow carrying the buckwheat enchantment at level 1.
     */
    private static ItemStack pillow(boolean buckwheat) {
        ItemStack stack = new ItemStack(RED);
        if (buckwheat) {
            stack.enchant(LEVEL.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Soldarel.BUCKWHEAT_PILLOW_ENCHANTMENT), 1);
        }
        return stack;
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
    }

    /** A bed with its foot at pos and its head to the east; returns the head. */
    private static BlockPos bed(BlockPos foot) {
        // Both halves face east, so the head is the block one step east of the foot.
        var state = Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
        LEVEL.setBlock(foot, state, 3);
        LEVEL.setBlock(foot.offset(1, 0, 0), state.setValue(BedBlock.PART, BedPart.HEAD), 3);
        return foot.offset(1, 0, 0);
    }

    private static void use(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Calls useOn directly with a hit on the top face of pos. On a solid block the pillow is
        // placed above that block.
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
    }

    private static void rightClick(ServerPlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The event's cancel result is ignored; tests check its effects on blocks, items and mobs
        // instead.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit(pos)));
    }

    /** Lies down, sleeps a full night and wakes. */
    private static void sleep(ServerPlayer player, Runnable lieDown) {
        lieDown.run();
        // Runs 100 ticks asleep. Then the wake-up event is posted by hand before stopSleepInBed,
        // so the mod's wake handlers run as they would after a full night.
        TestBoot.mod().runTicks(100);
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(player, false, true));
        player.stopSleepInBed(false, true);
    }

    private static boolean dropped(BlockPos pos, Item item) {
        // Uses a 1.5-block margin around pos so drops that scatter slightly still count.
        return LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5)).stream().anyMatch(drop -> drop.getItem().is(item));
    }

    private static Zombie zombie(BlockPos pos) {
        Zombie zombie = EntityType.ZOMBIE.create(LEVEL);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void shearsCutWoolIntoPillowsAndABrickIsSewnIn() {
        CraftingInput wool = CraftingInput.of(2, 1, List.of(new ItemStack(Items.SHEARS), new ItemStack(Items.LIME_WOOL)));
        var recipe = LEVEL.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, wool, LEVEL).orElseThrow().value();
        assertTrue(recipe.assemble(wool, LEVEL.registryAccess()).is(Soldarel.PILLOW_ITEMS.get(PillowBlock.PillowColor.LIME).get()));
        // Crafting damages the shears by one point instead of using them up.
        assertEquals(1, recipe.getRemainingItems(wool).getFirst().getDamageValue());
        CraftingInput brick = CraftingInput.of(2, 1, List.of(pillow(false), new ItemStack(Items.NETHER_BRICK)));
        // The same recipe also matches a pillow with a nether brick and sews the brick into the
        // result.
        assertTrue(recipe.matches(brick, LEVEL) && PillowCuttingRecipe.hasBrick(recipe.assemble(brick, LEVEL.registryAccess())));
        // A third item in the grid must stop the recipe from matching.
        assertFalse(recipe.matches(CraftingInput.of(3, 1, List.of(new ItemStack(Items.SHEARS), new ItemStack(Items.LIME_WOOL),
                new ItemStack(Items.LIME_WOOL))), LEVEL));
    }

    @Test
    void groundPillowSleepKeepsTheSpawnAndStiffensTheNeckUntilTheNextFullSleep() {
        BlockPos pos = TestBoot.area();
        LEVEL.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = TestBoot.player(pos.offset(1, 0, 0));
        // The pillow is used on the stone below, so it ends up at pos, where the player then lies
        // down.
        use(player, pillow(false), pos.below());
        var state = LEVEL.getBlockState(pos);
        Runnable lieDown = () -> state.useWithoutItem(LEVEL, player, hit(pos));
        // A stiff neck chance of 1.0 makes the first sleep always cause one.
        withConfig(SoldarelConfig.COMMON.pillowStiffNeckChance, 1.0, () -> {
            withConfig(SoldarelConfig.COMMON.pillowSleepSetsSpawn, false, () -> sleep(player, lieDown));
            assertNull(player.getRespawnPosition());
            MobEffectInstance stiffNeck = player.getEffect(Soldarel.STIFF_NECK_EFFECT);
            // 2400 ticks is two minutes.
            assertEquals(2400, stiffNeck.getDuration());
            // Each level slows by 12 percent of the 0.1 base speed; at amplifier 0 that is 0.1
            // times 0.88, or 0.088.
            assertEquals(0.1 * (1 - 0.12 * (stiffNeck.getAmplifier() + 1)), player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
            assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(Soldarel.STIFF_NECK_ADVANCEMENT)).isDone());
            // A second full sleep, now with spawn setting on, sets the respawn point to the pillow
            // and cures the neck.
            withConfig(SoldarelConfig.COMMON.pillowSleepSetsSpawn, true, () -> sleep(player, lieDown));
        });
        assertEquals(pos, player.getRespawnPosition());
        assertFalse(player.hasEffect(Soldarel.STIFF_NECK_EFFECT), "cured");
    }

    @Test
    void aStiffNeckHurtsOnFastTurnsWorsensAndEasesNearHeat() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        player.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, 2400, 0));
        Zombie zombie = zombie(pos.offset(20, 0, 0));
        // The zombie starts at level 2 so that its pitch limit, rather than the player's, is what
        // gets checked.
        zombie.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, 2400, 1));
        TestBoot.mod().runTicks(1);
        // The pitch is set to 80 after a tick, so the clamp has to bring it back down.
        zombie.setXRot(80.0F);
        float health = player.getHealth();
        withConfig(SoldarelConfig.COMMON.stiffNeckLevelUpChance, 1.0, () -> {
            // Eight quick 90-degree head turns at a level-up chance of 1.0 must cost the player
            // exactly one health point and raise the effect to amplifier 1.
            for (int tick = 0; tick < 8; tick++) {
                player.setYHeadRot(player.getYHeadRot() + 90.0F);
                TestBoot.mod().runTicks(1);
            }
        });
        assertEquals(health - 1.0F, player.getHealth(), 1e-4);
        assertEquals(1, player.getEffect(Soldarel.STIFF_NECK_EFFECT).getAmplifier());
        // The allowed pitch shrinks by 8 degrees per level from 55: at amplifier 1 that is 55
        // minus 16, or 39.
        assertEquals(55.0F - 2 * 8.0F, zombie.getXRot(), "a mob's pitch is clamped");
        LEVEL.setBlock(pos.offset(1, 0, 0), Blocks.FIRE.defaultBlockState(), 3);
        // With fire one block away and 20 heat ticks per level, 20 ticks remove exactly one level,
        // taking amplifier 1 down to 0.
        withConfig(SoldarelConfig.COMMON.stiffNeckHeatTicksPerLevel, 20, () -> TestBoot.mod().runTicks(20));
        assertEquals(0, player.getEffect(Soldarel.STIFF_NECK_EFFECT).getAmplifier());
    }

    @Test
    void aBedPillowIsLaidTakenBackRewardsSleepAndDropsWithTheBed() {
        BlockPos foot = TestBoot.area();
        BlockPos head = bed(foot);
        ServerPlayer player = TestBoot.player(foot.offset(0, 0, 1));
        ItemStack stack = pillow(false);
        // Using the pillow on the foot stores its colour on the head block and takes the stack.
        use(player, stack, foot);
        assertTrue(stack.isEmpty());
        assertEquals(PillowBlock.PillowColor.RED, PillowManager.getBedPillowColor(LEVEL, head));
        // Sneaking with an empty hand on the foot takes the pillow back; sneaking is switched off
        // again so later clicks lay a pillow instead.
        player.setShiftKeyDown(true);
        rightClick(player, ItemStack.EMPTY, foot);
        player.setShiftKeyDown(false);
        assertNull(PillowManager.getBedPillowColor(LEVEL, head));
        assertEquals(1, player.getInventory().countItem(RED));
        use(player, pillow(false), head);
        sleep(player, () -> player.startSleepInBed(head));
        // Sleeping on a bed pillow grants some beneficial effect lasting 2400 ticks. Which one is
        // not pinned down.
        assertTrue(player.getActiveEffects().stream().anyMatch(effect -> effect.getDuration() == 2400
                && effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL));
        // Breaking the foot clears the pillow stored on the head and drops it by the head.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(LEVEL, foot, LEVEL.getBlockState(foot), player));
        assertTrue(PillowManager.getBedPillowColor(LEVEL, head) == null && dropped(head, RED));
    }

    @Test
    void buckwheatPillowsGrowSeedsWhileTheirSleepersSleep() {
        BlockPos pos = TestBoot.area();
        LEVEL.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = TestBoot.player(pos.offset(1, 0, 0));
        use(player, pillow(true), pos.below());
        ItemStack seeds = new ItemStack(Items.WHEAT_SEEDS, 2);
        // The second click must be refused, leaving one of the two seeds.
        rightClick(player, seeds, pos);
        rightClick(player, seeds, pos);
        assertEquals(1, seeds.getCount(), "one crop at a time");
        var state = LEVEL.getBlockState(pos);
        // A stiff neck chance of 0 keeps the effect from interfering with the nights below.
        withConfig(SoldarelConfig.COMMON.pillowStiffNeckChance, 0.0, () -> {
            for (int night = 0; night < 3; night++) {
                // No wheat has dropped before the third night, so growth takes three sleeps.
                assertFalse(dropped(pos, Items.WHEAT));
                sleep(player, () -> state.useWithoutItem(LEVEL, player, hit(pos)));
            }
        });
        assertTrue(dropped(pos, Items.WHEAT));
        // Breaking a ground pillow removes the block and drops the pillow still enchanted.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(LEVEL, pos, state, player));
        assertTrue(LEVEL.getBlockState(pos).isAir());
        assertTrue(LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5)).stream()
                .anyMatch(drop -> drop.getItem().is(RED) && drop.getItem().isEnchanted()), "keeps its buckwheat");

        BlockPos head = bed(pos.offset(0, 0, 8));
        use(player, pillow(true), head);
        rightClick(player, new ItemStack(Items.PUMPKIN_SEEDS), head);
        zombie(head).startSleeping(head);
        // The day is moved forward 24000 ticks for two ticks and then set back, so one new day
        // passes while the zombie is asleep.
        LEVEL.setDayTime(LEVEL.getDayTime() + 24000);
        TestBoot.mod().runTicks(2);
        LEVEL.setDayTime(LEVEL.getDayTime() - 24000);
        // A sleeping mob adds one growth step, stored in the head block entity's persistent data.
        assertEquals(1, LEVEL.getBlockEntity(head).getPersistentData().getInt("SoldarelBedPillowGrowth"), "a sleeping mob, once a day");
        sleep(player, () -> player.startSleepInBed(head));
        sleep(player, () -> player.startSleepInBed(head));
        // The mob's one step plus two player sleeps finish the pumpkin, which ends up in the
        // player's head slot.
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.PUMPKIN));
    }

    @Test
    void aPillowPressedOnASleeperSmothersItWhileUseIsHeld() {
        BlockPos foot = TestBoot.area();
        BlockPos head = bed(foot);
        ServerPlayer player = TestBoot.player(foot.offset(0, 0, 1));
        Zombie zombie = zombie(head);
        zombie.startSleeping(head);
        // Right-clicking the bed with a pillow while a mob sleeps in it starts item use and
        // smothering.
        rightClick(player, pillow(false), foot);
        assertTrue(player.isUsingItem() && PillowManager.isBeingSmothered(zombie));
        TestBoot.mod().runTicks(8);
        // Eight ticks of smothering cost the zombie 2.5 health and blind it.
        assertEquals(zombie.getMaxHealth() - 2.5F, zombie.getHealth(), 1e-4);
        assertTrue(zombie.hasEffect(MobEffects.BLINDNESS));
        // Health is lowered to 2 so the next eight ticks are enough to kill it, which earns the
        // advancement.
        zombie.setHealth(2.0F);
        TestBoot.mod().runTicks(8);
        assertFalse(zombie.isAlive());
        assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(Soldarel.DREAM_KILL_ADVANCEMENT)).isDone());

        Zombie other = zombie(foot.offset(0, 0, 2));
        other.startSleeping(foot.offset(0, 0, 2));
        ItemStack stack = pillow(false);
        // The first use is stopped before the second pillow is put in the hand, so the new
        // interaction starts fresh.
        player.stopUsingItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // interactLivingEntity targets a sleeping mob directly, with no bed involved.
        RED.interactLivingEntity(stack, player, other, InteractionHand.MAIN_HAND);
        assertTrue(PillowManager.isBeingSmothered(other));
        // Letting go before any ticks run means the mob takes no damage and is no longer marked as
        // smothered.
        player.stopUsingItem();
        TestBoot.mod().runTicks(8);
        assertEquals(other.getMaxHealth(), other.getHealth(), "let go");
        assertFalse(PillowManager.isBeingSmothered(other));
    }
}

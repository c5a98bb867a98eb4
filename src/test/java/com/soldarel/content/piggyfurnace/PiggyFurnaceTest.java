/*
 * Tests the piggy furnace on a server test level. The cases cover smelting with carrot fuel
 * through its menu, the little variant's tiny output and its drops, two adjacent lit furnaces
 * courting and launching a falling baby, breeding next to a pig, sadness from cooking pork, and a
 * little furnace growing into an adult. Each test runs with two extra smelting recipes installed,
 * and the recipe list is restored afterwards so the shared level's recipe manager does not carry
 * them over. Mood is read from the MOOD block-state property; the tests expect 1 after happy
 * events and 2 after sad ones.
 */
package com.soldarel.content.piggyfurnace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PiggyFurnaceTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
    private final RecipeManager recipes = level.getRecipeManager();
    /**
     * Under JUnit's default per-method lifecycle this snapshot is taken on each new instance,
     * before addSmeltingRecipe runs, so it holds the recipes without the test additions.
     */
    private final List<RecipeHolder<?>> before = new ArrayList<>(recipes.getRecipes());

    @BeforeEach
    void addSmeltingRecipe() {
        List<RecipeHolder<?>> all = new ArrayList<>(before);
        // Raw iron smelts to an iron ingot in 200 ticks with 1.0 experience, which is what the
        // experience-orb total of 1 is checked against.
        all.add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "raw_iron"), new SmeltingRecipe("",
                CookingBookCategory.MISC, Ingredient.of(Items.RAW_IRON), new ItemStack(Items.IRON_INGOT), 1.0F, 200)));
        // The porkchop recipe gives zero experience; it exists so the pork-cooking test has a
        // valid recipe to start.
        all.add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "porkchop"), new SmeltingRecipe("",
                CookingBookCategory.MISC, Ingredient.of(Items.PORKCHOP), new ItemStack(Items.BREAD), 0.0F, 200)));
        recipes.replaceRecipes(all);
    }

    @AfterEach
    void removeSmeltingRecipe() {
        recipes.replaceRecipes(before);
    }

    /**
     * Places the block with flag 3 and casts its block entity, which throws if the block does not
     * create a PiggyFurnaceBlockEntity. It then fills slot 0 with the requested amount of raw iron
     * and slot 1 with a single carrot as fuel.
     */
    private PiggyFurnaceBlockEntity furnace(BlockPos at, Block block, int input) {
        level.setBlock(at, block.defaultBlockState(), 3);
        PiggyFurnaceBlockEntity furnace = (PiggyFurnaceBlockEntity) level.getBlockEntity(at);
        furnace.setItem(0, new ItemStack(Items.RAW_IRON, input));
        furnace.setItem(1, new ItemStack(Items.CARROT));
        return furnace;
    }

    /**
     * Only valid for furnace blocks; getValue throws on a state without MOOD.
     */
    private int mood(BlockPos at) {
        return level.getBlockState(at).getValue(PiggyFurnaceBlock.MOOD);
    }

    @Test
    void carrotFuelSmeltsAndTheTakenOutputGivesExperience() {
        level.setBlock(pos, PiggyFurnaceContent.BLOCK.get().defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CARROT));
        // Using the carrot on the block opens the furnace menu, which the next line reads from
        // containerMenu.
        level.getBlockState(pos).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        PiggyFurnaceMenu menu = (PiggyFurnaceMenu) player.containerMenu;
        // Click-and-place runs through the menu so that its slot rules decide what goes where: two
        // raw iron go into slot 0, then one carrot split from the hand goes into slot 1.
        menu.setCarried(new ItemStack(Items.RAW_IRON, 2));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        menu.setCarried(player.getMainHandItem().split(1));
        menu.clicked(1, 0, ClickType.PICKUP, player);
        // 201 ticks covers the 200-tick recipe once, so exactly one of the two raw iron has become
        // an ingot.
        TestBoot.mod().runTicks(201);

        PiggyFurnaceBlockEntity furnace = (PiggyFurnaceBlockEntity) level.getBlockEntity(pos);
        assertTrue(level.getBlockState(pos).getValue(PiggyFurnaceBlock.LIT));
        assertTrue(furnace.getItem(1).isEmpty(), "the carrot burns");
        assertEquals(1, furnace.getItem(2).getCount());
        // A non-empty furnace gives a positive comparator reading.
        assertTrue(level.getBlockState(pos).getAnalogOutputSignal(level, pos) > 0);
        menu.clicked(2, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().is(Items.IRON_INGOT));
        // Taking the output through the menu spawns orbs whose values add up to the recipe's
        // single point of experience.
        assertEquals(1, level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(4)).stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    @Test
    void littleFurnaceOutputIsTinyUntilHeldOrDroppedAndBreakingItDropsCobblestone() {
        furnace(pos, PiggyFurnaceContent.SMALL.get(), 3);
        // With three raw iron, 401 ticks gives the little furnace time to produce output.
        TestBoot.mod().runTicks(401);
        PiggyFurnaceBlockEntity furnace = (PiggyFurnaceBlockEntity) level.getBlockEntity(pos);
        ItemStack held = furnace.getItem(2).split(1);
        // Output still inside the furnace carries TINY at -1; holding it starts the count (0 or
        // more), and about 20 ticks later the component is gone.
        assertEquals(-1L, held.get(PiggyFurnaceContent.TINY.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        TestBoot.mod().runTicks(1);
        assertTrue(held.get(PiggyFurnaceContent.TINY.get()) >= 0, "growing once in hand");
        TestBoot.mod().runTicks(20);
        assertFalse(held.has(PiggyFurnaceContent.TINY.get()));

        // Breaking the block spills four cobblestone along with its contents; the dropped ingot is
        // tiny again (-1) and loses TINY within 22 ticks.
        level.removeBlock(pos, false);
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(stack -> stack.is(Items.COBBLESTONE) && stack.getCount() == 4));
        ItemEntity tiny = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2), item -> item.getItem().is(Items.IRON_INGOT)).getFirst();
        assertEquals(-1L, tiny.getItem().get(PiggyFurnaceContent.TINY.get()));
        TestBoot.mod().runTicks(22);
        assertFalse(tiny.getItem().has(PiggyFurnaceContent.TINY.get()));
    }

    /**
     * Expects a to sit at pos and b east of it. After 60 ticks the pair has courted for more than
     * 20 ticks and turned to face each other. After 26 more ticks exactly one baby exists within 6
     * blocks, a shows the happy mood, and the test player has earned the advancement.
     */
    private PiggyFallingEntity courtAndLaunch(PiggyFurnaceBlockEntity a, PiggyFurnaceBlockEntity b) {
        TestBoot.mod().runTicks(60);
        assertTrue(a.courtTicks() > 20);
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(PiggyFurnaceBlock.FACING));
        assertEquals(Direction.WEST, level.getBlockState(b.getBlockPos()).getValue(PiggyFurnaceBlock.FACING));
        TestBoot.mod().runTicks(26);
        List<PiggyFallingEntity> babies = level.getEntitiesOfClass(PiggyFallingEntity.class, new AABB(pos).inflate(6));
        assertEquals(1, babies.size());
        assertEquals(1, mood(pos), "happy parents");
        var born = level.getServer().getAdvancements().get(Soldarel.id("from_the_furnace"));
        assertTrue(player.getAdvancements().getOrStartProgress(born).isDone());
        return babies.getFirst();
    }

    @Test
    void adjacentBurningFurnacesCourtFaceEachOtherAndLaunchABabyThatLandsAsALittleFurnace() {
        // A 16 by 15 stone floor one block below gives the launched baby ground to land on.
        for (BlockPos floor : BlockPos.betweenClosed(pos.offset(-7, -1, -7), pos.offset(8, -1, 7))) {
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        }
        PiggyFurnaceBlockEntity a = furnace(pos, PiggyFurnaceContent.BLOCK.get(), 16);
        PiggyFurnaceBlockEntity b = furnace(pos.offset(1, 0, 0), PiggyFurnaceContent.BLOCK.get(), 16);
        PiggyFallingEntity baby = courtAndLaunch(a, b);
        // Another 60 ticks lets the baby land; its entity is then removed and a little furnace
        // block entity stands at its last position.
        TestBoot.mod().runTicks(60);
        assertTrue(baby.isRemoved());
        PiggyFurnaceBlockEntity landed = (PiggyFurnaceBlockEntity) level.getBlockEntity(baby.blockPosition());
        assertTrue(landed.small());
        // The landed furnace records both parents' identity values.
        assertEquals(a.identity, landed.parentA);
        assertEquals(b.identity, landed.parentB);
        assertEquals(1, mood(pos));
    }

    @Test
    void failedLandingCountsAsTheBabysDeathAndSaddensBothParents() {
        PiggyFurnaceBlockEntity a = furnace(pos, PiggyFurnaceContent.BLOCK.get(), 16);
        PiggyFurnaceBlockEntity b = furnace(pos.offset(1, 0, 0), PiggyFurnaceContent.BLOCK.get(), 16);
        // Killing the baby in flight counts as a failed landing: both parents turn sad and a
        // single cobblestone item is dropped.
        courtAndLaunch(a, b).kill();
        assertEquals(2, mood(pos));
        assertEquals(2, mood(pos.offset(1, 0, 0)));
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(6), item -> item.getItem().is(Items.COBBLESTONE)).size());
    }

    @Test
    void pigInLoveBesideAFoodBurningFurnaceBearsAFurnacePigAndItsDeathSaddensTheFurnace() {
        // The furnace burns a carrot, which is food fuel, and the pig is placed two blocks east,
        // within reach of the tempt goal that the next assertion checks for.
        furnace(pos, PiggyFurnaceContent.BLOCK.get(), 8);
        Pig pig = EntityType.PIG.create(level);
        pig.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(pig);
        assertTrue(pig.goalSelector.getAvailableGoals().stream().anyMatch(goal -> goal.getGoal() instanceof PiggyFurnaceTemptGoal));
        pig.setInLove(player);
        // Within 21 ticks of entering love mode, the pig has produced one PiggyFurnacePig and has
        // the age 6000 that vanilla gives a parent after breeding.
        TestBoot.mod().runTicks(21);
        assertEquals(1, level.getEntitiesOfClass(PiggyFurnacePig.class, new AABB(pos).inflate(4)).size());
        assertEquals(6000, pig.getAge());
        // The pig's persistent data records its furnace partner's position, packed with
        // BlockPos.asLong.
        assertEquals(pos.asLong(), pig.getPersistentData().getCompound("SoldarelFurnaceMate").getLong("Pos"));
        assertEquals(1, mood(pos));

        // 100 generic damage kills the pig, and the recorded furnace turns sad.
        pig.hurt(level.damageSources().generic(), 100);
        assertEquals(2, mood(pos));
    }

    @Test
    void cookingPorkMakesTheFurnaceSad() {
        PiggyFurnaceBlockEntity furnace = furnace(pos, PiggyFurnaceContent.BLOCK.get(), 1);
        // Swapping the raw iron for a porkchop means the next tick starts cooking pork.
        furnace.setItem(0, new ItemStack(Items.PORKCHOP));
        TestBoot.mod().runTicks(1);
        assertTrue(furnace.sad());
        assertEquals(2, mood(pos));
    }

    @Test
    void littleFurnaceGrowsIntoAnAdultKeepingItsItems() {
        PiggyFurnaceBlockEntity little = furnace(pos, PiggyFurnaceContent.SMALL.get(), 5);
        // Rewriting GrowAt to the current game time and reloading the tag makes the growth time
        // already due on the next tick.
        CompoundTag saved = little.saveWithoutMetadata(level.registryAccess());
        saved.putLong("GrowAt", level.getGameTime());
        little.loadWithComponents(saved, level.registryAccess());
        TestBoot.mod().runTicks(1);
        assertTrue(level.getBlockState(pos).is(PiggyFurnaceContent.BLOCK.get()));
        // The block is swapped for the adult block, so the block entity is fetched again; the same
        // identity and the five raw iron carry over.
        PiggyFurnaceBlockEntity adult = (PiggyFurnaceBlockEntity) level.getBlockEntity(pos);
        assertNotNull(adult);
        assertEquals(little.identity, adult.identity);
        assertEquals(5, adult.getItem(0).getCount());
    }
}

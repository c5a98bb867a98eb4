/*
 * Exercises the meaning furnace through its menu, its block entity's saved data and its crafting
 * recipe. A smelting recipe for raw iron is added before each test and the earlier list is put
 * back afterwards. Fuel and input go in through menu clicks, and the tests check the marble's bin,
 * the heat it produces, the smelted output and the experience orbs. Two further tests load a
 * hand-built save tag to land an edge bin on tier 3, and match crafting grids against the
 * registered recipe.
 */
package com.soldarel.content.meaningfurnace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MeaningFurnaceTest {
    /**
     * The key of the raw-iron smelting recipe that is added for each test.
     */
    private static final ResourceLocation SMELT = ResourceLocation.fromNamespaceAndPath("test", "raw_iron");
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos.offset(0, 0, 1));
    private final RecipeManager recipes = level.getRecipeManager();
    /**
     * A copy of the manager's recipes taken when the test instance is built, before this class
     * adds its own, and used to restore the list afterwards.
     */
    private final List<RecipeHolder<?>> before = new ArrayList<>(recipes.getRecipes());

    @BeforeEach
    void addSmeltingRecipe() {
        List<RecipeHolder<?>> all = new ArrayList<>(before);
        // The recipe turns one raw iron into an iron ingot for 1.0 experience over 200 cooking
        // ticks.
        all.add(new RecipeHolder<>(SMELT, new SmeltingRecipe("", CookingBookCategory.MISC, Ingredient.of(Items.RAW_IRON),
                new ItemStack(Items.IRON_INGOT), 1.0F, 200)));
        recipes.replaceRecipes(all);
        // Places a fresh furnace at the test position before each test.
        level.setBlock(pos, MeaningFurnaceContent.BLOCK.get().defaultBlockState(), 3);
    }

    @AfterEach
    void removeSmeltingRecipe() {
        // Restoring the copied list keeps the added smelting recipe out of the manager once the
        // test is over.
        recipes.replaceRecipes(before);
    }

    private MeaningFurnaceMenu open() {
        // Right-clicks the block with an empty hand, which opens the furnace menu as the player's
        // current container.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        return (MeaningFurnaceMenu) player.containerMenu;
    }

    private void click(MeaningFurnaceMenu menu, int slot, ItemStack carried) {
        // Sets the cursor stack and then does a left PICKUP click, which drops the carried stack
        // into the slot.
        menu.setCarried(carried);
        menu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    @Test
    void marbleLandsInABinWhoseMultiplierHeatsTheSmelting() {
        MeaningFurnaceMenu menu = open();
        click(menu, 0, new ItemStack(Items.COAL));
        click(menu, 1, new ItemStack(Items.RAW_IRON, 20));
        TestBoot.mod().runTicks(1);
        assertTrue(menu.busy());
        assertTrue(level.getBlockState(pos).getValue(MeaningFurnaceBlock.LIT));
        // Waits out the tier-0 marble flight and then further ticks before checking the finished
        // state.
        TestBoot.mod().runTicks(GaltonBoard.flightTicks(0) + 820);

        MeaningFurnaceBlockEntity furnace = (MeaningFurnaceBlockEntity) level.getBlockEntity(pos);
        // The bin equals the number of set bits in the path, with each 1 bit one step to the side;
        // for example, path 0b1011 lands in bin 3.
        assertEquals(Integer.bitCount(menu.path()), menu.lastBin());
        // Heat is coal's 1600 burn ticks scaled by the bin multiplier and truncated to an int; a
        // multiplier of 1.0 gives 1600.
        assertEquals((int) (1600 * GaltonBoard.multiplier(menu.lastBin(), 0)), menu.heatCapacity());
        // Each smelt costs 200 heat, so 1600 heat smelts 8 raw iron, leaving 12 of the 20.
        int smelted = menu.heatCapacity() / 200;
        assertTrue(furnace.getItem(MeaningFurnaceBlockEntity.FUEL).isEmpty());
        assertEquals(20 - smelted, furnace.getItem(MeaningFurnaceBlockEntity.INPUT).getCount());
        assertEquals(smelted, furnace.getItem(MeaningFurnaceBlockEntity.OUTPUT).getCount());
        assertFalse(level.getBlockState(pos).getValue(MeaningFurnaceBlock.LIT));

        menu.setCarried(ItemStack.EMPTY);
        menu.clicked(2, 0, ClickType.PICKUP, player);
        assertEquals(smelted, menu.getCarried().getCount());
        // Adds up the value of every experience orb within three blocks of the furnace after the
        // output is taken.
        int xp = level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(3)).stream().mapToInt(ExperienceOrb::getValue).sum();
        // At 1.0 experience per smelt, the total orb value equals the number of items smelted.
        assertEquals(smelted, xp);
    }

    @Test
    void tierButtonChangesRowsOnlyBetweenMarbles() {
        MeaningFurnaceMenu menu = open();
        // Button 3 selects tier 3, which gives a 10-row board.
        assertTrue(menu.clickMenuButton(player, 3));
        assertEquals(10, GaltonBoard.rows(menu.tier()));
        // Button 4 is refused, so no tier exists past 3.
        assertFalse(menu.clickMenuButton(player, 4));
        click(menu, 0, new ItemStack(Items.COAL));
        click(menu, 1, new ItemStack(Items.RAW_IRON));
        TestBoot.mod().runTicks(1);
        assertFalse(menu.clickMenuButton(player, 0), "refused while a marble is in flight");
        assertEquals(3, menu.tier());
    }

    @Test
    void edgeBinOnTheEmeraldTierAwardsLucky777() {
        // Builds a save tag by hand: tier 3, a flight one tick from its end, path 0 (no set bits,
        // so bin 0 at the edge), 1600 fuel time and one coal in the fuel slot.
        CompoundTag saved = new CompoundTag();
        saved.putInt("Tier", 3);
        saved.putInt("FlightAge", GaltonBoard.flightTicks(3) - 1);
        saved.putInt("Path", 0);
        saved.putInt("FuelTime", 1600);
        // Saves the coal stack and tags it with the fuel slot index, so loading puts it back into
        // FUEL.
        CompoundTag coal = (CompoundTag) new ItemStack(Items.COAL).save(level.registryAccess());
        coal.putByte("Slot", (byte) MeaningFurnaceBlockEntity.FUEL);
        ListTag items = new ListTag();
        items.add(coal);
        saved.put("Items", items);
        level.getBlockEntity(pos).loadWithComponents(saved, level.registryAccess());
        // One tick finishes the flight, so the marble lands in the edge bin and grants the
        // advancement.
        TestBoot.mod().runTicks(1);
        var advancement = level.getServer().getAdvancements().get(Soldarel.id("lucky_777"));
        assertTrue(player.getAdvancements().getOrStartProgress(advancement).isDone());
    }

    @Test
    void recipeNeedsAllThreeStonesAroundBeetroot() {
        Recipe<CraftingInput> recipe = recipe();
        // A 3×3 grid of granite with beetroot in the centre (index 4) is not enough on its own.
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, new ItemStack(Items.GRANITE)));
        grid.set(4, new ItemStack(Items.BEETROOT));
        assertFalse(recipe.matches(CraftingInput.of(3, 3, grid), level));
        // Diorite goes in the top-left corner (index 0) and andesite in the bottom-right (index
        // 8); with both, the grid matches.
        grid.set(0, new ItemStack(Items.DIORITE));
        grid.set(8, new ItemStack(Items.ANDESITE));
        assertTrue(recipe.matches(CraftingInput.of(3, 3, grid), level));
        assertTrue(recipe.assemble(CraftingInput.of(3, 3, grid), level.registryAccess()).is(MeaningFurnaceContent.ITEM.get()));
        // With granite in place of the centre beetroot, the grid no longer matches.
        grid.set(4, new ItemStack(Items.GRANITE));
        assertFalse(recipe.matches(CraftingInput.of(3, 3, grid), level));
    }

    @SuppressWarnings("unchecked")
    private Recipe<CraftingInput> recipe() {
        // Fetches the registered meaning furnace recipe by id, failing if it is absent, and casts
        // it to a crafting-grid recipe.
        return (Recipe<CraftingInput>) recipes.byKey(Soldarel.id("meaning_furnace")).orElseThrow().value();
    }
}

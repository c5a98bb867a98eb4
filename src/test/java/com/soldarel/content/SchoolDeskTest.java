/*
 * Tests the school desk block: placing it, opening its crafting, storage and workstation menus,
 * stacking items on its top, the desk clock, falling and breaking, and the matching chair. The
 * helpers reproduce a player's clicks, first using the held item on the block and then the empty
 * hand, as the game does. The click point in block-local coordinates chooses what is hit: y just
 * above 1 with face UP aims at a spot on the top surface, while a side face below the top opens
 * storage. Tests that change shared recipes restore them afterwards.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SchoolDeskTest {
    /**
     * One level shared by all tests; each test works at the position TestBoot.area returns.
     */
    private static final ServerLevel LEVEL = TestBoot.level();

    /** Places the item's block, as a player does, on stone at pos. */
    private static void place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        // Stone gives the item's useOn a solid face to click.
        LEVEL.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the top centre of the block below, on its UP face, so the block is
        // placed at pos.
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter().add(0, -0.5, 0), Direction.UP, pos.below(), false)));
    }

    /**
     * Places a desk with the desk item and returns its block entity; the cast fails if another
     * kind of block entity sits there.
     */
    private static SchoolDeskBlockEntity desk(ServerPlayer player, BlockPos pos) {
        place(player, new ItemStack(Soldarel.SCHOOL_DESK_ITEM.get()), pos);
        return (SchoolDeskBlockEntity) LEVEL.getBlockEntity(pos);
    }

    /** Uses the held stack on the block at the local point, then the empty hand if the item passes, as the game does. */
    private static void use(ServerPlayer player, ItemStack held, BlockPos pos, double x, double y, double z, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The local x, y and z are added to the block's corner; for example x 0.5, y 1.02, z 0.5
        // is just above the centre of the top face.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() + z), face, pos, false);
        var state = LEVEL.getBlockState(pos);
        // Only PASS_TO_DEFAULT_BLOCK_INTERACTION falls through to the empty-hand action; any other
        // result ends the click.
        if (state.useItemOn(held, LEVEL, player, InteractionHand.MAIN_HAND, hit) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            state.useWithoutItem(LEVEL, player, hit);
        }
    }

    /**
     * Clicks the top face at local height 1.02, with x and z choosing the spot on the surface.
     */
    private static void onTop(ServerPlayer player, ItemStack stack, BlockPos pos, double x, double z) {
        use(player, stack, pos, x, 1.02, z, Direction.UP);
    }

    @Test
    void rightClickOpensCraftingOnTopAndStorageBelowAcrossADoubleDesk() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        SchoolDeskBlockEntity desk = desk(player, pos);
        // An empty-handed click on the top opens the crafting menu.
        onTop(player, ItemStack.EMPTY, pos, 0.5, 0.5);
        assertInstanceOf(SchoolDeskVirtualMenus.Crafting.class, player.containerMenu);
        // A click on the north face at local height 0.4, below the top, opens storage instead.
        use(player, ItemStack.EMPTY, pos, 0.5, 0.4, 0.0, Direction.NORTH);
        // The 27 desk slots plus the player's 36 inventory slots.
        assertEquals(27 + 36, assertInstanceOf(SchoolDeskVirtualMenus.Storage.class, player.containerMenu).slots.size());
        // A second desk one block east joins the first, so its TYPE is no longer SINGLE.
        desk(player, pos.offset(1, 0, 0));
        assertNotEquals(ChestType.SINGLE, LEVEL.getBlockState(pos).getValue(SchoolDeskBlock.TYPE));
        use(player, ItemStack.EMPTY, pos, 0.5, 0.4, 0.0, Direction.NORTH);
        // The double desk shows 54 storage slots plus the 36 inventory slots.
        assertEquals(54 + 36, player.containerMenu.slots.size());
        // Two crafting tables go at two corner spots; the empty-handed click at a third spot must
        // then open a desk menu that counts both tables.
        onTop(player, new ItemStack(Items.CRAFTING_TABLE), pos, 0.2, 0.2);
        onTop(player, new ItemStack(Items.CRAFTING_TABLE), pos, 0.8, 0.2);
        onTop(player, ItemStack.EMPTY, pos, 0.5, 0.8);
        assertEquals(2, assertInstanceOf(SchoolDeskMenu.class, player.containerMenu).craftingTableCount());
        // Writes a desk item straight into the menu's first slot; the desk block entity must still
        // report itself empty.
        player.containerMenu.slots.getFirst().set(new ItemStack(Soldarel.SCHOOL_DESK_ITEM.get()));
        assertTrue(desk.isEmpty(), "no desks inside desks");
    }

    @Test
    void surfaceItemsStackTakingOneDropsThoseAboveAndFiveWorkstationsEarnTheAdvancement() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        SchoolDeskBlockEntity desk = desk(player, pos);
        // The same three-book stack is placed three times on one spot, building a pile of three.
        ItemStack books = new ItemStack(Items.BOOK, 3);
        for (int i = 0; i < 3; i++) {
            onTop(player, books, pos, 0.3, 0.3);
        }
        assertEquals(3, desk.getSurfaceStack(0.3, 0.3).books().size());
        // Shift with an empty hand at the pile takes one book into the inventory and drops the
        // other two, leaving no book stacks on the desk.
        player.setShiftKeyDown(true);
        use(player, ItemStack.EMPTY, pos, 0.3, 1.01, 0.3, Direction.UP);
        player.setShiftKeyDown(false);
        assertEquals(1, player.getInventory().countItem(Items.BOOK));
        assertTrue(desk.getBookStacks().isEmpty());
        assertEquals(2, LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream().mapToInt(item -> item.getItem().getCount()).sum());

        var advancement = player.server.getAdvancements().get(Soldarel.INTEGRATION_ADVANCEMENT);
        List<ItemStack> stations = List.of(new ItemStack(Items.CRAFTING_TABLE), new ItemStack(Items.FURNACE),
                new ItemStack(Items.ANVIL), new ItemStack(Items.STONECUTTER), new ItemStack(Items.LOOM));
        for (int i = 0; i < stations.size(); i++) {
            assertFalse(player.getAdvancements().getOrStartProgress(advancement).isDone());
            // For i 0 to 3 this gives the four corner spots (0.2,0.2), (0.8,0.2), (0.2,0.8) and
            // (0.8,0.8); i 4 is the centre. The advancement must stay undone until the fifth
            // workstation is placed.
            onTop(player, stations.get(i), pos, i == 4 ? 0.5 : 0.2 + 0.6 * (i % 2), i == 4 ? 0.5 : 0.2 + 0.6 * (i / 2));
        }
        assertTrue(player.getAdvancements().getOrStartProgress(advancement).isDone());
    }

    @Test
    void aFurnaceOnTheDeskSmeltsInsideIt() {
        // Adds a raw iron to iron ingot smelting recipe, 200 ticks long, to the shared recipe
        // manager; the finally block puts back the original list so other tests see unchanged
        // recipes.
        var recipes = LEVEL.getRecipeManager();
        List<RecipeHolder<?>> before = new ArrayList<>(recipes.getRecipes());
        List<RecipeHolder<?>> with = new ArrayList<>(before);
        with.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace("iron_ingot"),
                new SmeltingRecipe("", CookingBookCategory.MISC, Ingredient.of(Items.RAW_IRON), new ItemStack(Items.IRON_INGOT), 0.7F, 200)));
        recipes.replaceRecipes(with);
        try {
            BlockPos pos = TestBoot.area();
            ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
            desk(player, pos);
            onTop(player, new ItemStack(Items.FURNACE), pos, 0.5, 0.5);
            // After the furnace is placed, an empty-handed click on it opens its menu.
            onTop(player, ItemStack.EMPTY, pos, 0.5, 0.5);
            var furnace = assertInstanceOf(SchoolDeskVirtualMenus.Furnace.class, player.containerMenu);
            // In the furnace menu, slot 0 takes input, slot 1 fuel and slot 2 the result.
            furnace.slots.get(0).set(new ItemStack(Items.RAW_IRON, 2));
            furnace.slots.get(1).set(new ItemStack(Items.COAL));
            // 201 ticks is one more than the recipe's 200-tick cook time, enough for exactly one
            // ingot, so one raw iron is left.
            TestBoot.mod().runTicks(201);
            assertTrue(furnace.slots.get(2).getItem().is(Items.IRON_INGOT));
            assertEquals(1, furnace.slots.get(0).getItem().getCount());
        } finally {
            recipes.replaceRecipes(before);
        }
    }

    @Test
    void aFurnaceFallingOffTheStackDropsWhatItHeld() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        desk(player, pos);
        // The furnace goes on top of the book at the same spot.
        onTop(player, new ItemStack(Items.BOOK), pos, 0.5, 0.5);
        onTop(player, new ItemStack(Items.FURNACE), pos, 0.5, 0.5);
        // The higher click at local y 1.9 reaches the furnace resting on the book and opens its
        // menu.
        use(player, ItemStack.EMPTY, pos, 0.5, 1.9, 0.5, Direction.UP);
        assertInstanceOf(SchoolDeskVirtualMenus.Furnace.class, player.containerMenu).slots.get(0).set(new ItemStack(Items.RAW_IRON, 2));
        player.closeContainer();
        player.setShiftKeyDown(true);
        // Shift-taking the bottom book drops what sits above it, so the furnace's two raw iron
        // must land as one item entity of count 2.
        use(player, ItemStack.EMPTY, pos, 0.5, 1.01, 0.5, Direction.UP);
        assertTrue(LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .anyMatch(item -> item.getItem().is(Items.RAW_IRON) && item.getItem().getCount() == 2));
    }

    @Test
    void aDeskClockIsSetArmedRingsAndIsStopped() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        SchoolDeskBlockEntity desk = desk(player, pos);
        onTop(player, new ItemStack(Items.CLOCK), pos, 0.5, 0.5);
        // Keeps the clock's stack so its alarm state can be checked after later clicks.
        SchoolDeskBlockEntity.BookStack clock = desk.getSurfaceStack(0.5, 0.5);
        // After these two empty-handed clicks the alarm time must read 2000.
        onTop(player, ItemStack.EMPTY, pos, 0.5, 0.5);
        onTop(player, ItemStack.EMPTY, pos, 0.5, 0.5);
        assertEquals(2000, clock.alarmTime());
        // Using an apple on the clock changes its alarm sound preview.
        onTop(player, new ItemStack(Items.APPLE), pos, 0.5, 0.5);
        assertEquals(Soldarel.DESK_APPLE_ALARM_SOUND.get(), clock.alarmSoundPreview());
        // The player stands two blocks above the desk looking straight down while left-clicking.
        player.moveTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5, 0.0F, 90.0F);
        // Two plain left-clicks followed by one shift left-click must leave alarm time 0 and the
        // alarm armed.
        for (boolean shift : new boolean[] {false, false, true}) {
            player.setShiftKeyDown(shift);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
        }
        player.setShiftKeyDown(false);
        assertTrue(clock.alarmTime() == 0 && clock.isAlarmArmed());
        // One tick with the alarm armed at time 0 makes it ring; the empty-handed click afterwards
        // stops it and disarms it.
        TestBoot.mod().runTicks(1);
        assertTrue(clock.isAlarmRinging());
        onTop(player, ItemStack.EMPTY, pos, 0.5, 0.5);
        assertFalse(clock.isAlarmRinging() || clock.isAlarmArmed());
    }

    @Test
    void aHeavySlamDeskFallsWithItsContentsAndBurstsWhereItBreaks() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        SchoolDeskBlockEntity desk = desk(player, pos);
        desk.setItem(0, new ItemStack(Items.COAL, 5));
        // Builds an enchanted book that stores Heavy Slam at level 1, read from the level's
        // enchantment registry.
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(LEVEL.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Soldarel.HEAVY_SLAM_ENCHANTMENT), 1);
        book.set(DataComponents.STORED_ENCHANTMENTS, enchantments.toImmutable());
        onTop(player, book, pos, 0.5, 0.5);
        // Removing the stone underneath lets the desk fall on the next tick.
        LEVEL.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), 3);
        TestBoot.mod().runTicks(1);
        // One tick later the desk has left its block and dropped nothing, since its contents fall
        // with it.
        assertTrue(LEVEL.getBlockState(pos).isAir());
        assertTrue(LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).isEmpty(), "the contents fall with it");
        // Calls onBrokenAfterFall with the falling block entity to simulate it breaking where it
        // lands; coal and the book must then spill out.
        Soldarel.SCHOOL_DESK.get().onBrokenAfterFall(LEVEL, pos, LEVEL.getEntitiesOfClass(FallingBlockEntity.class, new AABB(pos)).getFirst());
        List<ItemStack> drops = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(drop -> drop.is(Items.COAL) && drop.getCount() == 5));
        assertTrue(drops.stream().anyMatch(drop -> drop.is(Items.ENCHANTED_BOOK)));
    }

    @Test
    void brokenWithoutSilkTouchADeskDropsItselfAndItsContents() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        SchoolDeskBlockEntity desk = desk(player, pos);
        desk.setItem(0, new ItemStack(Items.COAL, 5));
        onTop(player, new ItemStack(Items.BOOK), pos, 0.5, 0.5);
        var state = LEVEL.getBlockState(pos);
        // Repeats the game's player break steps in order: playerWillDestroy, removing the block,
        // then playerDestroy with the captured block entity and the main-hand tool, which has no
        // Silk Touch.
        state.getBlock().playerWillDestroy(LEVEL, pos, state, player);
        LEVEL.removeBlock(pos, false);
        state.getBlock().playerDestroy(LEVEL, player, pos, state, desk, player.getMainHandItem());
        List<ItemStack> drops = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(drop -> drop.is(Soldarel.SCHOOL_DESK_ITEM.get())));
        assertTrue(drops.stream().anyMatch(drop -> drop.is(Items.COAL) && drop.getCount() == 5));
        assertTrue(drops.stream().anyMatch(drop -> drop.is(Items.BOOK)));
    }

    @Test
    void aChairFacesItsDeskAndSeatsAPlayerWhoseViewIsClamped() {
        BlockPos desk = TestBoot.area();
        BlockPos chair = desk.offset(0, 0, 1);
        // The desk is set directly and not placed by a player, so it has no owner or facing from a
        // player.
        LEVEL.setBlock(desk, Soldarel.SCHOOL_DESK.get().defaultBlockState(), 3);
        ServerPlayer player = TestBoot.player(chair.offset(2, 0, 0));
        // Yaw 90 has the player face west, along x, yet the chair must end up facing NORTH toward
        // the desk one block north.
        player.moveTo(player.getX(), player.getY(), player.getZ(), 90.0F, 0.0F);
        place(player, new ItemStack(BuiltInRegistries.ITEM.get(Soldarel.id("school_chair"))), chair);
        var state = LEVEL.getBlockState(chair);
        assertEquals(Direction.NORTH, state.getValue(SchoolChairBlock.FACING));
        BlockHitResult hit = new BlockHitResult(chair.getCenter(), Direction.UP, chair, false);
        state.useWithoutItem(LEVEL, player, hit);
        Interaction seat = assertInstanceOf(Interaction.class, player.getVehicle());
        // On sitting, the player's yaw must be 100, that is 180 − 80, where it was 90 before.
        assertEquals(180.0F - 80.0F, player.getYRot(), 1e-4);
        TestBoot.mod().runTicks(1);
        assertTrue(SchoolChairManager.isSeatedAt(player, chair));
        // Dismounting leaves the seat entity empty, and it is removed within one tick.
        player.stopRiding();
        TestBoot.mod().runTicks(1);
        assertTrue(seat.isRemoved(), "an empty seat goes");
        state.useWithoutItem(LEVEL, player, hit);
        seat = assertInstanceOf(Interaction.class, player.getVehicle());
        // Removing the chair block dismounts the player and removes the seat at once, without a
        // tick.
        LEVEL.setBlock(chair, Blocks.AIR.defaultBlockState(), 3);
        assertNull(player.getVehicle());
        assertTrue(seat.isRemoved());
    }
}

/*
 * Drives the advanced composter inside a running server level. Each test places the block,
 * optionally carrying an enchantment, and right-clicks it the way the server's game mode does.
 * Tests then tick the shared server to see hoppers, animals, villagers and heat act on the layers.
 * Each test instance gets its own area, with a new player standing just north of the block, so
 * tests don't touch each other's blocks. The block's LEVEL property is read as the number of
 * stored food layers. Several tests lock the pool by filling it to twenty layers, which is the
 * state the feeding, curing and villager behaviour depends on.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.ItemAvailability;
import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class AdvancedComposterTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos.relative(Direction.NORTH));

    private AdvancedComposterBlockEntity place(ItemStack item) {
        BlockState state = Soldarel.ADVANCED_COMPOSTER.get().defaultBlockState();
        // Flag 3 updates neighbours and sends the change to clients, as a normal placement does.
        level.setBlock(pos, state, 3);
        // setBlock alone does not call setPlacedBy; calling it passes the held item, so its
        // enchantments and data reach the new block entity.
        state.getBlock().setPlacedBy(level, pos, state, player, item);
        return (AdvancedComposterBlockEntity) level.getBlockEntity(pos);
    }

    private AdvancedComposterBlockEntity place(ResourceKey<Enchantment> key, int enchantmentLevel) {
        ItemStack item = new ItemStack(Soldarel.ADVANCED_COMPOSTER_ITEM.get());
        if (key != null) {
            // Resolves the holder from the level's registry, registering one first when absent.
            item.enchant(enchantment(level, key), enchantmentLevel);
        }
        return place(item);
    }

    /** A right click on the composter, as the server's game mode handles it. */
    private void click(ItemStack held, int times) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        for (int i = 0; i < times; i++) {
            // The state is read again on every click because each accepted or returned layer
            // changes LEVEL.
            BlockState state = level.getBlockState(pos);
            // Same order as the server: the held item is tried first, and only
            // PASS_TO_DEFAULT_BLOCK_INTERACTION falls through to an empty-hand use.
            if (state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                state.useWithoutItem(level, player, hit);
            }
        }
    }

    private int layers() {
        return level.getBlockState(pos).getValue(AdvancedComposterBlock.LEVEL);
    }

    static boolean awarded(ServerPlayer player, ResourceLocation id) {
        // The advancement must exist on the server; this reports whether all its criteria are met.
        return player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(id)).isDone();
    }

    /** The enchantment of the server's data pack; vanilla ones, which the stand-in has no data for, are added as a data pack would. */
    static Holder<Enchantment> enchantment(ServerLevel level, ResourceKey<Enchantment> key) {
        Registry<Enchantment> registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // The map only widens the reference type to Holder. A missing key gets a minimal
        // definition: no supported items, weight 1, max level 4, unit costs, anvil cost 1 and no
        // slots, registered under that key.
        return registry.getHolder(key).<Holder<Enchantment>>map(holder -> holder).orElseGet(() -> registry.register(key,
                new Enchantment(Component.literal(key.location().getPath()), new Enchantment.EnchantmentDefinition(HolderSet.direct(List.of()),
                        Optional.empty(), 1, 4, new Enchantment.Cost(1, 1), new Enchantment.Cost(1, 1), 1, List.of()),
                        HolderSet.direct(List.of()), DataComponentMap.EMPTY)));
    }

    @Test
    void layersGoInAndComeBackByHandUntilTwentyLockThePool() {
        AdvancedComposterBlockEntity composter = place(null, 0);
        ItemStack apples = new ItemStack(Items.APPLE, 64);
        // Two apples make two layers: 64 - 2 = 62 remain in the stack.
        click(apples, 2);
        assertEquals(2, layers());
        assertEquals(62, apples.getCount());
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        click(diamond, 1);
        assertEquals(2, layers(), "a held stack it won't take leaves the layers in");
        assertEquals(1, diamond.getCount());
        // The empty click returns one apple into the player's inventory: 2 - 1 = 1 layer.
        click(ItemStack.EMPTY, 1);
        assertEquals(1, layers(), "an empty hand takes the top layer back");
        assertEquals(1, player.getInventory().countItem(Items.APPLE));

        // 1 + 19 = 20 layers and 62 - 19 = 43 apples. At twenty layers the food pool locks and the
        // comparator output reaches its maximum of 15.
        click(apples, 19);
        assertEquals(20, layers());
        assertEquals(43, apples.getCount());
        assertTrue(composter.isFoodPoolLocked());
        assertEquals(15, level.getBlockState(pos).getAnalogOutputSignal(level, pos));
    }

    @Test
    void lockedComposterFillsHungerThenFeedsSaturationAndAwardsCrazyBite() {
        place(null, 0);
        // Twenty apples fill the pool to twenty layers and lock it.
        click(new ItemStack(Items.APPLE, 20), 20);
        // Hunger 10 leaves 10 points missing. An apple restores 4, so two apples give 8, short of
        // 10, and three give 12, enough; that is why 20 - 3 = 17 layers remain.
        player.getFoodData().setFoodLevel(10);
        click(ItemStack.EMPTY, 1);
        assertEquals(20, player.getFoodData().getFoodLevel());
        assertEquals(17, layers(), "three apples cover ten missing points");
        assertTrue(awarded(player, Soldarel.CRAZY_BITE_ADVANCEMENT));

        float saturation = player.getFoodData().getSaturationLevel();
        // With hunger already full, the held bread is not used; the click still takes one more
        // layer, and that raises saturation instead.
        click(new ItemStack(Items.BREAD), 1);
        assertEquals(16, layers());
        assertTrue(player.getFoodData().getSaturationLevel() > saturation);
    }

    @Test
    void spiceCoverCuresHarmfulEffectsAndFiveDistinctCuresAwardUnclean() {
        // Spice cover at level 3 on a pool locked by twenty apples.
        place(Soldarel.SPICE_COVER_ENCHANTMENT, 3);
        click(new ItemStack(Items.APPLE, 20), 20);
        // Poison, weakness and slowness are harmful; speed is not, so feeding leaves only speed:
        // three cures.
        for (var effect : List.of(MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.MOVEMENT_SPEED)) {
            player.addEffect(new MobEffectInstance(effect, 200));
        }
        click(ItemStack.EMPTY, 1);
        assertEquals(1, player.getActiveEffects().size());
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertFalse(awarded(player, Soldarel.UNCLEAN_ADVANCEMENT));

        // Blindness and mining fatigue are two more distinct effects: 3 + 2 = 5 cures, enough for
        // the advancement.
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200));
        click(ItemStack.EMPTY, 1);
        assertTrue(awarded(player, Soldarel.UNCLEAN_ADVANCEMENT));

        ServerPlayer respawned = TestBoot.player(pos.relative(Direction.SOUTH));
        // Clone with the death flag true, as on respawn. The list of cured effects, read as string
        // tags (type 8), must carry all five to the new player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
        assertEquals(5, respawned.getPersistentData().getList("SoldarelSpiceCuredEffects", 8).size());
    }

    @Test
    void filterAcceptsOnlyTheBottomItemAndBreakingKeepsContentsAndEnchantment() {
        place(Soldarel.COMPOSTER_FILTER_ENCHANTMENT, 1);
        // With the filter enchantment, the first item put in (an apple) decides what the pool
        // accepts from then on.
        click(new ItemStack(Items.APPLE, 3), 3);
        ItemStack bread = new ItemStack(Items.BREAD);
        click(bread, 1);
        assertEquals(1, bread.getCount(), "only the bottom layer's item goes in");
        assertEquals(3, layers(), "and a refused one takes no layer out");

        // Breaking with drops must give one item that carries the block entity data, id included.
        level.destroyBlock(pos, true);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());
        ItemStack dropped = drops.getFirst().getItem();
        // The drop is discarded so it isn't picked up or counted in the shared world later.
        drops.getFirst().discard();
        CompoundTag data = dropped.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
        assertEquals("soldarel:advanced_composter", data.getString("id"));

        player.setItemInHand(InteractionHand.MAIN_HAND, dropped);
        // Placing the dropped item restores the 3 layers and the filter too: bread is still
        // refused and an apple makes 4.
        dropped.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false)));
        assertEquals(3, layers());
        click(bread, 1);
        assertEquals(1, bread.getCount(), "the filter came back with the placed item");
        click(new ItemStack(Items.APPLE), 1);
        assertEquals(4, layers());
    }

    @Test
    void carriedComposterItemsFromOlderVersionsGetTheirBlockEntityId() {
        ItemStack legacy = new ItemStack(Soldarel.ADVANCED_COMPOSTER_ITEM.get());
        CompoundTag data = new CompoundTag();
        // A CompostFoods list without an id key, the item data shape this test treats as old.
        data.put("CompostFoods", new ListTag());
        legacy.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        player.getInventory().setItem(5, legacy);
        // One tick with the item in slot 5 is enough for the missing id to be added to the carried
        // data.
        TestBoot.mod().runTicks(1);
        assertEquals("soldarel:advanced_composter", player.getInventory().getItem(5).get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getString("id"));
    }

    @Test
    void tickRegistersAFarmerWorkplaceAndMovesLayersThroughHoppers() {
        AdvancedComposterBlockEntity composter = place(null, 0);
        // A hopper facing down above the block feeds it from its slot.
        level.setBlock(pos.above(), Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN), 3);
        HopperBlockEntity above = (HopperBlockEntity) level.getBlockEntity(pos.above());
        above.setItem(0, new ItemStack(Items.CARROT, 2));
        // A vanilla hopper moves one item every 8 ticks, so 16 ticks move both carrots. The same
        // ticks register the block as a farmer's workplace.
        TestBoot.mod().runTicks(16);
        assertTrue(level.getPoiManager().getType(pos).orElseThrow().is(PoiTypes.FARMER));
        assertEquals(2, layers());
        assertTrue(above.isEmpty());

        // A hopper below pulls the top layer out: 8 ticks move one carrot, leaving 1 layer and 1
        // food.
        level.setBlock(pos.below(), Blocks.HOPPER.defaultBlockState(), 3);
        TestBoot.mod().runTicks(8);
        assertEquals(1, layers());
        assertEquals(1, ((HopperBlockEntity) level.getBlockEntity(pos.below())).countItem(Items.CARROT));
        assertEquals(1, composter.getFoodCount());
    }

    @Test
    void lockedPoolFeedsABreedableAnimalNearby() {
        // The carrot is tagged as pig food so the pig accepts it as breeding food.
        Items.CARROT.builtInRegistryHolder().bindTag(ItemTags.PIG_FOOD);
        place(null, 0);
        click(new ItemStack(Items.CARROT, 20), 20);
        Pig pig = EntityType.PIG.create(level);
        // The pig stands one block south of the composter.
        pig.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0, 0);
        level.addFreshEntity(pig);
        // Feeding the pig puts it in love and uses one layer: 20 - 1 = 19.
        TestBoot.mod().runTicks(10);
        assertTrue(pig.isInLove());
        assertEquals(19, layers());
    }

    @Test
    void farmerBakesWheatIntoTheComposterAndVillagersTakeBreedingFoodFromALockedOne() {
        place(null, 0);
        Villager farmer = villager(VillagerProfession.FARMER);
        farmer.getInventory().addItem(new ItemStack(Items.WHEAT, 4));
        // The farmer turns 3 wheat into one bread layer, keeping 4 - 3 = 1 wheat.
        TestBoot.mod().runTicks(20);
        assertEquals(1, layers());
        assertEquals(1, farmer.getInventory().countItem(Items.WHEAT));

        // 1 + 19 = 20 layers lock the pool.
        click(new ItemStack(Items.APPLE, 19), 19);
        Villager other = villager(VillagerProfession.NONE);
        TestBoot.mod().runTicks(20);
        // One bread has been taken out to either villager, leaving 19 layers.
        assertEquals(1, other.getInventory().countItem(Items.BREAD) + farmer.getInventory().countItem(Items.BREAD));
        assertEquals(19, layers());

        TestBoot.mod().runTicks(20);
        assertEquals(0, layers(), "a farmer empties a locked pool without villager food into bone meal");
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2), e -> e.getItem().is(Items.BONE_MEAL)).size());
    }

    private Villager villager(VillagerProfession profession) {
        Villager villager = EntityType.VILLAGER.create(level);
        CompoundTag tag = new CompoundTag();
        // The profession is set through saved data at level 1; the villager stands one block east.
        tag.put("VillagerData", new VillagerData(profession, 1).save());
        villager.readAdditionalSaveData(tag);
        villager.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(villager);
        return villager;
    }

    @Test
    void fireProtectionCooksLayersOverHeatButNotWhileAResultIsDisabled() {
        RecipeManager recipes = level.getRecipeManager();
        // The recipe list is copied so the original can be put back in the finally block.
        List<RecipeHolder<?>> before = new ArrayList<>(recipes.getRecipes());
        List<RecipeHolder<?>> pack = new ArrayList<>(before);
        // Only potatoes and carrots get smelting recipes; the apple has none.
        pack.add(smelting("baked_potato", Items.POTATO, new ItemStack(Items.BAKED_POTATO)));
        pack.add(smelting("ginger", Items.CARROT, new ItemStack(Soldarel.GINGER.get())));
        recipes.replaceRecipes(pack);
        ModConfigSpec.BooleanValue ginger = ItemAvailability.ITEMS.get(Soldarel.id("ginger"));
        try {
            // Ginger, the carrot's smelting result, is switched off before anything is put in.
            ginger.set(false);
            // Magma below is the heat source; fire protection lets layers cook rather than be
            // lost.
            level.setBlock(pos.below(), Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
            AdvancedComposterBlockEntity composter = place(Enchantments.FIRE_PROTECTION, 1);
            click(new ItemStack(Items.POTATO), 1);
            click(new ItemStack(Items.CARROT), 1);
            click(new ItemStack(Items.APPLE), 1);
            TestBoot.mod().runTicks(600);
            // While a result can't be obtained nothing changes, not even the apple, so all three
            // layers remain.
            assertEquals(3, layers(), "no cooking while a result may not be obtained");
            ginger.set(true);
            TestBoot.mod().runTicks(600);
            // After 600 more ticks the potato and carrot have cooked in their original order, and
            // the apple, having no recipe, is gone.
            List<ItemStack> foods = composter.getDisplayFoods(20);
            assertEquals(2, foods.size(), "the apple burned");
            assertTrue(foods.get(0).is(Items.BAKED_POTATO));
            assertTrue(foods.get(1).is(Soldarel.GINGER.get()));
        } finally {
            ginger.set(true);
            recipes.replaceRecipes(before);
        }
    }

    private static RecipeHolder<?> smelting(String id, Item input, ItemStack result) {
        // Ids start with "test_" so they cannot clash with the mod's own; 0.1 experience and 200
        // ticks of cooking.
        return new RecipeHolder<>(Soldarel.id("test_" + id),
                new SmeltingRecipe("", CookingBookCategory.FOOD, Ingredient.of(input), result, 0.1F, 200));
    }
}

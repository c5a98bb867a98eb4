/*
 * Manages a composter that stacks up to 20 single items as layers, with the bottom layer in slot 0
 * and the top layer in slot compostLevel - 1. Every change to the layers recomputes the nutrition
 * and saturation pools from the stored items, then calls syncLevelAndContents, which writes the
 * block's LEVEL property and pushes the data to clients. Placing the twentieth layer activates the
 * food pool and locks it: while locked, hoppers and players cannot add or take layers. Instead,
 * players eat from it, nearby animals breed from the top layer, and villagers take crops or turn
 * it into bone meal. The server tick re-registers the farmer point of interest, cooks the layers
 * over heat when the item carries Fire Protection, moves layers through hoppers, and lures
 * animals. Enchantments are read from a single copy of the placed item, which is also restored
 * when the block drops.
 */
package com.soldarel.content;

import com.soldarel.AvailabilityEvents;
import com.soldarel.Soldarel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The filled slots are kept packed from slot 0 upward, so compostLevel both counts the layers and
 * marks the first free slot. Removals shift or clear from the top to keep this true.
 */
public class AdvancedComposterBlockEntity extends BlockEntity {
    private static final String FOODS_TAG = "CompostFoods";
    private static final String LEVEL_TAG = "CompostLevel";
    private static final String NUTRITION_POOL_TAG = "NutritionPool";
    private static final String SATURATION_POOL_TAG = "SaturationPool";
    private static final String INITIAL_NUTRITION_TAG = "InitialNutritionPool";
    private static final String FOOD_POOL_ACTIVE_TAG = "FoodPoolActive";
    private static final String ITEM_PROPERTIES_TAG = "ItemProperties";
    private static final String SPICE_CURED_EFFECTS_TAG = "SoldarelSpiceCuredEffects";
    private static final String HEAT_TICKS_TAG = "HeatTicks";
    private static final String SMOKE_TICKS_TAG = "SmokeTicks";
    private static final String SMOKE_DENSITY_TAG = "SmokeDensity";
    /**
     * This is the number of consecutive qualifying ticks needed for one cooking pass. Any tick
     * that fails a condition resets the count to zero.
     */
    private static final int HEAT_COOK_TIME = 600;

    /**
     * Each slot holds one item. The 20 slots match the cap of 20 enforced in addFoodInternal and
     * loadFoods.
     */
    private final SimpleContainer foods = new SimpleContainer(20);
    /**
     * Holds a one-item copy of the placed composter item, without its block-entity data.
     * Enchantment levels are read from it, so a composter that never captured a stack has no
     * enchantments.
     */
    private ItemStack itemProperties = new ItemStack(Soldarel.ADVANCED_COMPOSTER_ITEM.get());
    /**
     * The number of occupied layers, from 0 to 20, mirrored into the block's LEVEL property by
     * syncLevelAndContents.
     */
    private int compostLevel;
    /**
     * The pools are derived from the stored layers by calculatePoolTotals. They are stored so a
     * locked composter can be tested without rescanning the slots.
     */
    private float nutritionPool;
    private float saturationPool;
    /**
     * Set to the same value as nutritionPool on every recompute and after every meal.
     */
    private float initialNutritionPool;
    /**
     * Set when the twentieth layer goes in. Combined with a positive nutrition pool, it locks the
     * composter.
     */
    private boolean foodPoolActive;
    /**
     * Not saved, and reset to false on load, so the first server tick after loading registers the
     * point of interest again.
     */
    private boolean farmerPoiSynced;
    private int heatTicks;
    /**
     * Smoke runs for smokeTicks ticks at smokeDensity particles per tick, and starts only after a
     * cooking pass.
     */
    private int smokeTicks;
    private int smokeDensity;

    public AdvancedComposterBlockEntity(BlockPos pos, BlockState state) {
        super(Soldarel.ADVANCED_COMPOSTER_BLOCK_ENTITY.get(), pos, state);
    }

    public int getFoodCount() {
        return compostLevel;
    }

    /**
     * The count is forced to 1 and BLOCK_ENTITY_DATA is stripped, so stored contents are never
     * embedded in the properties. A stack of any other item leaves the current properties
     * unchanged.
     */
    public void captureItemProperties(ItemStack placedStack) {
        ItemStack copy = placedStack.copyWithCount(1);
        copy.remove(DataComponents.BLOCK_ENTITY_DATA);
        if (!copy.is(Soldarel.ADVANCED_COMPOSTER_ITEM.get())) {
            return;
        }

        this.itemProperties = copy;
        this.setChanged();
    }

    /**
     * Returns 0 when there is no level or the key is not in the enchantment registry. Otherwise it
     * reports the level held by the captured item.
     */
    public int enchantmentLevel(ResourceKey<Enchantment> enchantment) {
        if (this.level == null) {
            return 0;
        }

        return this.level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(enchantment)
                .map(found -> this.itemProperties.getEnchantmentLevel(found))
                .orElse(0);
    }

    /**
     * Adding pos.asLong() to the game time staggers the periodic work per position. For example,
     * with a position value of 5, the animal lure runs when the game time is 5, 15, 25 and so on,
     * and the hopper step when the game time is 3, 11, 19 and so on.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AdvancedComposterBlockEntity composter) {
        if (!composter.farmerPoiSynced && level instanceof ServerLevel serverLevel) {
            composter.ensureFarmerPoi(serverLevel);
        }
        if ((level.getGameTime() + pos.asLong()) % 10L == 0L) {
            composter.attractBreedingAnimal();
        }
        // Cooking progress is checked every tick, unlike the staggered steps around it.
        composter.tickFireProtectionCooking();
        if ((level.getGameTime() + pos.asLong()) % 8L == 0L) {
            composter.transferWithHoppers();
        }
    }

    /**
     * Three conditions must hold together: Fire Protection on the captured item, a heat source
     * directly below, and at least one smeltable layer. If any one fails, accumulated heat is
     * dropped. Smoke keeps ticking on both paths, so a finished burst runs to the end even after
     * the fire goes out.
     */
    private void tickFireProtectionCooking() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }

        boolean fireProtection = this.enchantmentLevel(Enchantments.FIRE_PROTECTION) > 0;
        if (!fireProtection || !isHeatSource(serverLevel.getBlockState(this.worldPosition.below())) || !this.hasSmeltableInput()) {
            if (this.heatTicks != 0) {
                this.heatTicks = 0;
                this.setChanged();
            }
            this.tickSmoke(serverLevel);
            return;
        }

        this.heatTicks++;
        // Heat progress is saved only on every twentieth tick. This limits how often the entity is
        // marked changed, at the cost of losing up to 19 ticks on an unsaved unload.
        if (this.heatTicks >= HEAT_COOK_TIME) {
            this.heatTicks = 0;
            this.cookStoredLayers();
        } else if (this.heatTicks % 20 == 0) {
            this.setChanged();
        }

        this.tickSmoke(serverLevel);
    }

    /**
     * Accepts fire, soul fire, lava, magma blocks and anything in the campfires tag. The campfire
     * check does not look at whether the campfire is lit.
     */
    private static boolean isHeatSource(BlockState state) {
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(BlockTags.CAMPFIRES);
    }

    /**
     * Scans only occupied layers and stops at the first one with a smelting recipe. One smeltable
     * layer is enough to keep heat building.
     */
    private boolean hasSmeltableInput() {
        if (this.level == null) {
            return false;
        }
        for (int i = 0; i < this.compostLevel; i++) {
            ItemStack stored = this.foods.getItem(i);
            if (stored.isEmpty()) {
                continue;
            }
            if (this.level.getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stored), this.level)
                    .isPresent()) {
                return true;
            }
        }
        return false;
    }

    private void cookStoredLayers() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Cooking is skipped entirely if any matching smelting recipe is not available.
        for (int i = 0; i < this.compostLevel; i++) {
            SingleRecipeInput input = new SingleRecipeInput(this.foods.getItem(i));
            // Each layer is tested against every smelting recipe it matches, not just the first. A
            // single refused match cancels the whole pass before anything changes.
            for (var recipeHolder : serverLevel.getRecipeManager().getAllRecipesFor(RecipeType.SMELTING)) {
                if (recipeHolder.value().matches(input, serverLevel)
                        && !AvailabilityEvents.allowsRecipe(recipeHolder, input, serverLevel)) {
                    return;
                }
            }
        }

        // Every layer is either replaced by one unit of its smelting result or counted as burned
        // and lost. For example, with 5 layers of which 3 have recipes, 3 cooked items remain,
        // compostLevel becomes 3, and smokeDensity is min(8, 1 + 2 / 2) = 2.
        List<ItemStack> cooked = new ArrayList<>();
        int burned = 0;
        for (int i = 0; i < this.compostLevel; i++) {
            ItemStack stored = this.foods.getItem(i);
            ItemStack result = serverLevel.getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stored), serverLevel)
                    .map(recipeHolder -> recipeHolder.value()
                            .assemble(new SingleRecipeInput(stored), serverLevel.registryAccess()))
                    .orElse(ItemStack.EMPTY);
            if (result.isEmpty()) {
                burned++;
            } else {
                cooked.add(result.copyWithCount(1));
            }
        }

        // The cooked results are written back from slot 0, so the surviving layers stay packed in
        // their original relative order.
        this.foods.clearContent();
        for (int i = 0; i < cooked.size() && i < this.foods.getContainerSize(); i++) {
            this.foods.setItem(i, cooked.get(i));
        }
        this.compostLevel = cooked.size();
        this.recalculatePoolTotals();
        // The food pool stays active while any cooked layer survives. Because the level can now be
        // below 20, a locked composter can end up locked with fewer layers.
        if (this.compostLevel == 0) {
            this.foodPoolActive = false;
        }
        // Starts a 20-tick smoke burst whose density grows with the number of burned layers,
        // capped at 8 particles per tick.
        this.smokeTicks = 20;
        this.smokeDensity = Math.min(8, 1 + burned / 2);
        this.syncLevelAndContents();
    }

    /**
     * Emits at least one particle per tick while smokeTicks is positive. Density is cleared once
     * the burst ends, so a later burst starts fresh.
     */
    private void tickSmoke(ServerLevel serverLevel) {
        if (this.smokeTicks <= 0) {
            return;
        }

        this.smokeTicks--;
        int count = Math.max(1, this.smokeDensity);
        serverLevel.sendParticles(
                ParticleTypes.SMOKE,
                this.worldPosition.getX() + 0.5,
                this.worldPosition.getY() + 0.95,
                this.worldPosition.getZ() + 0.5,
                count,
                0.22,
                0.05,
                0.22,
                0.012
        );
        if (this.smokeTicks == 0) {
            this.smokeDensity = 0;
            this.setChanged();
        }
    }

    /**
     * Does nothing while the pool is locked. At most one item moves per call: the bottom layer is
     * offered to a hopper below first, and only if that fails is a hopper above asked for an item.
     */
    private void transferWithHoppers() {
        if (this.level == null || this.level.isClientSide() || this.isFoodPoolLocked()) {
            return;
        }

        BlockEntity below = this.level.getBlockEntity(this.worldPosition.below());
        if (below instanceof HopperBlockEntity belowHopper && this.compostLevel > 0) {
            ItemStack bottom = this.foods.getItem(0).copyWithCount(1);
            // Only a single copy of the bottom layer is offered. The layer is removed only if the
            // hopper accepted it completely, and removeFoodLayer then shifts the remaining layers
            // down.
            ItemStack remainder = HopperBlockEntity.addItem(null, belowHopper, bottom, Direction.UP);
            if (remainder.isEmpty()) {
                this.removeFoodLayer(0);
                return;
            }
        }

        BlockPos abovePos = this.worldPosition.above();
        BlockState aboveState = this.level.getBlockState(abovePos);
        // Only a hopper pointing down into the composter may feed it. Sideways hoppers above are
        // ignored.
        if (!aboveState.is(Blocks.HOPPER) || aboveState.getValue(HopperBlock.FACING) != Direction.DOWN) {
            return;
        }

        BlockEntity above = this.level.getBlockEntity(abovePos);
        if (!(above instanceof HopperBlockEntity aboveHopper)) {
            return;
        }

        for (int slot = 0; slot < aboveHopper.getContainerSize(); slot++) {
            ItemStack candidate = aboveHopper.getItem(slot);
            // With consumeOffered true, addFoodInternal shrinks the hopper's own stack by one. The
            // hopper is then marked changed so that removal is saved, and the loop stops after the
            // first accepted slot.
            if (candidate.isEmpty() || !this.addFoodInternal(candidate, true)) {
                continue;
            }

            aboveHopper.setChanged();
            return;
        }
    }

    /**
     * Registers this position as a farmer point of interest, replacing any other type already
     * recorded there. The flag is set on both paths, so serverTick calls this only once per load.
     */
    public void ensureFarmerPoi(ServerLevel serverLevel) {
        Holder<PoiType> farmerPoi = serverLevel.registryAccess()
                .registryOrThrow(Registries.POINT_OF_INTEREST_TYPE)
                .getHolderOrThrow(PoiTypes.FARMER);
        PoiManager poiManager = serverLevel.getPoiManager();
        Optional<Holder<PoiType>> current = poiManager.getType(this.worldPosition);
        if (current.isPresent() && current.get().is(PoiTypes.FARMER)) {
            this.farmerPoiSynced = true;
            return;
        }

        current.ifPresent(ignored -> poiManager.remove(this.worldPosition));
        poiManager.add(this.worldPosition, farmerPoi);
        this.farmerPoiSynced = true;
    }

    /**
     * Counts non-empty slots across the whole container. It is used only as a fallback when saved
     * data lacks a level.
     */
    private int countStoredFoods() {
        int count = 0;
        for (int i = 0; i < this.foods.getContainerSize(); i++) {
            if (!this.foods.getItem(i).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns single copies from the bottom up, at most min(maximum, compostLevel) of them. For
     * example, getDisplayFoods(1) yields the bottom layer, or an empty list when there are no
     * layers.
     */
    public List<ItemStack> getDisplayFoods(int maximum) {
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < this.foods.getContainerSize() && result.size() < Math.min(maximum, this.compostLevel); i++) {
            ItemStack stack = this.foods.getItem(i);
            if (!stack.isEmpty()) {
                result.add(stack.copyWithCount(1));
            }
        }
        return result;
    }

    /**
     * The top layer is the slot just below compostLevel. The copy is returned, so callers cannot
     * change the stored item.
     */
    public ItemStack getTopFood() {
        if (this.compostLevel <= 0) {
            return ItemStack.EMPTY;
        }
        return this.foods.getItem(this.compostLevel - 1).copyWithCount(1);
    }

    /**
     * Accepts anything with food properties, or anything the vanilla composter assigns a positive
     * chance to.
     */
    public boolean canCompost(ItemStack offered) {
        return offered.has(DataComponents.FOOD) || ComposterBlock.getValue(offered) > 0.0F;
    }

    /**
     * Players in creative mode (instabuild) keep the offered item.
     */
    public boolean addFood(ItemStack offered, Player player) {
        return this.addFoodInternal(offered, !player.getAbilities().instabuild);
    }

    public boolean addFoodFromVillager(ItemStack offered) {
        return this.addFoodInternal(offered, true);
    }

    /**
     * Rejects the item on the client, when 20 layers are stored, while locked, or when it cannot
     * be composted. With the filter enchantment, every later item must match the item in slot 0.
     * The item goes into the first empty slot. Filling the twentieth slot activates the pool,
     * which blocks further additions and removals until it has been eaten.
     */
    private boolean addFoodInternal(ItemStack offered, boolean consumeOffered) {
        if (this.level == null || this.level.isClientSide() || this.compostLevel >= 20 || this.isFoodPoolLocked() || !this.canCompost(offered)) {
            return false;
        }
        boolean orderedFilter = this.enchantmentLevel(Soldarel.COMPOSTER_FILTER_ENCHANTMENT) > 0;
        if (orderedFilter && this.compostLevel > 0 && !this.foods.getItem(0).is(offered.getItem())) {
            return false;
        }

        for (int i = 0; i < this.foods.getContainerSize(); i++) {
            if (!this.foods.getItem(i).isEmpty()) {
                continue;
            }

            this.foods.setItem(i, offered.copyWithCount(1));
            this.compostLevel = Math.min(20, this.compostLevel + 1);
            this.recalculatePoolTotals();
            // Activation happens only here, on reaching 20 layers. Removing layers before the pool
            // is full never activates it.
            if (this.compostLevel >= 20) {
                this.foodPoolActive = true;
            }
            if (consumeOffered) {
                offered.shrink(1);
            }
            this.syncLevelAndContents();
            this.level.playSound(null, this.worldPosition, SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.BLOCKS, 1.0F, 1.0F);
            if (this.level instanceof ServerLevel serverLevel) {
                for (int particle = 0; particle < 8; particle++) {
                    serverLevel.sendParticles(
                            ParticleTypes.COMPOSTER,
                            this.worldPosition.getX() + 0.2 + this.level.random.nextDouble() * 0.6,
                            this.worldPosition.getY() + 0.55 + this.getFoodCount() * 0.02,
                            this.worldPosition.getZ() + 0.2 + this.level.random.nextDouble() * 0.6,
                            1,
                            0.01,
                            0.02,
                            0.01,
                            0.0
                    );
                }
            }
            AdvancedComposterBlock.triggerPulse(this.level, this.worldPosition);
            return true;
        }

        return false;
    }

    /**
     * Blocked while locked. It takes the highest non-empty slot, which with packed slots is the
     * top layer, and returns a single copy of it.
     */
    public ItemStack removeLastFood() {
        if (this.level == null || this.level.isClientSide() || this.isFoodPoolLocked()) {
            return ItemStack.EMPTY;
        }

        for (int i = this.foods.getContainerSize() - 1; i >= 0; i--) {
            ItemStack stored = this.foods.getItem(i);
            if (stored.isEmpty()) {
                continue;
            }

            this.foods.setItem(i, ItemStack.EMPTY);
            this.compostLevel = Math.max(0, this.compostLevel - 1);
            this.recalculatePoolTotals();
            this.syncLevelAndContents();
            return stored.copyWithCount(1);
        }

        return ItemStack.EMPTY;
    }

    /**
     * Only while locked, it searches from the top layer down for bread, carrot, potato or
     * beetroot. It removes the first one found, and the layers above it shift down.
     */
    public ItemStack takeVillagerBreedingFood() {
        if (this.level == null || this.level.isClientSide() || !this.isFoodPoolLocked()) {
            return ItemStack.EMPTY;
        }

        for (int i = this.compostLevel - 1; i >= 0; i--) {
            ItemStack stored = this.foods.getItem(i);
            if (stored.is(Items.BREAD) || stored.is(Items.CARROT) || stored.is(Items.POTATO) || stored.is(Items.BEETROOT)) {
                return this.removeFoodLayer(i);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Runs the same top-down search as takeVillagerBreedingFood but only returns a copy. Since it
     * does not check the side, it also works on the client.
     */
    public ItemStack getVillagerBreedingFood() {
        if (!this.isFoodPoolLocked()) {
            return ItemStack.EMPTY;
        }

        for (int i = this.compostLevel - 1; i >= 0; i--) {
            ItemStack stored = this.foods.getItem(i);
            if (stored.is(Items.BREAD) || stored.is(Items.CARROT) || stored.is(Items.POTATO) || stored.is(Items.BEETROOT)) {
                return stored.copyWithCount(1);
            }
        }
        return ItemStack.EMPTY;
    }

    public boolean hasVillagerBreedingFood() {
        return !this.getVillagerBreedingFood().isEmpty();
    }

    /**
     * A locked composter holding none of the villager crops is emptied completely and turned into
     * exactly one bone meal.
     */
    public ItemStack clearForVillagerBoneMeal() {
        if (this.level == null || this.level.isClientSide() || !this.isFoodPoolLocked() || this.hasVillagerBreedingFood()) {
            return ItemStack.EMPTY;
        }

        this.empty();
        return new ItemStack(Items.BONE_MEAL);
    }

    /**
     * Clears layers, pools and the active flag. Heat and smoke counters are left as they are.
     */
    public void empty() {
        this.foods.clearContent();
        this.compostLevel = 0;
        this.nutritionPool = 0.0F;
        this.saturationPool = 0.0F;
        this.initialNutritionPool = 0.0F;
        this.foodPoolActive = false;
        this.syncLevelAndContents();
    }

    /**
     * Locked means the full pool was activated and still has nutrition. The eating paths empty the
     * composter once nutrition falls to about zero, which ends the lock.
     */
    public boolean isFoodPoolLocked() {
        return this.foodPoolActive && this.nutritionPool > 0.0F;
    }

    /**
     * A player with a full food bar only eats the top layer for saturation. Otherwise layers are
     * removed from the top until the nutrition removed covers what is missing. For example, at
     * food level 14 (missing 6) with layers of nutrition 5, 3 and 4 from the bottom, removing 4
     * gains only 4, and removing 3 brings it to 7. That stops at one layer left, and the player
     * gains min(6, 7) = 6.
     */
    public boolean feedPlayer(Player player) {
        if (this.level == null || this.level.isClientSide() || !this.isFoodPoolLocked()) {
            return false;
        }

        FoodData foodData = player.getFoodData();
        int missingFood = Math.max(0, 20 - foodData.getFoodLevel());
        if (missingFood == 0) {
            return this.consumeTopLayer(player);
        }

        int oldLevel = this.compostLevel;
        FoodPool before = this.calculatePoolTotals(oldLevel);
        int remainingLevel = oldLevel;
        FoodPool after = before;
        // Totals are recomputed for each shorter prefix because non-food layers count in groups.
        // Removing one of four non-food items can leave the serving count unchanged, so that
        // removal gains nothing.
        while (remainingLevel > 0 && before.nutrition() - after.nutrition() < missingFood) {
            remainingLevel--;
            after = this.calculatePoolTotals(remainingLevel);
        }

        int consumedNutrition = Math.max(0, before.nutrition() - after.nutrition());
        // If no nutrition could be taken, the method reports failure and nothing in the composter
        // or the player changes.
        if (consumedNutrition <= 0) {
            return false;
        }

        float consumedSaturation = Math.max(0.0F, before.saturation() - after.saturation());
        foodData.setFoodLevel(Math.min(20, foodData.getFoodLevel() + Math.min(missingFood, consumedNutrition)));
        // Saturation is capped at the new food level, and the food level itself is capped at 20.
        foodData.setSaturation(Math.min(foodData.getFoodLevel(), foodData.getSaturationLevel() + consumedSaturation));
        // Effects must be read before the eaten slots are cleared below, or there would be nothing
        // left to read.
        this.applyEffectsFromConsumedLayers(player, remainingLevel, oldLevel);
        this.applySpiceCover(player);
        for (int i = remainingLevel; i < oldLevel; i++) {
            this.foods.setItem(i, ItemStack.EMPTY);
        }
        this.compostLevel = remainingLevel;
        this.nutritionPool = after.nutrition();
        this.saturationPool = after.saturation();
        // The remaining pool comes from the prefix total computed in the loop. If it is
        // effectively zero, empty() discards any leftover layers and unlocks the composter.
        this.initialNutritionPool = this.nutritionPool;
        if (this.nutritionPool <= 0.001F) {
            this.empty();
        } else {
            this.syncLevelAndContents();
        }

        // The bottom remaining layer supplies the crumb particles. When the composter was emptied
        // there are none, and only the podzol particles appear.
        ItemStack particleStack = this.getDisplayFoods(1).isEmpty() ? ItemStack.EMPTY : this.getDisplayFoods(1).getFirst();
        this.level.playSound(null, this.worldPosition, SoundEvents.GENERIC_EAT, SoundSource.BLOCKS, 0.8F, 0.95F);
        if (this.level instanceof ServerLevel serverLevel) {
            if (!particleStack.isEmpty()) {
                serverLevel.sendParticles(
                        new ItemParticleOption(ParticleTypes.ITEM, particleStack),
                        this.worldPosition.getX() + 0.5,
                        this.worldPosition.getY() + 0.95,
                        this.worldPosition.getZ() + 0.5,
                        10,
                        0.22,
                        0.1,
                        0.22,
                        0.04
                );
            }
            this.spawnCompostBreakParticles(serverLevel);
        }
        AdvancedComposterBlock.triggerPulse(this.level, this.worldPosition);
        awardCrazyBite(player);
        return true;
    }

    /**
     * Used when the player is already full. The top layer adds only its saturation, capped at the
     * current food level, and a non-food top layer adds nothing but is still removed. Effects and
     * spice cover apply as they would for a normal meal.
     */
    private boolean consumeTopLayer(Player player) {
        if (this.compostLevel <= 0) {
            return false;
        }

        int oldLevel = this.compostLevel;
        ItemStack consumed = this.foods.getItem(oldLevel - 1);
        FoodProperties properties = consumed.get(DataComponents.FOOD);
        if (properties != null) {
            FoodData foodData = player.getFoodData();
            foodData.setSaturation(Math.min(foodData.getFoodLevel(), foodData.getSaturationLevel() + properties.saturation()));
        }
        this.applyEffectsFromConsumedLayers(player, oldLevel - 1, oldLevel);
        this.applySpiceCover(player);
        this.foods.setItem(oldLevel - 1, ItemStack.EMPTY);
        this.compostLevel--;
        this.recalculatePoolTotals();
        if (this.nutritionPool <= 0.001F) {
            this.empty();
        } else {
            this.syncLevelAndContents();
        }
        this.level.playSound(null, this.worldPosition, SoundEvents.GENERIC_EAT, SoundSource.BLOCKS, 0.8F, 0.95F);
        if (this.level instanceof ServerLevel serverLevel) {
            this.spawnCompostBreakParticles(serverLevel);
        }
        AdvancedComposterBlock.triggerPulse(this.level, this.worldPosition);
        awardCrazyBite(player);
        return true;
    }

    /**
     * Only server-side players can receive the advancement. Client-side calls are ignored.
     */
    private static void awardCrazyBite(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            Soldarel.awardAdvancement(serverPlayer, Soldarel.CRAZY_BITE_ADVANCEMENT, "ate_locked_composter");
        }
    }

    /**
     * Only while locked, it looks for the nearest adult animal within 16 blocks that is ready to
     * breed, not already in love, and accepts the top layer as food. Age exactly 0 excludes babies
     * and animals on breeding cooldown.
     */
    private void attractBreedingAnimal() {
        if (this.level == null || this.level.isClientSide() || !this.isFoodPoolLocked()) {
            return;
        }

        ItemStack topFood = this.getTopFood();
        if (topFood.isEmpty()) {
            return;
        }

        AABB searchArea = new AABB(this.worldPosition).inflate(16.0);
        Animal nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Animal animal : this.level.getEntitiesOfClass(
                Animal.class,
                searchArea,
                candidate -> candidate.isAlive()
                        && candidate.getAge() == 0
                        && candidate.canFallInLove()
                        && !candidate.isInLove()
                        && candidate.isFood(topFood)
        )) {
            double distance = animal.distanceToSqr(
                    this.worldPosition.getX() + 0.5,
                    this.worldPosition.getY() + 0.5,
                    this.worldPosition.getZ() + 0.5
            );
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = animal;
            }
        }

        if (nearest == null) {
            return;
        }

        double targetX = this.worldPosition.getX() + 0.5;
        double targetY = this.worldPosition.getY() + 0.5;
        double targetZ = this.worldPosition.getZ() + 0.5;
        nearest.getLookControl().setLookAt(targetX, targetY, targetZ);
        // 2.25 is the squared distance for 1.5 blocks. A farther animal is sent walking toward the
        // centre at speed 1.15, and a later call, every 10 ticks, feeds it once it is close
        // enough.
        if (nearestDistance > 2.25) {
            nearest.getNavigation().moveTo(targetX, targetY, targetZ, 1.15);
            return;
        }

        if (!this.removeFoodLayer(this.compostLevel - 1).isEmpty()) {
            // No player is credited as the one who caused the breeding.
            nearest.setInLove(null);
            this.level.playSound(null, nearest.getX(), nearest.getY(), nearest.getZ(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
    }

    /**
     * Removes one layer and shifts the ones above it down to keep the slots packed. For example,
     * with 4 layers and slot 1 removed, slots 2 and 3 move to 1 and 2, slot 3 is cleared, and the
     * level becomes 3. It does not check the lock; callers do.
     */
    private ItemStack removeFoodLayer(int slot) {
        if (slot < 0 || slot >= this.compostLevel) {
            return ItemStack.EMPTY;
        }

        ItemStack removed = this.foods.getItem(slot);
        if (removed.isEmpty()) {
            return ItemStack.EMPTY;
        }

        for (int i = slot; i < this.compostLevel - 1; i++) {
            this.foods.setItem(i, this.foods.getItem(i + 1));
        }
        this.foods.setItem(this.compostLevel - 1, ItemStack.EMPTY);
        this.compostLevel--;
        this.recalculatePoolTotals();
        if (this.nutritionPool <= 0.001F) {
            this.empty();
        } else {
            this.syncLevelAndContents();
        }
        return removed.copyWithCount(1);
    }

    /**
     * The particle height follows the fill level. At 20 layers, 20 * 0.035 is capped at 0.7,
     * giving a surface at 0.86 blocks.
     */
    private void spawnCompostBreakParticles(ServerLevel serverLevel) {
        float surfaceY = 0.16F + Math.min(0.7F, this.compostLevel * 0.035F);
        serverLevel.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PODZOL.defaultBlockState()),
                this.worldPosition.getX() + 0.5,
                this.worldPosition.getY() + surfaceY,
                this.worldPosition.getZ() + 0.5,
                12,
                0.28,
                0.06,
                0.28,
                0.04
        );
    }

    /**
     * Public entry point that re-sends the current level and contents without changing anything.
     */
    public void refreshLevel() {
        this.syncLevelAndContents();
    }

    /**
     * Starts from the captured item so enchantments carry over, falling back to a plain composter
     * item. The contents are embedded as block-entity data under this block entity's id, so
     * placing the stack restores them.
     */
    public ItemStack createDropStack() {
        ItemStack result = this.itemProperties.copyWithCount(1);
        if (!result.is(Soldarel.ADVANCED_COMPOSTER_ITEM.get())) {
            result = new ItemStack(Soldarel.ADVANCED_COMPOSTER_ITEM.get());
        }
        CompoundTag data = new CompoundTag();
        // Without a level there are no registries, so saveFoods writes only the numeric fields and
        // leaves out the items and properties.
        this.saveFoods(data, this.level == null ? null : this.level.registryAccess());
        data.putString("id", "soldarel:advanced_composter");
        result.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        return result;
    }

    /**
     * Marks the entity changed, then updates the LEVEL property if it differs, or otherwise just
     * sends a block update so clients receive the new data. Comparators are refreshed in both
     * cases. The block-type check keeps it from setting LEVEL on some other block at this
     * position.
     */
    private void syncLevelAndContents() {
        this.setChanged();
        if (this.level == null) {
            return;
        }

        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof AdvancedComposterBlock
                && state.getValue(AdvancedComposterBlock.LEVEL) != this.compostLevel) {
            this.level.setBlock(this.worldPosition, state.setValue(AdvancedComposterBlock.LEVEL, this.compostLevel), Block.UPDATE_ALL);
        } else {
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
        this.level.updateNeighbourForOutputSignal(this.worldPosition, state.getBlock());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.saveFoods(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.loadFoods(tag, registries);
        // The point-of-interest registration is not saved, so it is redone on the next server tick
        // after loading.
        this.farmerPoiSynced = false;
    }

    /**
     * Items and item properties need registries to serialize and are skipped without them. The
     * counters and pools are written either way.
     */
    private void saveFoods(CompoundTag tag, HolderLookup.Provider registries) {
        if (registries != null) {
            tag.put(FOODS_TAG, this.foods.createTag(registries));
            ItemStack savedProperties = this.itemProperties.copyWithCount(1);
            savedProperties.remove(DataComponents.BLOCK_ENTITY_DATA);
            tag.put(ITEM_PROPERTIES_TAG, savedProperties.save(registries));
        }
        tag.putInt(LEVEL_TAG, this.compostLevel);
        tag.putFloat(NUTRITION_POOL_TAG, this.nutritionPool);
        tag.putFloat(SATURATION_POOL_TAG, this.saturationPool);
        tag.putFloat(INITIAL_NUTRITION_TAG, this.initialNutritionPool);
        tag.putBoolean(FOOD_POOL_ACTIVE_TAG, this.foodPoolActive);
        tag.putInt(HEAT_TICKS_TAG, this.heatTicks);
        tag.putInt(SMOKE_TICKS_TAG, this.smokeTicks);
        tag.putInt(SMOKE_DENSITY_TAG, this.smokeDensity);
    }

    /**
     * The checks use NBT type ids 10 (compound) and 9 (list). Any field missing from older or
     * partial data is rebuilt from the loaded layers, and the pool counts as active only when 20
     * layers with nutrition are present.
     */
    private void loadFoods(CompoundTag tag, HolderLookup.Provider registries) {
        if (registries != null && tag.contains(ITEM_PROPERTIES_TAG, 10)) {
            ItemStack loadedProperties = ItemStack.parseOptional(registries, tag.getCompound(ITEM_PROPERTIES_TAG));
            if (loadedProperties.is(Soldarel.ADVANCED_COMPOSTER_ITEM.get())) {
                loadedProperties.remove(DataComponents.BLOCK_ENTITY_DATA);
                this.itemProperties = loadedProperties.copyWithCount(1);
            }
        }
        if (registries != null && tag.contains(FOODS_TAG, 9)) {
            this.loadFoodInstances(tag.getList(FOODS_TAG, 10), registries);
        }
        // A saved level is trusted as stored and only capped at 20. It is not checked against the
        // number of slots actually filled.
        this.compostLevel = Math.min(20, tag.contains(LEVEL_TAG) ? tag.getInt(LEVEL_TAG) : this.countStoredFoods());
        this.nutritionPool = tag.contains(NUTRITION_POOL_TAG) ? tag.getFloat(NUTRITION_POOL_TAG) : this.nutritionFromFoods();
        this.saturationPool = tag.contains(SATURATION_POOL_TAG) ? tag.getFloat(SATURATION_POOL_TAG) : this.saturationFromFoods();
        this.initialNutritionPool = tag.contains(INITIAL_NUTRITION_TAG) ? tag.getFloat(INITIAL_NUTRITION_TAG) : this.nutritionPool;
        this.foodPoolActive = tag.contains(FOOD_POOL_ACTIVE_TAG)
                ? tag.getBoolean(FOOD_POOL_ACTIVE_TAG)
                : this.compostLevel >= 20 && this.nutritionPool > 0.0F;
        this.heatTicks = tag.contains(HEAT_TICKS_TAG) ? tag.getInt(HEAT_TICKS_TAG) : 0;
        this.smokeTicks = tag.contains(SMOKE_TICKS_TAG) ? tag.getInt(SMOKE_TICKS_TAG) : 0;
        this.smokeDensity = tag.contains(SMOKE_DENSITY_TAG) ? tag.getInt(SMOKE_DENSITY_TAG) : 0;
    }

    /**
     * Expands each saved entry into one-item layers packed from slot 0. For example, an entry with
     * count 3 fills three consecutive slots. Expansion stops once all 20 slots are full, and
     * counts below 1 still yield one layer.
     */
    private void loadFoodInstances(ListTag serialized, HolderLookup.Provider registries) {
        this.foods.clearContent();
        int slot = 0;
        for (int index = 0; index < serialized.size() && slot < this.foods.getContainerSize(); index++) {
            ItemStack stored = ItemStack.parseOptional(registries, serialized.getCompound(index));
            if (stored.isEmpty()) {
                continue;
            }

            int instances = Math.min(Math.max(1, stored.getCount()), this.foods.getContainerSize() - slot);
            for (int instance = 0; instance < instances; instance++) {
                this.foods.setItem(slot++, stored.copyWithCount(1));
            }
        }
    }

    private float nutritionFromFoods() {
        return this.calculatePoolTotals().nutrition();
    }

    private float saturationFromFoods() {
        return this.calculatePoolTotals().saturation();
    }

    /**
     * All three pool fields are overwritten together, so the initial pool always matches the
     * current one after any layer change.
     */
    private void recalculatePoolTotals() {
        FoodPool totals = this.calculatePoolTotals();
        this.nutritionPool = totals.nutrition();
        this.saturationPool = totals.saturation();
        this.initialNutritionPool = totals.nutrition();
    }

    private FoodPool calculatePoolTotals() {
        return this.calculatePoolTotals(this.compostLevel);
    }

    /**
     * Food layers add their own nutrition and saturation. Other compostables are counted
     * separately as blocks or plain items, and only the first layerCount slots are counted, which
     * lets feedPlayer total any prefix of the layers.
     */
    private FoodPool calculatePoolTotals(int layerCount) {
        int nutrition = 0;
        float saturation = 0.0F;
        int compostableItems = 0;
        int compostableBlocks = 0;

        for (int slot = 0; slot < Math.min(this.foods.getContainerSize(), layerCount); slot++) {
            ItemStack stored = this.foods.getItem(slot);
            FoodProperties properties = stored.get(DataComponents.FOOD);
            if (properties != null) {
                nutrition += properties.nutrition();
                saturation += properties.saturation();
            } else if (!stored.isEmpty()) {
                if (stored.getItem() instanceof BlockItem) {
                    compostableBlocks++;
                } else {
                    compostableItems++;
                }
            }
        }

        // Non-food compostables give one serving per started group of four items or three blocks.
        int itemServings = (compostableItems + 3) / 4;
        int blockServings = (compostableBlocks + 2) / 3;
        return new FoodPool(
                nutrition + itemServings + blockServings,
                saturation + (itemServings + blockServings) * 0.5F
        );
    }

    /**
     * Pool totals for a number of layers: nutrition is whole points, while saturation keeps
     * fractions.
     */
    private record FoodPool(int nutrition, float saturation) {
    }

    /**
     * Applies the effects of slots newLevel through oldLevel - 1, the layers just eaten. An empty
     * or reversed range does nothing.
     */
    private void applyEffectsFromConsumedLayers(Player player, int newLevel, int oldLevel) {
        if (this.level == null || newLevel >= oldLevel) {
            return;
        }

        for (int slot = Math.max(0, newLevel); slot < Math.min(oldLevel, this.foods.getContainerSize()); slot++) {
            this.applyEffectsFromConsumedFood(player, this.foods.getItem(slot));
        }
    }

    /**
     * Each possible effect is rolled independently against its own probability. The two ginger
     * items also trigger their eat handling, and only ordinary ginger passes its disguise flag.
     */
    private void applyEffectsFromConsumedFood(Player player, ItemStack consumed) {
        FoodProperties properties = consumed.get(DataComponents.FOOD);
        if (properties != null) {
            for (FoodProperties.PossibleEffect possibleEffect : properties.effects()) {
                if (this.level.random.nextFloat() < possibleEffect.probability()) {
                    player.addEffect(new MobEffectInstance(possibleEffect.effect()));
                }
            }
        }
        if (consumed.is(Soldarel.GINGER.get())) {
            Soldarel.afterGingerEaten(this.level, player, GingerItem.isDisguised(consumed));
        } else if (consumed.is(Soldarel.GLOW_GINGER.get())) {
            Soldarel.afterGingerEaten(this.level, player, false);
        }
    }

    /**
     * Removes at most as many harmful effects as the enchantment level, taken in the order the
     * player's active effects are listed. Only effects that were actually removed are recorded as
     * cures.
     */
    private void applySpiceCover(Player player) {
        int coverLevel = this.enchantmentLevel(Soldarel.SPICE_COVER_ENCHANTMENT);
        if (coverLevel <= 0) {
            return;
        }

        List<Holder<MobEffect>> removable = player.getActiveEffects().stream()
                .map(MobEffectInstance::getEffect)
                .filter(effect -> effect.value().getCategory() == MobEffectCategory.HARMFUL)
                .limit(coverLevel)
                .toList();
        if (removable.isEmpty()) {
            return;
        }

        List<Holder<MobEffect>> removed = new ArrayList<>();
        for (Holder<MobEffect> effect : removable) {
            if (player.removeEffect(effect)) {
                removed.add(effect);
            }
        }

        if (player instanceof ServerPlayer serverPlayer && !removed.isEmpty()) {
            recordSpiceCures(serverPlayer, removed);
        }
    }

    /**
     * Keeps the set of distinct cured effect ids in the player's persistent data, as a sorted list
     * of strings (NBT type 8). Repeated cures of the same effect do not raise the count, and
     * reaching five distinct effects triggers the advancement.
     */
    private static void recordSpiceCures(ServerPlayer player, List<Holder<MobEffect>> effects) {
        CompoundTag data = player.getPersistentData();
        Set<String> cured = new HashSet<>();
        ListTag saved = data.getList(SPICE_CURED_EFFECTS_TAG, 8);
        for (int index = 0; index < saved.size(); index++) {
            cured.add(saved.getString(index));
        }
        for (Holder<MobEffect> effect : effects) {
            effect.unwrapKey().ifPresent(key -> cured.add(key.location().toString()));
        }
        ListTag updated = new ListTag();
        cured.stream().sorted().forEach(id -> updated.add(StringTag.valueOf(id)));
        data.put(SPICE_CURED_EFFECTS_TAG, updated);
        if (cured.size() >= 5) {
            Soldarel.awardAdvancement(player, Soldarel.UNCLEAN_ADVANCEMENT, "cured_five_negative_effects");
        }
    }

    /**
     * Carries the cure list over to another player instance. An empty list leaves the copy's data
     * untouched.
     */
    public static void copySpiceCureProgress(Player original, Player copy) {
        ListTag source = original.getPersistentData().getList(SPICE_CURED_EFFECTS_TAG, 8);
        if (!source.isEmpty()) {
            copy.getPersistentData().put(SPICE_CURED_EFFECTS_TAG, source.copy());
        }
    }

    /**
     * Sends the full saved state, including layers, pools and counters, so clients can show the
     * contents.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's data is taken from getUpdateTag, so block updates deliver the same full
        // state.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

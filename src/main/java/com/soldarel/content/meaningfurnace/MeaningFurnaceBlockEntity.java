/*
 * Runs a furnace in which each fuel item is spent only when a marble, launched with a random path,
 * finishes a flight lasting `GaltonBoard.flightTicks(tier)` ticks. On landing the bin from
 * `GaltonBoard.bin(path, tier)` sets how much heat `GaltonBoard.credit` adds to a capped pool, and
 * cooking then draws up to 4 heat per tick into smelting progress. `age` is shared by the whole
 * tick: -1 means idle, which unlocks the fuel and input slots and allows a new launch. Finished
 * items add to stored experience and a set of used recipes, which `awardExperience` later pays
 * out. All state is saved to NBT, clamped again on load, and sent to the menu through `data`.
 */
package com.soldarel.content.meaningfurnace;

import com.soldarel.ItemAvailability;
import com.soldarel.content.FurnaceAdvancements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Stores and ticks one furnace; external automation sees the three furnace slots. */
public final class MeaningFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Slot indices; `getSlotsForFace`, `canPlaceItem` and `canTakeItemThroughFace` all use these.
     */
    public static final int FUEL = 0;
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;
    /**
     * Equals the number of indices 0..14 that `data.get` answers.
     */
    public static final int DATA_SIZE = 15;
    /**
     * Upper bound on `heat`; credits are added in long arithmetic and then capped here, so the int
     * cannot overflow.
     */
    private static final int MAX_HEAT = 1_000_000_000;
    private NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> recipes =
            RecipeManager.createCheck(RecipeType.SMELTING);

    /**
     * -1 when no marble is in flight, otherwise the number of ticks since launch.
     */
    private int age = -1;
    /**
     * Random bits drawn at launch, one per row: `nextInt(1 << rows)` gives 0..7 when rows is 3.
     */
    private int path;
    /**
     * Burn time of the fuel item at launch, fed to the credit when the marble lands.
     */
    private int fuelTime;
    private int heat;
    private int progress;
    private int cookTime = 200;
    /**
     * -1 until a marble lands; cleared again at each launch and each tier change.
     */
    private int lastBin = -1;
    private int resultTicks;
    /**
     * Copy of `heat` taken right after a landing, exposed to the menu.
     */
    private int heatCapacity;
    private int tier; // changed only through changeTier while no marble is in flight
    private double experience;
    /**
     * A set, so a recipe used many times is unlocked once.
     */
    private final Set<ResourceLocation> usedRecipes = new HashSet<>();

    public MeaningFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(MeaningFurnaceContent.ENTITY.get(), pos, state);
    }

    public boolean inFlight() { return age >= 0; }

    /** Server-side only; rejected while a marble is in flight or for tiers outside 0..3. */
    public boolean changeTier(int requested) {
        if (level == null || level.isClientSide || inFlight() || requested < 0 || requested > 3) return false;
        // The stored bin is cleared because its range depends on the row count of the old tier.
        tier = requested; lastBin = -1; resultTicks = 0; setChanged(); return true;
    }

    @Override public int getContainerSize() { return 3; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> values) { items = values; }
    @Override protected Component getDefaultName() { return Component.translatable("block.soldarel.meaning_furnace"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new MeaningFurnaceMenu(id, inventory, this, data);
    }

    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        // Only the block position goes to the client when the menu opens.
        buffer.writeBlockPos(worldPosition);
    }

    public static int burnTime(ItemStack stack) {
        // Negative burn times become 0, so callers can test "> 0" to mean valid fuel.
        return Math.max(0, stack.getBurnTime(RecipeType.SMELTING));
    }

    /**
     * Uncached recipe lookup, usable without an instance.
     */
    public static boolean smeltable(Level level, ItemStack stack) {
        return !stack.isEmpty() && level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level).isPresent();
    }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        // The OUTPUT exception changes nothing, because the next expression only passes for FUEL
        // or INPUT.
        if (inFlight() && slot != OUTPUT) return false;
        // Fuel is accepted only into an empty slot, so automation cannot top up a partial stack.
        return slot == FUEL ? getItem(FUEL).isEmpty() && burnTime(stack) > 0
                : slot == INPUT && level != null && smeltable(level, stack);
    }

    @Override public void setItem(int slot, ItemStack stack) {
        // Progress survives count changes of the same item, e.g. 5 ore dropping to 4, but resets
        // when a different item or components arrive.
        if (slot == INPUT && !ItemStack.isSameItemSameComponents(getItem(slot), stack)) progress = 0;
        super.setItem(slot, stack);
    }

    @Override public int[] getSlotsForFace(Direction side) {
        // Down exposes output and fuel so the empty residue can be pulled out; up feeds input;
        // every side face feeds fuel.
        return side == Direction.DOWN ? new int[] { OUTPUT, FUEL } : side == Direction.UP ? new int[] { INPUT } : new int[] { FUEL };
    }

    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // From the fuel slot only a bucket can be taken, and only while no marble is in flight.
        return slot == OUTPUT || (slot == FUEL && !inFlight() && stack.is(net.minecraft.world.item.Items.BUCKET));
    }

    private Optional<RecipeHolder<SmeltingRecipe>> recipe() {
        // Uses the cached check, which keeps the last matching recipe between ticks.
        return level == null || getItem(INPUT).isEmpty()
                ? Optional.empty() : recipes.getRecipeFor(new SingleRecipeInput(getItem(INPUT)), level);
    }

    private ItemStack result(RecipeHolder<SmeltingRecipe> recipe) {
        return recipe.value().assemble(new SingleRecipeInput(getItem(INPUT)), level.registryAccess());
    }

    private boolean canCook(ItemStack result) {
        // Rejects results for which `ItemAvailability.canObtain` returns false.
        if (result.isEmpty() || !ItemAvailability.canObtain(result)) return false;
        ItemStack output = getItem(OUTPUT);
        // Example: 63 in output plus a result of 1 fits a 64 stack, but 64 plus 1 does not.
        return (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result))
                && output.getCount() + result.getCount() <= Math.min(result.getMaxStackSize(), getMaxStackSize());
    }

    public static void tick(Level level, BlockPos pos, BlockState state, MeaningFurnaceBlockEntity furnace) {
        // The cast requires this ticker to run only on server levels.
        furnace.serverTick((ServerLevel) level);
    }

    private void serverTick(ServerLevel level) {
        boolean dirty = false;
        // Counts down the 60 ticks set at landing.
        if (resultTicks > 0) { resultTicks--; dirty = true; }
        if (inFlight()) {
            // Incremented before the checks, so the first flight tick sees age 1, and clicks fall
            // at 26, 38, 50 and so on while age stays below the flight length.
            age++;
            // A click each time the marble passes a row.
            if (age >= 26 && (age - 16 - 10) % 12 == 0 && age < GaltonBoard.flightTicks(tier))
                sound(net.minecraft.sounds.SoundEvents.STONE_BUTTON_CLICK_ON, 0.18F, 1.3F + age * 0.003F);
            if (age >= GaltonBoard.flightTicks(tier)) {
                // `lastBin` is computed only at landing, from the path drawn at launch.
                lastBin = GaltonBoard.bin(path, tier);
                // Example: heat 999,999,000 plus a credit of 5,000 is capped at 1,000,000,000.
                heat = (int) Math.min((long) MAX_HEAT, (long) heat + GaltonBoard.credit(fuelTime, lastBin, tier));
                // On tier 3, landing in either outermost bin (0 or the row count) awards the
                // advancement.
                if (tier == 3 && (lastBin == 0 || lastBin == GaltonBoard.rows(tier)))
                    FurnaceAdvancements.award(level, worldPosition, "lucky_777");
                // The residue is read before shrinking, while the fuel stack still holds its item.
                heatCapacity = heat; ItemStack fuel = getItem(FUEL); ItemStack residue = fuel.getCraftingRemainingItem();
                // If the stack empties, its residue (such as the bucket from a lava bucket) takes
                // the slot; otherwise the residue drops above the block.
                fuel.shrink(1); if (fuel.isEmpty()) items.set(FUEL, residue);
                else if (!residue.isEmpty()) Containers.dropItemStack(this.level, worldPosition.getX()+.5, worldPosition.getY()+1, worldPosition.getZ()+.5, residue);
                // `age` goes back to -1 here, so the launch check below can start the next flight
                // in this same tick.
                age = -1; resultTicks = 60;
                // Pitch rises with the bin the marble landed in.
                sound(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.35F, 0.8F + lastBin * .15F);
            }
            dirty = true;
        }

        // A marble is launched only when the credit for bin 0 cannot push heat past MAX_HEAT.
        Optional<RecipeHolder<SmeltingRecipe>> input = recipe();
        if (input.isPresent()) {
            RecipeHolder<SmeltingRecipe> recipe = input.get();
            // A minimum of 1 keeps the later comparison and clamp meaningful for zero-time
            // recipes.
            cookTime = Math.max(1, recipe.value().getCookingTime());
            ItemStack result = result(recipe); boolean readyOutput = canCook(result);
            if (!inFlight() && readyOutput && burnTime(getItem(FUEL)) > 0
                    && (long) heat + GaltonBoard.credit(burnTime(getItem(FUEL)), 0, tier) <= MAX_HEAT) {
                // `fuelTime` is fixed here; the fuel item itself is only consumed at landing.
                fuelTime = burnTime(getItem(FUEL)); path = level.random.nextInt(1 << GaltonBoard.rows(tier));
                age = 0; lastBin = -1; resultTicks = 0; sound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, .3F, .65F); dirty = true;
            }
            if (heat > 0 && readyOutput) {
                // Takes min(heat, 4, cookTime - progress): heat 10, cookTime 200, progress 198
                // gives 2, leaving heat 8 and finishing the item.
                int quantum = Math.min(Math.min(heat, 4), Math.max(0, cookTime - progress));
                heat -= quantum; progress += quantum;
                if (progress >= cookTime) {
                    // Heat is drawn only while the output can accept the result, so a full output
                    // keeps the pool intact.
                    if (getItem(OUTPUT).isEmpty()) items.set(OUTPUT, result); else getItem(OUTPUT).grow(result.getCount());
                    getItem(INPUT).shrink(1); progress = 0; experience += recipe.value().getExperience(); usedRecipes.add(recipe.id());
                }
                dirty = true;
            }
        } else if (progress != 0) { progress = 0; dirty = true; }

        boolean lit = inFlight() || heat > 0;
        if (getBlockState().getValue(MeaningFurnaceBlock.LIT) != lit) {
            // The block state is set only when LIT actually changes, which avoids an update every
            // tick.
            level.setBlock(worldPosition, getBlockState().setValue(MeaningFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
            dirty = true;
        }
        if (dirty) setChanged();
    }

    private void sound(net.minecraft.sounds.SoundEvent event, float volume, float pitch) {
        level.playSound(null, worldPosition, event, net.minecraft.sounds.SoundSource.BLOCKS, volume, pitch);
    }

    /** Drops the stored experience as orbs and, if a player is given, unlocks the recipes used. */
    public void awardExperience(ServerLevel level, Vec3 origin, ServerPlayer player) {
        // Example: experience 2.3 gives 2, and then a 30% chance of 3.
        int whole = (int) Math.min(Integer.MAX_VALUE, Math.floor(experience));
        if (level.random.nextDouble() < experience - whole && whole < Integer.MAX_VALUE) whole++;
        if (whole > 0) ExperienceOrb.award(level, origin, whole);
        if (player != null) {
            List<RecipeHolder<?>> recipes = new ArrayList<>();
            // Recipe ids that no longer resolve are skipped.
            for (ResourceLocation id : usedRecipes) level.getRecipeManager().byKey(id).ifPresent(recipes::add);
            player.awardRecipes(recipes);
        }
        // Cleared even when `player` is null, so those recipe unlocks are lost.
        experience = 0; usedRecipes.clear(); setChanged();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries); ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("FlightAge", age); tag.putInt("Path", path); tag.putInt("FuelTime", fuelTime);
        tag.putInt("Heat", heat); tag.putInt("Progress", progress); tag.putInt("CookTime", cookTime);
        tag.putInt("HeatCapacity", heatCapacity); tag.putInt("Tier", tier); tag.putInt("LastBin", lastBin);
        tag.putInt("ResultTicks", resultTicks); tag.putDouble("Experience", experience);
        ListTag recipes = new ListTag(); usedRecipes.forEach(id -> recipes.add(net.minecraft.nbt.StringTag.valueOf(id.toString())));
        tag.put("RecipesUsed", recipes);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // A fresh list ensures that slots missing from the tag become empty.
        super.loadAdditional(tag, registries); items = NonNullList.withSize(3, ItemStack.EMPTY);
        // Tier is normalized first, because every later clamp depends on it.
        ContainerHelper.loadAllItems(tag, items, registries); tier = GaltonBoard.tier(tag.getInt("Tier"));
        // Capped one tick short of landing, so a loaded flight lands on the next tick at the
        // latest.
        age = tag.contains("FlightAge")
                ? Mth.clamp(tag.getInt("FlightAge"), -1, GaltonBoard.flightTicks(tier) - 1) : -1;
        // Masks the path to the bit count of the current tier.
        path = tag.getInt("Path") & ((1 << GaltonBoard.rows(tier)) - 1);
        fuelTime = Math.max(0, tag.getInt("FuelTime")); heat = Mth.clamp(tag.getInt("Heat"), 0, MAX_HEAT);
        // Never below the loaded heat.
        heatCapacity = Math.max(heat, Mth.clamp(tag.getInt("HeatCapacity"), 0, MAX_HEAT));
        // `cookTime` must be fixed before `progress` is clamped against it.
        cookTime = Math.max(1, tag.getInt("CookTime")); progress = Mth.clamp(tag.getInt("Progress"), 0, cookTime);
        lastBin = Mth.clamp(tag.getInt("LastBin"), -1, GaltonBoard.rows(tier));
        resultTicks = Mth.clamp(tag.getInt("ResultTicks"), 0, 60);
        experience = Double.isFinite(tag.getDouble("Experience")) ? Math.max(0, tag.getDouble("Experience")) : 0; usedRecipes.clear();
        // 8 is the NBT string tag type.
        for (var value : tag.getList("RecipesUsed", 8)) {
            var id = ResourceLocation.tryParse(value.getAsString());
            if (id != null) usedRecipes.add(id);
        }
        // A flight without fuel or burn time cannot land properly, so it is cancelled.
        if (getItem(FUEL).isEmpty() || fuelTime <= 0) age = -1;
    }

    public final ContainerData data = new ContainerData() {
        @Override public int get(int index) {
            // Wide values are sent as low and high 16-bit halves.
            return switch (index) {
                case 0 -> age;         case 1 -> path;
                // Example: heat 100,000 is sent as low 34,464 and high 1.
                case 2 -> fuelTime & 0xffff; case 3 -> fuelTime >>> 16;
                case 4 -> heat & 0xffff; case 5 -> heat >>> 16;
                case 6 -> progress & 0xffff; case 7 -> progress >>> 16;
                case 8 -> cookTime & 0xffff; case 9 -> cookTime >>> 16;
                case 10 -> lastBin;    case 11 -> resultTicks;
                case 12 -> heatCapacity & 0xffff; case 13 -> heatCapacity >>> 16;
                case 14 -> tier;      default -> 0;
            };
        }
        // Writes are ignored; values flow only from the furnace outward.
        @Override public void set(int index, int value) { }
        @Override public int getCount() { return DATA_SIZE; }
    };
}

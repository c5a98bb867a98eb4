/*
 * Runs a furnace that traps a nearby living mob and burns its health as fuel in place of coal or
 * wood. A lid moves IDLE, OPENING, OPENED, CLOSING and back to IDLE on game-time timers. While
 * OPENED, serverTick scans the space above the block every 5 ticks, and capture saves an eligible
 * entity into captive, removes it from the world and closes the lid. Every 20 ticks of occupancy a
 * slice of health is burnt, added to smelting progress for the input slot, and voiced through a
 * rebuilt proxy entity. At zero health finishVictim clears the captive and may pay out its loot,
 * while release respawns it alive.
 */
package com.soldarel.content.scaryfurnace;

import com.soldarel.ItemAvailability;
import com.soldarel.ScaryFurnaceConfig;
import com.soldarel.content.FurnaceAdvancements;
import com.soldarel.mixin.LivingEntityFurnaceSoundAccessor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class ScaryFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer
{
    /**
     * Lid states held in state; transition stamps stateStart so serverTick can time each phase and
     * clients can animate from it.
     */
    public static final int IDLE = 0;
    public static final int OPENING = 1;
    public static final int OPENED = 2;
    public static final int CLOSING = 3;
    /**
     * Slot indices into items: insertion is accepted only into INPUT and extraction through faces
     * only from OUTPUT.
     */
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    /**
     * Number of values exposed through data: progress, health and initialHealth.
     */
    public static final int DATA_SIZE = 3;
    private NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
    /**
     * Full saved NBT of the trapped entity; an empty tag means nothing is trapped on this side.
     */
    private CompoundTag captive = new CompoundTag();
    /**
     * Reduced copy of captive holding only short top-level strings and numbers; it is what clients
     * receive through getUpdateTag.
     */
    private CompoundTag preview = new CompoundTag();
    private int state;
    // Health values are kept in thousandths of a hit point.
    private int health;
    /**
     * Health at the moment of capture, sent with health so the menu can show how much has burnt.
     */
    private int initialHealth;
    /**
     * Ticks counted toward the next burn; a burn happens and the count resets once it reaches 20.
     */
    private int burnTicks;
    /**
     * Burnt health credited to the current recipe; 2000 completes one item, so ten full burns of
     * 200 (200 ticks) cook one item.
     */
    private int progress;
    private long stateStart;
    /**
     * Game time of the latest burn, or -1 when nothing has burnt since the last capture.
     */
    private long lastBurnTime = -1L;
    /**
     * Last redstone level seen, so redstoneChanged reacts only when the level actually changes.
     */
    private boolean redstonePowered;
    /**
     * Entity rebuilt from captive only to choose hurt and death sounds; it is never added to the
     * world and is dropped whenever captive changes.
     */
    private LivingEntity soundProxy;
    /**
     * Completed smelts per recipe id, paid out later by awardExperience.
     */
    private final Map<ResourceLocation, Integer> recipesUsed = new HashMap<>();
    /**
     * Recipe that progress belongs to; when a different recipe matches, progress restarts.
     */
    private ResourceLocation progressRecipe;
    /**
     * Cached smelting lookup reused on every burn.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> recipes =
            RecipeManager.createCheck(RecipeType.SMELTING);
    /**
     * Read-only view for the menu: set ignores writes, and unknown indices read as 0.
     */
    public final ContainerData data = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            return switch (index)
            {
                case 0 -> progress;
                case 1 -> health;
                case 2 -> initialHealth;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value)
        {
        }

        @Override
        public int getCount()
        {
            return DATA_SIZE;
        }
    };

    public ScaryFurnaceBlockEntity(BlockPos pos, BlockState state)
    {
        super(ScaryFurnaceContent.ENTITY.get(), pos, state);
    }

    public int state()
    {
        return state;
    }

    public long stateStart()
    {
        return stateStart;
    }

    public long lastBurnTime()
    {
        return lastBurnTime;
    }

    /**
     * Preview alone counts, so a client copy that received only Preview through getUpdateTag still
     * reports occupied.
     */
    public boolean occupied()
    {
        return health > 0 && (!captive.isEmpty() || !preview.isEmpty());
    }

    /**
     * Returns a copy so callers cannot change the stored preview.
     */
    public CompoundTag preview()
    {
        return preview.copy();
    }

    @Override
    public int getContainerSize()
    {
        return 2;
    }

    @Override
    protected NonNullList<ItemStack> getItems()
    {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> stacks)
    {
        items = stacks;
    }

    @Override
    protected Component getDefaultName()
    {
        return Component.translatable("block.soldarel.scary_furnace");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory)
    {
        return new ScaryFurnaceMenu(id, inventory, this, data);
    }

    /**
     * Sends only the block position in the menu-opening buffer.
     */
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf byteBuf)
    {
        byteBuf.writeBlockPos(this.worldPosition);
    }

    /**
     * Rejecting OUTPUT keeps that slot for smelted items and loot.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack)
    {
        return slot == INPUT;
    }

    @Override
    public int[] getSlotsForFace(Direction side)
    {
        // The bottom face exposes the output slot; every other face exposes the input slot.
        return side == Direction.DOWN ? new int[]{OUTPUT} : new int[]{INPUT};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction)
    {
        return slot == INPUT;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction)
    {
        return slot == OUTPUT;
    }

    /**
     * A different item or different components in the input drop partial progress; a count change
     * of the same item keeps it.
     */
    @Override
    public void setItem(int slot, ItemStack stack)
    {
        if (slot == INPUT && !ItemStack.isSameItemSameComponents(getItem(slot), stack))
        {
            progress = 0;
            progressRecipe = null;
        }

        super.setItem(slot, stack);
    }

    /**
     * Marks the entity dirty and, on the server, pushes a block update so clients receive
     * getUpdateTag data.
     */
    private void sync()
    {
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Needs a non-null level because it reads the game time.
     */
    private void transition(int next)
    {
        state = next;
        stateStart = level.getGameTime();
        sync();
    }

    /**
     * Opens only on the server, from IDLE, while empty.
     */
    public void open()
    {
        if (level == null || level.isClientSide || occupied() || state != IDLE)
            return;
        transition(OPENING);
        level.playSound(null, worldPosition, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.6F, 0.7F);
    }

    /**
     * Closes from OPENING or OPENED; already idle or closing is a no-op.
     */
    public void close()
    {
        if (level == null || level.isClientSide || state == IDLE || state == CLOSING)
            return;
        transition(CLOSING);
        level.playSound(null, worldPosition, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.6F, 0.7F);
    }

    /**
     * A rising edge toggles the lid from IDLE to open or from OPENED to closed, and does nothing
     * while occupied or mid-animation; a falling edge is only recorded.
     */
    public void redstoneChanged(boolean on)
    {
        if (level == null || level.isClientSide || redstonePowered == on)
            return;
        redstonePowered = on;
        setChanged();
        if (!on || occupied())
            return;
        if (state == IDLE)
            open();
        else if (state == OPENED)
            close();
    }

    /**
     * Accepts living, non-removed mobs with finite health under 50 points, excluding players,
     * armor stands, types the config refuses, bosses, multipart entities and anything riding or
     * ridden; the 50-point limit matches the 50000 clamp in loadAdditional.
     */
    public static boolean eligible(LivingEntity entity)
    {
        return entity.isAlive()
                && !entity.isRemoved()
                && Float.isFinite(entity.getHealth())
                && entity.getHealth() < 50.0F
                && !(entity instanceof Player)
                && !(entity instanceof ArmorStand)
                && ScaryFurnaceConfig.allows(entity.getType())
                && !entity.getType().is(Tags.EntityTypes.BOSSES)
                && entity.getType() != EntityType.ENDER_DRAGON
                && entity.getType() != EntityType.WITHER
                && !entity.isMultipartEntity()
                && !entity.isPassenger()
                && !entity.isVehicle();
    }

    public boolean capture(LivingEntity entity)
    {
        // Capture needs the server side, an opened lid, an empty furnace and an eligible entity
        // touching captureBox.
        if (!(level instanceof ServerLevel) || state != OPENED || occupied() || !eligible(entity))
            return false;
        if (!entity.getBoundingBox().intersects(captureBox()))
            return false;
        CompoundTag tag = new CompoundTag();
        // When save returns false there is nothing to keep, so the entity is left in the world.
        if (!entity.save(tag))
            return false;
        // Refuse entities whose serialized data is too large to keep in the block entity.
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(output));
            // The limit is 256 KiB of uncompressed NBT.
            if (output.size() > 256 * 1024)
                return false;
        }
        catch (IOException exception)
        {
            return false;
        }

        captive = tag;
        soundProxy = null;
        lastBurnTime = -1L;
        // Converts hit points to thousandths with a floor of 1, so a fresh capture always counts
        // as occupied; 7.25 hit points becomes 7250.
        health = Math.max(1, Math.round(entity.getHealth() * 1000.0F));
        initialHealth = health;
        burnTicks = 0;
        preview = visualTag(tag);
        entity.stopRiding();
        // After discard the entity exists only as the captive tag.
        entity.discard();
        // Moves the lid from OPENED to CLOSING.
        close();
        setLit(true);
        sync();
        return true;
    }

    /**
     * Covers the block footprint plus 0.15 on each side, from 0.15 above the block's base up to 3
     * blocks.
     */
    private AABB captureBox()
    {
        return new AABB(
                worldPosition.getX() - 0.15,
                worldPosition.getY() + 0.15,
                worldPosition.getZ() - 0.15,
                worldPosition.getX() + 1.15,
                worldPosition.getY() + 3,
                worldPosition.getZ() + 1.15);
    }

    /**
     * Keeps only top-level string and number entries, skipping the SoldarelData key, keys of 80 or
     * more characters and values whose text reaches 2048 characters; nested compounds and lists
     * are dropped.
     */
    private static CompoundTag visualTag(CompoundTag full)
    {
        CompoundTag visual = new CompoundTag();
        for (String key : full.getAllKeys())
        {
            Tag value = full.get(key);
            if ((value instanceof StringTag || value instanceof NumericTag)
                    && !key.equals("SoldarelData")
                    && key.length() < 80
                    && value.toString().length() < 2048)
                visual.put(key, value.copy());
        }

        return visual;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ScaryFurnaceBlockEntity furnace)
    {
        furnace.serverTick();
    }

    private void serverTick()
    {
        if (!(level instanceof ServerLevel server))
            return;
        // OPENING ends after 15 ticks and CLOSING after 11, measured from stateStart.
        long age = server.getGameTime() - stateStart;
        if (state == OPENING && age >= 15L)
            transition(OPENED);
        else if (state == CLOSING && age >= 11L)
            transition(IDLE);
        // Scans only on every fifth game tick, and stops after the first successful capture.
        if (state == OPENED && !occupied() && server.getGameTime() % 5L == 0L)
        {
            for (LivingEntity entity : server.getEntitiesOfClass(LivingEntity.class, captureBox(),
                    ScaryFurnaceBlockEntity::eligible))
                if (capture(entity))
                    break;
        }

        if (!occupied())
            return;
        // burnTicks is saved, so a reload resumes the count toward the next burn.
        burnTicks++;
        setChanged();
        if (burnTicks < 20)
            return;
        burnTicks = 0;
        // A burn spends at most 200 but never more than what remains: 7250 gives 36 burns of 200
        // and then a final burn of 50.
        int spent = Math.min(200, health);
        health -= spent;
        lastBurnTime = server.getGameTime();
        // Passes true when this burn brought health to zero, selecting the death sound.
        playBurnSounds(server, health == 0);
        var recipe = this.recipes.getRecipeFor(new SingleRecipeInput(getItem(INPUT)), server);
        if (recipe.isPresent())
        {
            RecipeHolder<SmeltingRecipe> holder = recipe.get();
            // A recipe switch restarts progress so heat spent on one item is not credited to
            // another.
            if (!holder.id().equals(progressRecipe))
            {
                progress = 0;
                progressRecipe = holder.id();
            }

            ItemStack result = holder.value().assemble(new SingleRecipeInput(getItem(INPUT)), server.registryAccess());
            // When the result cannot be stored, the spent health is still lost but adds no
            // progress.
            if (canCook(result))
            {
                progress += spent;
                // Overflow carries over: progress at 1900 plus 200 completes an item and leaves
                // 100.
                if (progress >= 2000)
                {
                    progress -= 2000;
                    // An empty output takes the assembled stack directly; otherwise it grows,
                    // which canCook has checked will fit.
                    if (getItem(OUTPUT).isEmpty())
                        items.set(OUTPUT, result);
                    else
                        getItem(OUTPUT).grow(result.getCount());
                    getItem(INPUT).shrink(1);
                    // The merge saturates at Integer.MAX_VALUE instead of wrapping.
                    recipesUsed.merge(holder.id(), 1, (count, amount) ->
                            (int) Math.min(Integer.MAX_VALUE, (long) count + amount));
                    FurnaceAdvancements.award(server, worldPosition, "friend_delicious");
                }
            }
        }
        else
        {
            // With no matching recipe, partial progress is discarded.
            progress = 0;
            progressRecipe = null;
        }

        // Finishing after the smelting step lets the last burn still count toward an item.
        if (health == 0)
            finishVictim(server);
        sync();
    }

    /**
     * Cooks only when the result is non-empty and obtainable, the output is empty or holds the
     * same item with the same components, and the combined count stays within the smaller of the
     * container and item stack limits.
     */
    private boolean canCook(ItemStack result)
    {
        ItemStack output = getItem(OUTPUT);
        return !result.isEmpty()
                && ItemAvailability.canObtain(result)
                && (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result))
                && output.getCount() + result.getCount() <= Math.min(getMaxStackSize(), result.getMaxStackSize());
    }

    /**
     * Rebuilds from a copy, so captive itself is untouched; returns null when nothing is held or
     * the saved entity is not living, and leaves the result outside the world.
     */
    private LivingEntity restore(ServerLevel server, int currentHealth)
    {
        if (captive.isEmpty())
            return null;
        Entity entity = EntityType.loadEntityRecursive(captive.copy(), server, loaded -> loaded);
        if (!(entity instanceof LivingEntity living))
            return null;
        living.moveTo(worldPosition.getX() + 0.5D, worldPosition.getY() + 1.1D, worldPosition.getZ() + 0.5D,
                living.getYRot(), 0F);
        // currentHealth is in thousandths, with a floor of 0.001 hit points so the rebuilt entity
        // is not dead.
        living.setHealth(Math.max(0.001F, currentHealth / 1000.0F));
        living.setDeltaMovement(0D, 0D, 0D);
        return living;
    }

    private void playBurnSounds(ServerLevel server, boolean finalBurn)
    {
        // The generic on-fire hurt sound always plays, even when no proxy can be built.
        server.playSound(null, worldPosition, SoundEvents.PLAYER_HURT_ON_FIRE, SoundSource.BLOCKS, 0.6F, 1F);
        if (soundProxy == null)
            soundProxy = restore(server, Math.max(1, health));
        if (soundProxy == null)
            return;
        soundProxy.setHealth(Math.max(0.001F, health / 1000.0F));
        LivingEntityFurnaceSoundAccessor sounds = (LivingEntityFurnaceSoundAccessor) soundProxy;
        // The final burn plays the mob's death sound; other burns play its hurt sound for on-fire
        // damage; a null sound plays nothing.
        SoundEvent sound = finalBurn ? sounds.soldarel$furnaceDeathSound()
                : sounds.soldarel$furnaceHurtSound(soundProxy.damageSources().onFire());
        if (sound != null)
            server.playSound(null, worldPosition, sound, SoundSource.BLOCKS,
                    sounds.soldarel$furnaceSoundVolume(), soundProxy.getVoicePitch());
    }

    public void awardExperience(ServerLevel server, Vec3 spawnPosition, ServerPlayer player)
    {
        if (this.recipesUsed.isEmpty())
            return;
        // Snapshotting and clearing first means a second call pays nothing until more items are
        // smelted.
        Map<ResourceLocation, Integer> usedRecipes = new HashMap<>(this.recipesUsed);
        this.recipesUsed.clear();
        setChanged();
        List<RecipeHolder<?>> unlockedRecipes = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Integer> usedRecipe : usedRecipes.entrySet())
        {
            var recipe = server.getRecipeManager().byKey(usedRecipe.getKey());
            // Recipe ids that no longer resolve, or that are not cooking recipes, are skipped and
            // not unlocked.
            if (recipe.isEmpty() || !(recipe.get().value() instanceof AbstractCookingRecipe cooking))
                continue;
            unlockedRecipes.add(recipe.get());
            // Total for one recipe: 3 smelts at 0.35 experience each gives 1.05.
            double experience = usedRecipe.getValue() * (double) cooking.getExperience();
            if (!Double.isFinite(experience) || experience <= 0D)
                continue;
            // The fractional part becomes one extra point with matching probability.
            int whole = (int) Math.min((double) Integer.MAX_VALUE, Math.floor(experience));
            // For 1.05, whole starts at 1 and becomes 2 with probability 0.05; the MAX_VALUE check
            // keeps the increment from overflowing.
            if (whole < Integer.MAX_VALUE && server.random.nextDouble() < experience - whole)
                whole++;
            if (whole > 0)
                ExperienceOrb.award(server, spawnPosition, whole);
        }

        // A null player skips recipe unlocking; experience orbs still spawn.
        if (player != null)
            player.awardRecipes(unlockedRecipes);
    }

    private void finishVictim(ServerLevel server)
    {
        // Loot is paid only when both slots are empty, so it never mixes with items being smelted.
        boolean payout = getItem(INPUT).isEmpty() && getItem(OUTPUT).isEmpty();
        // The victim is rebuilt at 0.001 hit points only to produce its loot.
        LivingEntity victim = payout ? restore(server, 1) : null;
        // Furnace state is cleared before loot is handed out, so the furnace is empty even when no
        // victim can be rebuilt.
        captive = new CompoundTag();
        preview = new CompoundTag();
        soundProxy = null;
        health = 0;
        initialHealth = 0;
        setLit(false);
        setChanged();
        if (victim == null)
            return;
        for (ItemStack stack : ScaryFurnaceLoot.collect(victim))
        {
            if (stack.isEmpty() || !ItemAvailability.canObtain(stack))
                continue;
            // The first stack fills an empty output up to the stack limit; later stacks of the
            // same item top it up; anything left, including non-matching stacks, drops above the
            // block.
            if (getItem(OUTPUT).isEmpty())
            {
                int amount = Math.min(stack.getCount(), Math.min(getMaxStackSize(), stack.getMaxStackSize()));
                items.set(OUTPUT, stack.split(amount));
            }
            else if (ItemStack.isSameItemSameComponents(getItem(OUTPUT), stack))
            {
                // Free space is the item's stack limit minus the current count, never below zero.
                int amount = Math.min(stack.getCount(), Math.max(0, getItem(OUTPUT).getMaxStackSize() - getItem(OUTPUT).getCount()));
                getItem(OUTPUT).grow(amount);
                stack.shrink(amount);
            }

            if (!stack.isEmpty())
                Containers.dropItemStack(server, worldPosition.getX() + 0.5D, worldPosition.getY() + 1D,
                        worldPosition.getZ() + 0.5D, stack);
        }
    }

    /**
     * Respawns the captive at its current health, burning for 80 ticks; the furnace is emptied
     * even if the entity cannot be rebuilt.
     */
    public void release()
    {
        if (!(level instanceof ServerLevel server) || !occupied())
            return;
        LivingEntity entity = restore(server, health);
        captive = new CompoundTag();
        preview = new CompoundTag();
        soundProxy = null;
        health = 0;
        initialHealth = 0;
        setChanged();
        if (entity == null)
            return;
        entity.setRemainingFireTicks(80);
        entity.setSharedFlagOnFire(true);
        server.addFreshEntity(entity);
    }

    /**
     * Changes the block state only when LIT differs, avoiding redundant block updates.
     */
    private void setLit(boolean lit)
    {
        if (level != null && getBlockState().getValue(ScaryFurnaceBlock.LIT) != lit)
            level.setBlock(worldPosition, getBlockState().setValue(ScaryFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
    }

    /**
     * Preview is not saved here; loadAdditional rebuilds it from Captive.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items, registries);
        tag.put("Captive", this.captive);
        tag.putInt("Health", this.health);
        tag.putInt("InitialHealth", this.initialHealth);
        tag.putInt("State", this.state);
        tag.putLong("StateStart", this.stateStart);
        tag.putInt("BurnTicks", this.burnTicks);
        tag.putInt("Progress", this.progress);
        tag.putLong("LastBurnTime", this.lastBurnTime);
        tag.putBoolean("RedstonePowered", this.redstonePowered);
        CompoundTag usedRecipes = new CompoundTag();
        // Recipe counts are keyed by the id's string form and parsed back with tryParse on load.
        this.recipesUsed.forEach((recipe, count) -> usedRecipes.putInt(recipe.toString(), count));
        tag.put("RecipesUsed", usedRecipes);
        if (this.progressRecipe != null)
            tag.putString("ProgressRecipe", this.progressRecipe.toString());
    }

    /**
     * Also receives getUpdateTag data on clients, which is the only source of a Preview key, since
     * saveAdditional never writes one.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        this.items = NonNullList.withSize(2, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        this.captive = tag.getCompound("Captive").copy();
        this.preview = tag.contains("Preview") ? tag.getCompound("Preview").copy() : visualTag(this.captive);
        // Clamps keep loaded values inside the ranges the tick logic uses: health 0 to 50000,
        // initialHealth at least health, a valid lid state, burnTicks below 20 and progress below
        // one finished item.
        this.health = Mth.clamp(tag.getInt("Health"), 0, 50000);
        this.initialHealth = Mth.clamp(tag.getInt("InitialHealth"), this.health, 50000);
        this.state = Mth.clamp(tag.getInt("State"), IDLE, CLOSING);
        this.stateStart = tag.getLong("StateStart");
        this.burnTicks = Mth.clamp(tag.getInt("BurnTicks"), 0, 19);
        this.progress = Mth.clamp(tag.getInt("Progress"), 0, 1999);
        this.progressRecipe = ResourceLocation.tryParse(tag.getString("ProgressRecipe"));
        this.lastBurnTime = tag.contains("LastBurnTime") ? tag.getLong("LastBurnTime") : -1L;
        this.soundProxy = null;
        // When the key is absent, redstonePowered keeps its current value.
        if (tag.contains("RedstonePowered"))
            this.redstonePowered = tag.getBoolean("RedstonePowered");
        this.recipesUsed.clear();
        CompoundTag usedRecipes = tag.getCompound("RecipesUsed");
        for (String key : usedRecipes.getAllKeys())
        {
            ResourceLocation recipe = ResourceLocation.tryParse(key);
            int count = usedRecipes.getInt(key);
            // Unparsable ids and non-positive counts are dropped.
            if (recipe != null && count > 0)
                this.recipesUsed.put(recipe, count);
        }

        // With no captive and no preview nothing is inside, so stray health is zeroed to keep
        // occupied false.
        if (this.captive.isEmpty() && this.preview.isEmpty())
        {
            this.health = 0;
            this.initialHealth = 0;
        }
    }

    /**
     * Sends only what clients draw: preview, health, lid state and timings; items, captive and
     * progress stay on the server, and progress reaches the menu through data.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        CompoundTag tag = new CompoundTag();
        tag.put("Preview", this.preview.copy());
        tag.putInt("Health", this.health);
        tag.putInt("InitialHealth", this.initialHealth);
        tag.putInt("State", this.state);
        tag.putLong("StateStart", this.stateStart);
        tag.putLong("LastBurnTime", this.lastBurnTime);
        return tag;
    }

    /**
     * The packet carries the getUpdateTag contents.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

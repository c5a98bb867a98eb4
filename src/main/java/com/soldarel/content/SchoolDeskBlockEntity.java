/*
 * Runs a desk block whose own 27 slots act as a chest while a separate list of item piles sits on
 * its top surface, each pile anchored at a horizontal position inside the block. Block items in a
 * pile turn it into a small workstation: furnaces smelt, a brewing stand brews, chests and barrels
 * give it extra storage, and jukeboxes, note blocks and clocks play records, notes and alarms.
 * Enchanted books lying in piles act as desk enchantments, read by the tick code to speed work,
 * add bonus output or make the desk fall. serverTick drives every pile each tick. Any change goes
 * through setChanged, which pushes the whole saved tag to clients so the surface renders.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.ItemAvailability;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The Container methods cover only the desk's own 27 slots. Surface piles keep their own
 * inventories and are reached through BookStack.furnaceContainer, brewingContainer and
 * storageContainer.
 */
public class SchoolDeskBlockEntity extends BlockEntity implements Container, MenuProvider {
    private static final int SIZE = 27;
    /**
     * Footprint and per-item height of one surface pile. Width and depth bound where a pile centre
     * may sit, and height maps a click height to an item index.
     */
    public static final double BOOK_WIDTH = 0.34;
    public static final double BOOK_DEPTH = 0.24;
    public static final double BOOK_HEIGHT = 0.05;
    /**
     * A click within 0.2 blocks of an existing pile centre joins that pile instead of starting a
     * new one.
     */
    private static final double BOOK_STACK_MERGE_RADIUS = 0.2;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final List<BookStack> bookStacks = new ArrayList<>();
    /**
     * Desk items found in the saved slots are moved here on load and dropped on the next server
     * tick, once the level is known.
     */
    private final List<ItemStack> recoveredNestedDesks = new ArrayList<>();
    /**
     * Both maps are keyed by player UUID and filled together by trackSurfaceMenu, so a player
     * present in one is present in the other.
     */
    private final Map<UUID, AbstractContainerMenu> openSurfaceMenus = new HashMap<>();
    private final Map<UUID, BookStack> openSurfaceMenuStacks = new HashMap<>();
    /**
     * Once set, dropAllBookStacks does nothing, because the surface contents then travel inside
     * the saved tag (falling block or packed item) rather than being scattered.
     */
    private boolean suppressDropsForFalling;

    public SchoolDeskBlockEntity(BlockPos pos, BlockState state) {
        super(Soldarel.SCHOOL_DESK_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.soldarel.school_desk");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // A paired desk opens as one 54-slot combined container. A single desk is padded with a
        // fresh empty 27-slot SimpleContainer, so the menu gets 54 slots in both cases.
        SchoolDeskBlockEntity partner = partner();
        boolean doubleDesk = partner != null;
        Container container = doubleDesk ? combinedContainer(partner) : new CompoundContainer(this, new SimpleContainer(SIZE));
        // The crafting-table count comes from the surface piles and is always clamped to 1..5, so
        // a desk with no crafting tables still passes 1.
        return new SchoolDeskMenu(containerId, inventory, container, ContainerLevelAccess.create(player.level(), worldPosition), doubleDesk, craftingTableCount(), true, this);
    }

    public boolean isDoubleDeskForMenu() {
        return partner() != null;
    }

    /**
     * Unlike createMenu, a single desk here returns only its own 27 slots, with no padding.
     */
    public Container storageForMenu() {
        SchoolDeskBlockEntity partner = partner();
        return partner != null ? combinedContainer(partner) : this;
    }

    /**
     * Writes the same double-desk flag and crafting-table count that createMenu passes to the
     * menu, in that order.
     */
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(partner() != null);
        buffer.writeVarInt(craftingTableCount());
        buffer.writeBoolean(true);
        buffer.writeVarInt(0);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The list is rebuilt before loading because loadAllItems only writes slots named in the
        // tag, so slots missing from the tag would otherwise keep stale stacks.
        this.items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        // The desk may not be in a level yet during load, so nested desks are only collected here
        // and dropped later by dropRecoveredNestedDesks from serverTick.
        recoveredNestedDesks.clear();
        sanitizeNoNestedDesks(this.items, recoveredNestedDesks);

        this.bookStacks.clear();
        ListTag stacks = tag.getList("BookStacks", Tag.TAG_COMPOUND);
        for (int i = 0; i < stacks.size(); i++) {
            CompoundTag stackTag = stacks.getCompound(i);
            BookStack bookStack = BookStack.load(stackTag, registries);
            // Piles that load with no surface items are not kept.
            if (!bookStack.isEmpty()) {
                this.bookStacks.add(bookStack);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the desk's own 27 slots go in the standard Items list. The surface piles are
        // written separately under BookStacks, so both keys must stay in step with loadAdditional.
        ContainerHelper.saveAllItems(tag, this.items, registries);

        ListTag stacks = new ListTag();
        for (BookStack bookStack : this.bookStacks) {
            if (!bookStack.isEmpty()) {
                stacks.add(bookStack.save(registries));
            }
        }
        tag.put("BookStacks", stacks);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        // Reports only the desk's own slots, so a desk with items on its surface but empty storage
        // still counts as empty.
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Out-of-range slots read as EMPTY instead of throwing.
        return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // setChanged runs only when something was actually removed, so empty removals send no
        // block update.
        ItemStack stack = ContainerHelper.removeItem(this.items, slot, amount);
        if (!stack.isEmpty()) {
            setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Leaves out setChanged, as the Container contract expects for removeItemNoUpdate.
        return ContainerHelper.takeItem(this.items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A rejected stack (a school desk) is silently ignored, so the slot keeps its old contents
        // and the caller still holds the stack.
        if (!this.canPlaceItem(slot, stack)) {
            return;
        }
        this.items.set(slot, stack);
        // The stack is stored first and then trimmed in place, so the slot holds the same object,
        // capped at the container's maximum.
        stack.limitSize(this.getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Refusing desk items in every slot keeps a desk from being stored inside another desk.
        return !isSchoolDeskStack(stack);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // On the server each change also sends a block update with flags 3. Clients then receive
        // getUpdatePacket carrying the full tag, which is how surface piles show up on other
        // clients. The client side skips this.
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The player must be within 8 blocks of the block centre (64 is 8 squared), and the block
        // entity at this position must still be this one.
        return this.level != null
                && this.level.getBlockEntity(this.worldPosition) == this
                && player.distanceToSqr(this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        // Clears only the desk's own slots. Surface piles are untouched.
        this.items.clear();
        setChanged();
    }

    public List<BookStack> getBookStacks() {
        // Callers get a read-only view. Changes must go through the desk's methods so setChanged
        // and the light level stay current.
        return Collections.unmodifiableList(bookStacks);
    }

    /**
     * Knocks one to three book items off the surface, flinging them along the projectile's
     * horizontal direction, and returns how many left. On the client or without a level it returns
     * 0 and changes nothing.
     */
    public int ejectBooksForChalkShield(Vec3 projectileMotion) {
        if (this.level == null || this.level.isClientSide()) {
            return 0;
        }

        // nextInt(3) gives 0..2, so 1..3 books are wanted. Fewer leave if the surface holds fewer
        // books.
        int wanted = 1 + this.level.random.nextInt(3);
        int ejected = 0;
        Vec3 horizontal = new Vec3(projectileMotion.x, 0.0D, projectileMotion.z);
        // A shot with almost no horizontal motion (squared length under 0.0001) has no usable
        // direction, so +Z is used instead of normalizing a near-zero vector.
        if (horizontal.lengthSqr() < 0.0001D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontal = horizontal.normalize();

        // Both loops run backwards, from the newest pile and the top item down. This lets items
        // and emptied piles be removed by index without skipping any.
        for (int stackIndex = bookStacks.size() - 1; stackIndex >= 0 && ejected < wanted; stackIndex--) {
            BookStack stack = bookStacks.get(stackIndex);
            for (int bookIndex = stack.books.size() - 1; bookIndex >= 0 && ejected < wanted; bookIndex--) {
                ItemStack book = stack.books.get(bookIndex);
                // Only book items are thrown. Blocks and other items in the pile stay where they
                // are.
                if (!isDesktopBook(book)) {
                    continue;
                }

                stack.books.remove(bookIndex);
                // The bounds check keeps a rotation list that is shorter than the item list from
                // throwing.
                if (bookIndex < stack.rotations.size()) {
                    stack.rotations.remove(bookIndex);
                }

                // Each book spawns 0.05 blocks above the previous one. For example, the third book
                // (ejected 2) starts at y + 1.18.
                ItemEntity item = new ItemEntity(
                        this.level,
                        this.worldPosition.getX() + stack.x(),
                        this.worldPosition.getY() + 1.08D + ejected * 0.05D,
                        this.worldPosition.getZ() + stack.z(),
                        book.copy()
                );
                // Horizontal speed is 0.62 along the shot direction. Upward speed starts at 0.42
                // and rises by 0.06 per book, so later books arc higher.
                item.setDeltaMovement(horizontal.x * 0.62D, 0.42D + ejected * 0.06D, horizontal.z * 0.62D);
                // 60 ticks is three seconds before anyone can pick the book up.
                item.setPickUpDelay(60);
                this.level.addFreshEntity(item);
                ejected++;
            }

            // A pile emptied by the throw is removed here. This is safe because stackIndex only
            // moves downward.
            if (stack.books.isEmpty()) {
                bookStacks.remove(stackIndex);
            }
        }

        // Sound and sync happen once for the whole volley, and only if at least one book left.
        if (ejected > 0) {
            this.level.playSound(null, this.worldPosition, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 0.8F, 0.72F);
            setChanged();
        }
        return ejected;
    }

    /**
     * The books that can be knocked off. Unlike countReadableBooks, this list also includes the
     * knowledge book.
     */
    private static boolean isDesktopBook(ItemStack stack) {
        return stack.is(Items.BOOK)
                || stack.is(Items.WRITABLE_BOOK)
                || stack.is(Items.WRITTEN_BOOK)
                || stack.is(Items.ENCHANTED_BOOK)
                || stack.is(Items.KNOWLEDGE_BOOK);
    }

    /**
     * Runs once per server tick. It drops recovered nested desks, then either turns the desk into
     * a falling block or advances every pile's timers, syncing at most once at the end.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SchoolDeskBlockEntity blockEntity) {
        blockEntity.dropRecoveredNestedDesks();
        // The stronger of the mod's heavy-slam enchantment and Density decides the slam. Each
        // level is the highest found on any surface book.
        int slamLevel = Math.max(
                blockEntity.enchantmentLevel(Soldarel.HEAVY_SLAM_ENCHANTMENT),
                blockEntity.enchantmentLevel(Enchantments.DENSITY)
        );
        // A slam-enchanted desk with a falling-free block below becomes a falling block at once.
        // The tick ends so the piles are not ticked on a block that is being removed.
        if (slamLevel > 0 && FallingBlock.isFree(level.getBlockState(pos.below()))) {
            // Saving first sets suppressDropsForFalling, so removing the block does not scatter
            // the surface. The saved tag rides along in blockData, which falling blocks apply to
            // the block entity where they land.
            CompoundTag blockData = blockEntity.prepareFallingBlockData(level.registryAccess());
            FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, state);
            falling.blockData = blockData;
            // Damage per block fallen is 2 plus the level, with a cap of 20 plus 10 per level. At
            // level 3 that is 5 per block, capped at 50.
            falling.setHurtsEntities(2.0F + slamLevel, 20 + slamLevel * 10);
            return;
        }

        boolean changed = false;
        // Every pile runs all four steps each tick. The results are ORed into changed, so one tick
        // may touch several piles but sends one update.
        for (BookStack bookStack : blockEntity.bookStacks) {
            if (bookStack.dropRecoveredNestedDesks(level, pos)) {
                changed = true;
            }
            if (bookStack.tickClockAlarm(level, pos)) {
                changed = true;
            }
            if (bookStack.tickFurnace(level, blockEntity)) {
                changed = true;
            }
            if (bookStack.tickBrewing(level, pos, blockEntity)) {
                changed = true;
            }
        }
        // Light is recomputed every tick because items in a pile can change without going through
        // addSurfaceItem.
        if (blockEntity.updateLightLevel()) {
            changed = true;
        }

        if (changed) {
            blockEntity.setChanged();
        }
    }

    /**
     * Kept as another name for addSurfaceItem. It accepts any item, not only books.
     */
    public boolean addBook(ItemStack source, double x, double z, Player player) {
        return addSurfaceItem(source, x, z, player);
    }

    /**
     * Places one item from the player's held stack on the surface at local x, z (0..1 across the
     * block). It returns false, taking nothing, for an empty stack or a school desk.
     */
    public boolean addSurfaceItem(ItemStack source, double x, double z, Player player) {
        if (source.isEmpty()) {
            return false;
        }

        if (isSchoolDeskStack(source)) {
            return false;
        }

        // It joins the nearest pile within the merge radius, otherwise a new pile is started with
        // its centre clamped so the whole footprint fits on the block.
        BookStack stack = findNearestBookStack(x, z);
        if (stack == null) {
            stack = new BookStack(clampBookCenter(x, BOOK_WIDTH), clampBookCenter(z, BOOK_DEPTH));
            bookStacks.add(stack);
        }

        // split takes one item out of the player's actual stack, so the caller's stack shrinks by
        // one.
        ItemStack item = source.split(1);
        stack.books.add(item);
        // The player's yaw is stored at the same index as the item, keeping books and rotations
        // the same length.
        stack.rotations.add(player.getYRot());
        setChanged();
        // The returned flag is not needed here because setChanged already ran on the line before.
        updateLightLevel();

        if (this.level != null) {
            this.level.playSound(null, this.worldPosition, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        return true;
    }

    /**
     * Returns null, not EMPTY, when no pile is within the merge radius. Otherwise it returns the
     * item at the click height, clamped to the top item.
     */
    @Nullable
    public ItemStack getSurfaceItem(double x, double z, double localY) {
        BookStack stack = findNearestBookStack(x, z);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.books.get(stack.indexFromY(localY));
    }

    @Nullable
    public BookStack getSurfaceStack(double x, double z) {
        return findNearestBookStack(x, z);
    }

    /**
     * Sums plain, writable, written and enchanted books across all piles. Knowledge books and
     * other items are not counted.
     */
    public int countReadableBooks() {
        int count = 0;
        for (BookStack stack : bookStacks) {
            count += stack.countReadableBooks();
        }
        return count;
    }

    /**
     * The largest readable-book count within any single pile, not the total across all piles.
     */
    public int tallestReadableBookStack() {
        int tallest = 0;
        for (BookStack stack : bookStacks) {
            tallest = Math.max(tallest, stack.countReadableBooks());
        }
        return tallest;
    }

    public int craftingTableCount() {
        int count = 0;
        for (BookStack stack : bookStacks) {
            count += stack.countBlock(Blocks.CRAFTING_TABLE);
        }
        // At least 1 and at most 5. No tables gives 1, and seven tables spread over several piles
        // gives 5.
        return Math.max(1, Math.min(5, count));
    }

    /**
     * True as soon as any surface item's item class is PillowItem, in any pile.
     */
    public boolean hasSurfacePillow() {
        for (BookStack stack : bookStacks) {
            for (ItemStack item : stack.books) {
                if (item.getItem() instanceof PillowItem) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The fewest ticks left among alarms that are armed and not ringing, or -1 when none is
     * counting down.
     */
    public int nextArmedAlarmTicks() {
        return bookStacks.stream()
                .filter(BookStack::isAlarmArmed)
                .filter(stack -> !stack.isAlarmRinging())
                .mapToInt(BookStack::alarmRemaining)
                .min()
                .orElse(-1);
    }

    /**
     * Moves every armed alarm forward by a block of ticks at once. Alarms that pass zero begin
     * ringing. Nothing happens off the server or for zero or negative spans.
     */
    public void advanceArmedAlarms(int elapsedTicks) {
        if (!(this.level instanceof ServerLevel serverLevel) || elapsedTicks <= 0) {
            return;
        }

        boolean changed = false;
        for (BookStack stack : bookStacks) {
            changed |= stack.advanceClockAlarm(serverLevel, this.worldPosition, elapsedTicks);
        }
        if (changed) {
            setChanged();
        }
    }

    /**
     * Counts distinct block types from a fixed list of workstations, so two furnaces on different
     * piles count once.
     */
    public int functionalBlockTypeCount() {
        Set<Block> blocks = new HashSet<>();
        for (BookStack stack : bookStacks) {
            stack.collectFunctionalBlocks(blocks);
        }
        return blocks.size();
    }

    /**
     * The highest level of the enchantment stored on any surface item. It returns 0 when there is
     * no level or when the enchantment is absent from the registry.
     */
    public int enchantmentLevel(ResourceKey<Enchantment> enchantment) {
        if (this.level == null) {
            return 0;
        }
        return this.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(enchantment)
                .map(holder -> {
                    int level = 0;
                    for (BookStack stack : bookStacks) {
                        level = Math.max(level, stack.enchantmentLevel(holder));
                    }
                    return level;
                })
                .orElse(0);
    }

    /**
     * The flag is set before saving so that later block removal does not also drop the contents
     * that are now inside the returned tag.
     */
    public CompoundTag prepareFallingBlockData(HolderLookup.Provider registries) {
        this.suppressDropsForFalling = true;
        return this.saveWithoutMetadata(registries);
    }

    /**
     * Set this before breaking the desk when its contents will be carried in a packed item, so
     * dropAllBookStacks does nothing.
     */
    public void suppressContentDropsForPackedBreak() {
        this.suppressDropsForFalling = true;
    }

    /**
     * Builds a desk item that carries this block entity's full saved data, and suppresses the
     * content drops so the surface is not duplicated on the ground.
     */
    public ItemStack packedDropStack(HolderLookup.Provider registries) {
        this.suppressDropsForFalling = true;
        ItemStack stack = new ItemStack(Soldarel.SCHOOL_DESK_ITEM.get());
        saveToItem(stack, registries);
        return stack;
    }

    public boolean shouldSuppressDropsForFalling() {
        return suppressDropsForFalling;
    }

    /**
     * Display names with levels for every stored enchantment on the surface, in the order given by
     * activeEnchantments.
     */
    public List<Component> activeEnchantmentNames() {
        List<Component> names = new ArrayList<>();
        for (DeskEnchantment enchantment : activeEnchantments()) {
            names.add(Enchantment.getFullname(enchantment.enchantment(), enchantment.level()));
        }
        return names;
    }

    private void addActiveEnchantmentName(List<Component> names, ResourceKey<Enchantment> enchantment) {
        if (this.level == null) {
            return;
        }

        this.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(enchantment)
                .ifPresent(holder -> {
                    int level = enchantmentLevel(enchantment);
                    if (level > 0) {
                        names.add(Enchantment.getFullname(holder, level));
                    }
                });
    }

    /**
     * Merges stored enchantments from all piles, keeping the highest level of each. LinkedHashMap
     * keeps the order in which each enchantment is first met, walking piles in list order. With no
     * level it returns an immutable empty list.
     */
    public List<DeskEnchantment> activeEnchantments() {
        if (this.level == null) {
            return List.of();
        }

        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        for (BookStack stack : bookStacks) {
            stack.collectEnchantments(levels);
        }

        List<DeskEnchantment> enchantments = new ArrayList<>();
        levels.forEach((holder, level) -> enchantments.add(new DeskEnchantment(holder, level)));
        return enchantments;
    }

    /**
     * Shows green sparkles above the pile's centre and an orb-pickup chime whenever Fortune adds a
     * bonus item. It does nothing on the client.
     */
    public void playFortuneBonusFeedback(BookStack stack) {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }

        double x = this.worldPosition.getX() + stack.x;
        double y = this.worldPosition.getY() + 1.15D;
        double z = this.worldPosition.getZ() + stack.z;
        serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 8, 0.18D, 0.10D, 0.18D, 0.02D);
        serverLevel.playSound(null, this.worldPosition, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.55F, 1.6F);
    }

    /**
     * Lists at most four piles that have a furnace, brewing or storage panel, in pile order. Piles
     * with panel type 0 are skipped and do not count toward the four.
     */
    public List<SurfacePanel> surfacePanels() {
        List<SurfacePanel> panels = new ArrayList<>();
        for (BookStack stack : bookStacks) {
            int type = stack.panelType();
            if (type <= 0) {
                continue;
            }
            panels.add(new SurfacePanel(type, stack));
            if (panels.size() >= 4) {
                break;
            }
        }
        return panels;
    }

    private List<Integer> surfacePanelTypes() {
        List<Integer> types = new ArrayList<>();
        for (SurfacePanel panel : surfacePanels()) {
            types.add(panel.type());
        }
        return types;
    }

    /**
     * Gives the item at the clicked height to the player. Everything above it falls off the pile,
     * and the pile is removed once empty. It returns false when no non-empty pile is within the
     * merge radius.
     */
    public boolean takeBook(double x, double z, double localY, Player player) {
        BookStack stack = findNearestBookStack(x, z);
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        int index = stack.indexFromY(localY);
        // Menus are closed before anything is removed, so no player keeps editing a furnace,
        // brewing or storage inventory whose surface is about to go away.
        closeSurfaceMenus(stack);
        ItemStack taken = stack.books.remove(index);
        // The rotation is removed at the same index to keep the two parallel lists aligned.
        stack.rotations.remove(index);
        // If the removed item was the block that owned a panel, the pile's stored panel contents
        // are dropped so they are not kept without a surface.
        dropVirtualContentsForRemovedSurface(stack, taken);
        if (isJukeboxStack(taken)) {
            // Taking the jukebox itself hands its record straight to the player.
            stack.ejectJukeboxRecord(this.level, this.worldPosition, player);
        }

        // If the inventory is full, the item is dropped at the player instead of being lost.
        if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
        if (this.level != null) {
            this.level.playSound(null, this.worldPosition, SoundEvents.CHISELED_BOOKSHELF_PICKUP, SoundSource.BLOCKS, 0.8F, 1.0F);
        }

        // If a middle item is taken, everything above it is dropped off the stack.
        if (index < stack.books.size()) {
            // After the removal, index already points at the item that sat just above. For
            // example, taking B from [A, B, C, D] leaves [A, C, D], and C and D fall, leaving [A].
            // The falling items are copied before the sublist is cleared.
            List<ItemStack> falling = new ArrayList<>(stack.books.subList(index, stack.books.size()));
            stack.books.subList(index, stack.books.size()).clear();
            stack.rotations.subList(index, stack.rotations.size()).clear();
            // A falling jukebox drops its record onto the desk instead of giving it to the player.
            if (falling.stream().anyMatch(SchoolDeskBlockEntity::isJukeboxStack)) {
                stack.dropJukeboxRecord(this.level, this.worldPosition);
            }
            for (ItemStack fallen : falling) {
                dropVirtualContentsForRemovedSurface(stack, fallen);
            }
            dropBooksWithCascadeSound(stack, falling);
        }

        // A pile emptied by this take is removed. Its position no longer blocks new piles.
        if (stack.isEmpty()) {
            this.bookStacks.remove(stack);
        }

        setChanged();
        updateLightLevel();
        return true;
    }

    /**
     * Records whatever menu the player has open at the time of the call, so it must run after the
     * surface menu has been opened. Non-server players are ignored.
     */
    public void trackSurfaceMenu(Player player, BookStack stack) {
        if (player instanceof ServerPlayer serverPlayer) {
            UUID playerId = serverPlayer.getUUID();
            openSurfaceMenus.put(playerId, serverPlayer.containerMenu);
            openSurfaceMenuStacks.put(playerId, stack);
        }
    }

    /**
     * Closes the open menu of each player tracked against this pile, then forgets those players.
     * It does nothing on the client.
     */
    private void closeSurfaceMenus(BookStack stack) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // The keys are copied first because entries are removed while iterating.
        List<UUID> trackedPlayers = new ArrayList<>(openSurfaceMenus.keySet());
        for (UUID playerId : trackedPlayers) {
            if (openSurfaceMenuStacks.get(playerId) != stack) {
                continue;
            }

            ServerPlayer serverPlayer = level.getServer().getPlayerList().getPlayer(playerId);
            AbstractContainerMenu trackedMenu = openSurfaceMenus.get(playerId);
            // A player who has since switched to another menu, or who is offline, is left alone.
            // Their entry is still removed.
            if (serverPlayer != null && serverPlayer.containerMenu == trackedMenu) {
                serverPlayer.closeContainer();
            }
            openSurfaceMenus.remove(playerId);
            openSurfaceMenuStacks.remove(playerId);
        }
    }

    /**
     * Drops panel contents when their owning block leaves a pile. The slots are shared per pile,
     * so removing one furnace empties the furnace slots even if another furnace-type block
     * remains. A note shell is dropped only once no note block is left.
     */
    private void dropVirtualContentsForRemovedSurface(BookStack stack, ItemStack removed) {
        if (!(removed.getItem() instanceof BlockItem blockItem)) {
            return;
        }

        Block block = blockItem.getBlock();
        if (block == Blocks.FURNACE || block == Blocks.BLAST_FURNACE || block == Blocks.SMOKER) {
            dropStoredContents(stack, stack.furnaceItems);
        } else if (block == Blocks.BREWING_STAND) {
            dropStoredContents(stack, stack.brewingItems);
        } else if (block == Blocks.CHEST || block == Blocks.TRAPPED_CHEST || block == Blocks.BARREL) {
            dropStoredContents(stack, stack.storageItems);
        } else if (block == Blocks.NOTE_BLOCK && !stack.hasBlock(Blocks.NOTE_BLOCK) && !stack.noteShell.isEmpty()) {
            dropStoredContents(stack, NonNullList.of(ItemStack.EMPTY, stack.noteShell));
            stack.noteShell = ItemStack.EMPTY;
        }
    }

    /**
     * Scatters everything on the surface when the desk goes away: records, note shells, the three
     * panel inventories and the items themselves. It does nothing when drops are suppressed.
     */
    public void dropAllBookStacks() {
        if (suppressDropsForFalling || this.level == null || bookStacks.isEmpty()) {
            return;
        }

        for (BookStack stack : bookStacks) {
            // Music is stopped while the record is still set, because stopJukeboxMusic only acts
            // when jukeboxRecord is non-empty.
            stack.stopJukeboxMusic(this.level, this.worldPosition);
            if (!stack.jukeboxRecord.isEmpty()) {
                dropStoredContents(stack, NonNullList.of(ItemStack.EMPTY, stack.jukeboxRecord));
                stack.jukeboxRecord = ItemStack.EMPTY;
            }
            if (!stack.noteShell.isEmpty()) {
                dropStoredContents(stack, NonNullList.of(ItemStack.EMPTY, stack.noteShell));
                stack.noteShell = ItemStack.EMPTY;
            }
            dropStoredContents(stack, stack.furnaceItems);
            dropStoredContents(stack, stack.brewingItems);
            dropStoredContents(stack, stack.storageItems);
            // dropBooks only spawns copies, so the clear below is what actually removes the items.
            dropBooks(stack, stack.books);
        }
        bookStacks.clear();
        setChanged();
        updateLightLevel();
    }

    /**
     * Sets the desk's LIGHT property to the brightest light emitted by any block item on the
     * surface. It returns true only when the block state actually changed, and does nothing on the
     * client or when the block is no longer a desk.
     */
    private boolean updateLightLevel() {
        if (this.level == null || this.level.isClientSide()) {
            return false;
        }
        if (!(getBlockState().getBlock() instanceof SchoolDeskBlock)) {
            return false;
        }

        int light = 0;
        for (BookStack stack : bookStacks) {
            light = Math.max(light, stack.lightLevel(this.level, this.worldPosition));
        }

        BlockState state = getBlockState();
        // An unchanged value returns early, so no block update is sent each tick.
        if (state.getValue(SchoolDeskBlock.LIGHT) == light) {
            return false;
        }

        // Flag 3 updates neighbours and sends the new state to clients.
        this.level.setBlock(this.worldPosition, state.setValue(SchoolDeskBlock.LIGHT, light), 3);
        return true;
    }

    /**
     * Spawns each non-empty stack as an item entity just above the pile centre with a small random
     * push. It then sets the original count to 0, which empties the slot in place.
     */
    private void dropStoredContents(BookStack stack, NonNullList<ItemStack> items) {
        if (this.level == null) {
            return;
        }

        double x = this.worldPosition.getX() + stack.x;
        double y = this.worldPosition.getY() + 1.05;
        double z = this.worldPosition.getZ() + stack.z;
        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                ItemEntity entity = new ItemEntity(this.level, x, y, z, item.copy());
                entity.setDeltaMovement(
                        (this.level.random.nextDouble() - 0.5D) * 0.05D,
                        0.08D + this.level.random.nextDouble() * 0.05D,
                        (this.level.random.nextDouble() - 0.5D) * 0.05D
                );
                this.level.addFreshEntity(entity);
                // Zeroing the source stack keeps the same item from being dropped or kept twice.
                item.setCount(0);
            }
        }
    }

    /**
     * Plays a soft cascade sound before dropping. Nothing plays for an empty list.
     */
    private void dropBooksWithCascadeSound(BookStack stack, List<ItemStack> books) {
        if (this.level == null || books.isEmpty()) {
            return;
        }

        this.level.playSound(null, this.worldPosition, SoundEvents.GRASS_BREAK, SoundSource.BLOCKS, 0.7F, 1.35F);
        dropBooks(stack, books);
    }

    /**
     * Spawns copies and leaves the source list untouched, so callers must clear it themselves.
     * Each item starts 0.05 blocks higher than the one before, like a toppling pile.
     */
    private void dropBooks(BookStack stack, List<ItemStack> books) {
        if (this.level == null) {
            return;
        }

        double x = this.worldPosition.getX() + stack.x;
        double y = this.worldPosition.getY() + 1.05;
        double z = this.worldPosition.getZ() + stack.z;
        for (int i = 0; i < books.size(); i++) {
            ItemStack copy = books.get(i).copy();
            if (!copy.isEmpty()) {
                ItemEntity entity = new ItemEntity(this.level, x, y + i * 0.05D, z, copy);
                entity.setDeltaMovement(
                        (this.level.random.nextDouble() - 0.5D) * 0.05D,
                        0.08D + this.level.random.nextDouble() * 0.05D,
                        (this.level.random.nextDouble() - 0.5D) * 0.05D
                );
                this.level.addFreshEntity(entity);
            }
        }
    }

    /**
     * Returns the pile whose centre is closest to x, z within the merge radius, or null. Because
     * the comparison is <=, the pile later in the list wins an exact tie.
     */
    private BookStack findNearestBookStack(double x, double z) {
        BookStack nearest = null;
        // Starting best at the squared radius (0.04) both sets the search limit and avoids a
        // square root per pile.
        double best = (BOOK_STACK_MERGE_RADIUS * BOOK_STACK_MERGE_RADIUS);
        for (BookStack stack : bookStacks) {
            double dx = stack.x - x;
            double dz = stack.z - z;
            double distance = dx * dx + dz * dz;
            if (distance <= best) {
                best = distance;
                nearest = stack;
            }
        }
        return nearest;
    }

    /**
     * Keeps a pile's centre far enough from the edges that its footprint stays on the block. For
     * width 0.34, half is 0.17, so x stays in 0.17..0.83, and a click at 0.05 becomes 0.17.
     */
    private static double clampBookCenter(double value, double size) {
        double half = size * 0.5D;
        return Math.max(half, Math.min(1.0D - half, value));
    }

    public boolean isSchoolDeskStack(ItemStack stack) {
        return isSchoolDeskStackStatic(stack);
    }

    /**
     * Static so that load code and ListBackedContainer can use the same no-nesting check without a
     * desk instance.
     */
    public static boolean isSchoolDeskStackStatic(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Soldarel.SCHOOL_DESK_ITEM.get());
    }

    private static boolean isJukeboxStack(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == Blocks.JUKEBOX;
    }

    /**
     * Moves every desk item out of the list into recovered and leaves the slot EMPTY.
     */
    private static void sanitizeNoNestedDesks(NonNullList<ItemStack> items, List<ItemStack> recovered) {
        for (int i = 0; i < items.size(); i++) {
            if (isSchoolDeskStackStatic(items.get(i))) {
                recovered.add(items.get(i));
                items.set(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Drops desk items recovered during load at the top centre of the block and marks the desk
     * changed so the cleared list is saved. It waits until the server tick because loading has no
     * usable level.
     */
    private void dropRecoveredNestedDesks() {
        if (this.level == null || this.level.isClientSide() || recoveredNestedDesks.isEmpty()) {
            return;
        }
        for (ItemStack stack : recoveredNestedDesks) {
            Containers.dropItemStack(
                    this.level,
                    this.worldPosition.getX() + 0.5D,
                    this.worldPosition.getY() + 1.0D,
                    this.worldPosition.getZ() + 0.5D,
                    stack
            );
        }
        recoveredNestedDesks.clear();
        setChanged();
    }

    /**
     * Plays the pile's current note only when the clicked pile holds a note block and the clicked
     * item itself is one. It does not change the tuning, and it returns false otherwise.
     */
    public boolean playNoteAt(double x, double z, double localY, Player player) {
        if (this.level == null) {
            return false;
        }

        BookStack noteStack = getSurfaceStack(x, z);
        ItemStack surfaceItem = getSurfaceItem(x, z, localY);
        if (noteStack == null || !noteStack.hasBlock(Blocks.NOTE_BLOCK) || !isNoteBlockStack(surfaceItem)) {
            return false;
        }

        // Playing does not change the note value. setChanged still runs so the desk syncs.
        noteStack.playNote(this.level, this.worldPosition, player);
        setChanged();
        return true;
    }

    private static boolean isNoteBlockStack(@Nullable ItemStack stack) {
        return stack != null && stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == Blocks.NOTE_BLOCK;
    }

    /**
     * Stops music from every pile on the server without removing the records.
     */
    public void stopAllJukeboxMusic() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        for (BookStack stack : bookStacks) {
            stack.stopJukeboxMusic(this.level, this.worldPosition);
        }
    }

    /**
     * Clients receive the full saved tag, surface piles included, both when a chunk loads and on
     * every block update.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Finds the other half of a double desk using the block's TYPE and connected direction. It
     * returns null for a single desk, a non-desk block, or a neighbour without a desk block
     * entity.
     */
    @Nullable
    private SchoolDeskBlockEntity partner() {
        if (this.level == null || !(getBlockState().getBlock() instanceof SchoolDeskBlock) || getBlockState().getValue(SchoolDeskBlock.TYPE) == ChestType.SINGLE) {
            return null;
        }
        BlockPos partnerPos = this.worldPosition.relative(SchoolDeskBlock.getConnectedDirection(getBlockState()));
        return this.level.getBlockEntity(partnerPos) instanceof SchoolDeskBlockEntity partner ? partner : null;
    }

    /**
     * The half whose TYPE is RIGHT always comes first, so slot numbering is the same whichever
     * half is opened.
     */
    private Container combinedContainer(SchoolDeskBlockEntity partner) {
        return getBlockState().getValue(SchoolDeskBlock.TYPE) == ChestType.RIGHT
                ? new CompoundContainer(this, partner)
                : new CompoundContainer(partner, this);
    }

    /**
     * One pile on the desk surface. The books and rotations lists are parallel, holding the items
     * from bottom to top and the yaw each was placed with, and every workstation's state lives on
     * the pile.
     */
    public static class BookStack {
        /**
         * Interval between apple-tone alarm sounds, in ticks. Other tones use 12, except sculk
         * shrieker at 100.
         */
        private static final int APPLE_ALARM_SOUND_INTERVAL_TICKS = 46;
        private static final int DEFAULT_ALARM_SOUND_INTERVAL_TICKS = 12;
        private final double x;
        private final double z;
        private final List<ItemStack> books = new ArrayList<>();
        private final List<Float> rotations = new ArrayList<>();
        /**
         * Slot 0 is the smelting input, slot 1 the fuel and slot 2 the output, as used by
         * tickFurnace and smelt.
         */
        private final NonNullList<ItemStack> furnaceItems = NonNullList.withSize(3, ItemStack.EMPTY);
        /**
         * Slots 0 to 2 hold bottles, slot 3 the ingredient and slot 4 blaze powder fuel.
         */
        private final NonNullList<ItemStack> brewingItems = NonNullList.withSize(5, ItemStack.EMPTY);
        /**
         * One storage inventory shared by every chest, trapped chest or barrel in this pile.
         */
        private final NonNullList<ItemStack> storageItems = NonNullList.withSize(27, ItemStack.EMPTY);
        /**
         * Desk items found in this pile's saved data. They are dropped at the pile on the next
         * server tick.
         */
        private final List<ItemStack> recoveredNestedDesks = new ArrayList<>();
        private ItemStack jukeboxRecord = ItemStack.EMPTY;
        /**
         * The block placed under the pile's note block. Its instrument sets the note sound.
         */
        private ItemStack noteShell = ItemStack.EMPTY;
        /**
         * The tuning step, 0 to 24, where 12 plays at normal pitch.
         */
        private int note;
        private int burnTime;
        private int burnDuration;
        private int cookTime;
        /**
         * Starts at 200 ticks until a recipe supplies its own cooking time.
         */
        private int cookTimeTotal = 200;
        private int brewTime;
        private int brewingFuel;
        /**
         * The ingredient that started the current brew. It is not saved, and load rebuilds it from
         * slot 3 when a brew is running.
         */
        private Item brewingIngredient;
        private int cauldronWaterLevel;
        private int alarmTime;
        private int alarmRemaining;
        private int alarmRingingTicks;
        private int alarmSoundCooldown;
        private boolean alarmArmed;
        private boolean alarmRinging;
        private AlarmTone alarmTone = AlarmTone.DEFAULT;
        /**
         * Set only for the anvil tone: 0 intact, 1 chipped, 2 damaged. It lowers the alarm pitch.
         */
        private int anvilWear;

        /**
         * The order of these constants is part of the save format, because load and save store
         * tones by ordinal.
         */
        public enum AlarmTone {
            DEFAULT("message.soldarel.desk_alarm.default_tone"),
            APPLE("message.soldarel.desk_alarm.apple_tone"),
            BELL("message.soldarel.desk_alarm.bell_tone"),
            SCULK_SHRIEKER("message.soldarel.desk_alarm.sculk_shrieker_tone"),
            TNT("message.soldarel.desk_alarm.tnt_tone"),
            GHAST("message.soldarel.desk_alarm.ghast_tone"),
            ANVIL("message.soldarel.desk_alarm.anvil_tone");

            private final String translationKey;

            AlarmTone(String translationKey) {
                this.translationKey = translationKey;
            }

            public String translationKey() {
                return translationKey;
            }
        }

        private BookStack(double x, double z) {
            this.x = x;
            this.z = z;
        }

        public double x() {
            return x;
        }

        public double z() {
            return z;
        }

        public List<ItemStack> books() {
            return Collections.unmodifiableList(books);
        }

        /**
         * Out-of-range indexes read as 0 yaw instead of throwing.
         */
        public float rotation(int index) {
            return index >= 0 && index < rotations.size() ? rotations.get(index) : 0.0F;
        }

        /**
         * Any clock anywhere in the pile counts, not just the top item.
         */
        public boolean isClock() {
            return books.stream().anyMatch(stack -> stack.is(Items.CLOCK));
        }

        public int alarmTime() {
            return alarmTime;
        }

        public int alarmRemaining() {
            return alarmRemaining;
        }

        public boolean isAlarmArmed() {
            return alarmArmed;
        }

        public boolean isAlarmRinging() {
            return alarmRinging;
        }

        /**
         * For the anvil tone, wear comes from the item used to choose it: a damaged anvil gives 2
         * and a chipped anvil gives 1. Every other tone resets wear to 0.
         */
        public void setAlarmTone(AlarmTone tone, ItemStack settingItem) {
            this.alarmTone = tone;
            this.anvilWear = tone == AlarmTone.ANVIL
                    ? settingItem.is(Blocks.DAMAGED_ANVIL.asItem()) ? 2 : settingItem.is(Blocks.CHIPPED_ANVIL.asItem()) ? 1 : 0
                    : 0;
        }

        /**
         * The setting can only change while the pile has a clock and the alarm is neither armed
         * nor ringing. It is clamped to 0..24000 ticks.
         */
        public boolean adjustAlarm(int amount) {
            if (!isClock() || alarmArmed || alarmRinging) {
                return false;
            }
            alarmTime = Math.max(0, Math.min(24000, alarmTime + amount));
            return true;
        }

        /**
         * Arms the countdown from the chosen time. A time of 0 rings on the very next tick, since
         * the first decrement takes it below zero.
         */
        public boolean confirmAlarm() {
            if (!isClock() || alarmArmed || alarmRinging) {
                return false;
            }
            alarmRemaining = alarmTime;
            alarmArmed = true;
            return true;
        }

        /**
         * Only a ringing alarm can be stopped. Stopping also disarms it, so a new alarm must be
         * confirmed.
         */
        public boolean stopAlarm() {
            if (!alarmRinging) {
                return false;
            }
            alarmRinging = false;
            alarmRingingTicks = 0;
            alarmSoundCooldown = 0;
            alarmArmed = false;
            return true;
        }

        /**
         * Advances this pile's alarm by one tick and returns whether the desk should sync. A pile
         * with no clock has all alarm state wiped, and that reports a change only if something was
         * not already at its default.
         */
        private boolean tickClockAlarm(Level level, BlockPos deskPos) {
            if (!isClock()) {
                boolean changed = alarmArmed || alarmRinging || alarmTime != 0 || alarmRemaining != 0
                        || alarmTone != AlarmTone.DEFAULT || anvilWear != 0;
                alarmArmed = false;
                alarmRinging = false;
                alarmTime = 0;
                alarmRemaining = 0;
                alarmRingingTicks = 0;
                alarmSoundCooldown = 0;
                alarmTone = AlarmTone.DEFAULT;
                anvilWear = 0;
                return changed;
            }

            // A pending alarm counts down one tick and starts ringing when it reaches zero.
            if (alarmArmed && !alarmRinging) {
                alarmRemaining--;
                if (alarmRemaining <= 0) {
                    return beginAlarm(level, deskPos);
                }
            }

            // While ringing, the sound repeats each time the cooldown runs out. The alarm stops by
            // itself when the 600-tick ringing time ends.
            if (alarmRinging) {
                alarmRingingTicks--;
                alarmSoundCooldown--;
                if (alarmSoundCooldown <= 0) {
                    // Every repeat also wakes players within 16 blocks, not just the first ring.
                    // Both calls cast to ServerLevel, so this must only run on the server.
                    DeskSleepManager.wakePlayersNear((ServerLevel) level, deskPos, 16.0);
                    playAlarmSound(level, deskPos, 1.6F);
                    alarmSoundCooldown = alarmSoundIntervalTicks();
                }
                if (alarmRingingTicks <= 0) {
                    alarmRinging = false;
                    alarmArmed = false;
                    return true;
                }
            }

            // While armed, the desk syncs once every 20 game ticks rather than every tick, so the
            // countdown shown updates about once a second.
            return alarmArmed && level.getGameTime() % 20L == 0L;
        }

        /**
         * Jumps the countdown by a whole span. For example, 1000 ticks remaining and 1500 elapsed
         * starts the alarm at once. A pile that has no clock, is not armed, or is already ringing
         * is left alone.
         */
        private boolean advanceClockAlarm(ServerLevel level, BlockPos deskPos, int elapsedTicks) {
            if (!isClock() || !alarmArmed || alarmRinging) {
                return false;
            }
            alarmRemaining -= elapsedTicks;
            if (alarmRemaining <= 0) {
                return beginAlarm(level, deskPos);
            }
            return true;
        }

        /**
         * Starts a 600-tick ring: 30 seconds at 20 ticks per second. The first sound is louder
         * (volume 2.0) than the repeats (1.6).
         */
        private boolean beginAlarm(Level level, BlockPos deskPos) {
            alarmRemaining = 0;
            alarmRinging = true;
            alarmRingingTicks = 600;
            DeskSleepManager.wakePlayersNear((ServerLevel) level, deskPos, 16.0);
            playAlarmSound(level, deskPos, 2.0F);
            alarmSoundCooldown = alarmSoundIntervalTicks();
            return true;
        }

        /**
         * The sound comes from the pile's position just above the desk top, not from the block
         * centre.
         */
        private void playAlarmSound(Level level, BlockPos deskPos, float volume) {
            level.playSound(null, deskPos.getX() + x, deskPos.getY() + 1.10D, deskPos.getZ() + z, alarmSound(), SoundSource.BLOCKS, volume, alarmPitch());
        }

        private int alarmSoundIntervalTicks() {
            return switch (alarmTone) {
                case APPLE -> APPLE_ALARM_SOUND_INTERVAL_TICKS;
                case SCULK_SHRIEKER -> 100;
                default -> DEFAULT_ALARM_SOUND_INTERVAL_TICKS;
            };
        }

        public SoundEvent alarmSoundPreview() {
            return alarmSound();
        }

        /**
         * The default tone is raised to 1.25. An anvil tone drops 0.14 per wear step, so chipped
         * plays at 0.86 and damaged at 0.72.
         */
        public float alarmPitch() {
            return switch (alarmTone) {
                case DEFAULT -> 1.25F;
                case ANVIL -> 1.0F - anvilWear * 0.14F;
                default -> 1.0F;
            };
        }

        private SoundEvent alarmSound() {
            return switch (alarmTone) {
                case APPLE -> Soldarel.DESK_APPLE_ALARM_SOUND.get();
                case BELL -> vanillaSound("block.bell.use");
                case SCULK_SHRIEKER -> vanillaSound("block.sculk_shrieker.shriek");
                case TNT -> vanillaSound("entity.tnt.primed");
                case GHAST -> vanillaSound("entity.ghast.ambient");
                case ANVIL -> vanillaSound("block.anvil.land");
                case DEFAULT -> SoundEvents.NOTE_BLOCK_BELL.value();
            };
        }

        /**
         * Looks the sound up by name in the default namespace. If the registry lookup returns null
         * it falls back to the note-block bell.
         */
        private static SoundEvent vanillaSound(String path) {
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.withDefaultNamespace(path));
            return sound == null ? SoundEvents.NOTE_BLOCK_BELL.value() : sound;
        }

        /**
         * The returned container writes straight into this pile's own furnaceItems list. Its
         * setChanged forwards to the desk so every slot edit is saved and synced. The brewing and
         * storage variants below work the same way.
         */
        public Container furnaceContainer(SchoolDeskBlockEntity owner) {
            return new ListBackedContainer(furnaceItems) {
                @Override
                public void setChanged() {
                    super.setChanged();
                    owner.setChanged();
                }
            };
        }

        public Container brewingContainer(SchoolDeskBlockEntity owner) {
            return new ListBackedContainer(brewingItems) {
                @Override
                public void setChanged() {
                    super.setChanged();
                    owner.setChanged();
                }
            };
        }

        public Container storageContainer(SchoolDeskBlockEntity owner) {
            return new ListBackedContainer(storageItems) {
                @Override
                public void setChanged() {
                    super.setChanged();
                    owner.setChanged();
                }
            };
        }

        /**
         * Live view of the furnace timers for a menu: index 0 burn time, 1 burn duration, 2 cook
         * progress, 3 cook total. Unknown indexes read 0 and ignore writes.
         */
        public ContainerData furnaceData() {
            return new ContainerData() {
                @Override
                public int get(int index) {
                    return switch (index) {
                        case 0 -> burnTime;
                        case 1 -> burnDuration;
                        case 2 -> cookTime;
                        case 3 -> cookTimeTotal;
                        default -> 0;
                    };
                }

                @Override
                public void set(int index, int value) {
                    switch (index) {
                        case 0 -> burnTime = value;
                        case 1 -> burnDuration = value;
                        case 2 -> cookTime = value;
                        case 3 -> cookTimeTotal = value;
                    }
                }

                @Override
                public int getCount() {
                    return 4;
                }
            };
        }

        /**
         * Live view of the brewing timers: index 0 brew time left, index 1 fuel charges.
         */
        public ContainerData brewingData() {
            return new ContainerData() {
                @Override
                public int get(int index) {
                    return switch (index) {
                        case 0 -> brewTime;
                        case 1 -> brewingFuel;
                        default -> 0;
                    };
                }

                @Override
                public void set(int index, int value) {
                    switch (index) {
                        case 0 -> brewTime = value;
                        case 1 -> brewingFuel = value;
                    }
                }

                @Override
                public int getCount() {
                    return 2;
                }
            };
        }

        public int size() {
            return books.size();
        }

        public ItemStack jukeboxRecord() {
            return jukeboxRecord;
        }

        public ItemStack noteShell() {
            return noteShell;
        }

        public int note() {
            return note;
        }

        /**
         * Takes one record from the held stack when this pile's record slot is empty and the item
         * has a jukebox-playable component. It starts the song and returns false otherwise.
         */
        public boolean playJukeboxRecord(Level level, BlockPos pos, Player player, ItemStack recordStack) {
            if (!jukeboxRecord.isEmpty() || recordStack.get(DataComponents.JUKEBOX_PLAYABLE) == null) {
                return false;
            }

            ItemStack record = recordStack.consumeAndReturn(1, player);
            jukeboxRecord = record;
            // Level event 1010 carries the song's registry id as data. Nothing is sent when the
            // record maps to no song.
            JukeboxSong.fromStack(level.registryAccess(), record).ifPresent(song -> {
                int songId = level.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG).getId(song.value());
                level.levelEvent(null, 1010, pos, songId);
            });
            player.awardStat(Stats.PLAY_RECORD);
            return true;
        }

        /**
         * Drops desk items found in this pile's saved data at the pile centre and returns whether
         * anything dropped. It does nothing on the client.
         */
        public boolean dropRecoveredNestedDesks(Level level, BlockPos pos) {
            if (level == null || level.isClientSide() || recoveredNestedDesks.isEmpty()) {
                return false;
            }
            for (ItemStack stack : recoveredNestedDesks) {
                Containers.dropItemStack(
                        level,
                        pos.getX() + this.x,
                        pos.getY() + 1.05D,
                        pos.getZ() + this.z,
                        stack
                );
            }
            recoveredNestedDesks.clear();
            return true;
        }

        /**
         * Stops the music, then gives the record to the player, or drops it at the player when the
         * inventory is full. It returns false when no record is held.
         */
        public boolean ejectJukeboxRecord(Level level, BlockPos pos, Player player) {
            if (jukeboxRecord.isEmpty()) {
                return false;
            }

            stopJukeboxMusic(level, pos);
            ItemStack record = jukeboxRecord;
            jukeboxRecord = ItemStack.EMPTY;
            if (!player.getInventory().add(record)) {
                player.drop(record, false);
            }
            return true;
        }

        /**
         * Like ejectJukeboxRecord but drops the record onto the desk at the pile. The slot is
         * cleared even on the client, though only the server spawns the item.
         */
        public void dropJukeboxRecord(Level level, BlockPos pos) {
            if (jukeboxRecord.isEmpty()) {
                return;
            }

            stopJukeboxMusic(level, pos);
            ItemStack record = jukeboxRecord;
            jukeboxRecord = ItemStack.EMPTY;
            if (level != null && !level.isClientSide()) {
                Containers.dropItemStack(level, pos.getX() + this.x, pos.getY() + 1.05D, pos.getZ() + this.z, record);
            }
        }

        /**
         * Level event 1011 is sent only on the server and only while a record is in the slot.
         */
        public void stopJukeboxMusic(Level level, BlockPos pos) {
            if (level != null && !level.isClientSide() && !jukeboxRecord.isEmpty()) {
                level.levelEvent(1011, pos, 0);
            }
        }

        /**
         * Only a plain block item may become the shell. Items that are not blocks, supported
         * workstations, note blocks and jukeboxes are refused.
         */
        public boolean setNoteShell(ItemStack source, Player player) {
            if (!(source.getItem() instanceof BlockItem blockItem)
                    || SchoolDeskBlock.isSupportedVanillaWorkstation(blockItem.getBlock())
                    || blockItem.getBlock() == Blocks.NOTE_BLOCK
                    || blockItem.getBlock() == Blocks.JUKEBOX) {
                return false;
            }

            // One item is taken from the source. Any previous shell goes back to the player, or is
            // dropped when the inventory is full.
            ItemStack old = noteShell;
            noteShell = source.split(1);
            if (!old.isEmpty() && !player.getInventory().add(old)) {
                player.drop(old, false);
            }
            return true;
        }

        public boolean takeNoteShell(Player player) {
            if (noteShell.isEmpty()) {
                return false;
            }

            ItemStack shell = noteShell;
            noteShell = ItemStack.EMPTY;
            if (!player.getInventory().add(shell)) {
                player.drop(shell, false);
            }
            return true;
        }

        /**
         * Each tune steps the note up one and wraps 24 back to 0 before playing.
         */
        public void tuneAndPlayNote(Level level, BlockPos pos, Player player) {
            note = (note + 1) % 25;
            playNote(level, pos, player);
            player.awardStat(Stats.TUNE_NOTEBLOCK);
        }

        /**
         * Plays the current note using the shell block's instrument, with HARP when there is no
         * shell.
         */
        public void playNote(Level level, BlockPos pos, Player player) {
            NoteBlockInstrument instrument = noteShell.getItem() instanceof BlockItem blockItem
                    ? blockItem.getBlock().defaultBlockState().instrument()
                    : NoteBlockInstrument.HARP;
            // Instruments that only work above a note block are replaced by HARP.
            if (instrument.worksAboveNoteBlock()) {
                instrument = NoteBlockInstrument.HARP;
            }

            // Equal-tempered pitch: note 0 gives 0.5, 12 gives 1.0 and 24 gives 2.0.
            float pitch = (float) Math.pow(2.0D, (note - 12) / 12.0D);
            level.playSeededSound(null, pos.getX() + x, pos.getY() + 1.15D, pos.getZ() + z,
                    instrument.getSoundEvent(), SoundSource.RECORDS, 3.0F, pitch, level.random.nextLong());
            if (level instanceof ServerLevel serverLevel) {
                // The particle's x offset carries note / 24, a value from 0 to 1 that picks the
                // note particle colour.
                serverLevel.sendParticles(ParticleTypes.NOTE, pos.getX() + x, pos.getY() + 1.25D, pos.getZ() + z,
                        1, note / 24.0D, 0.0D, 0.0D, 1.0D);
            }
            player.awardStat(Stats.PLAY_NOTEBLOCK);
        }

        public boolean isEmpty() {
            return books.isEmpty();
        }

        public int countReadableBooks() {
            int count = 0;
            for (ItemStack stack : books) {
                if (stack.is(Items.BOOK)
                        || stack.is(Items.WRITABLE_BOOK)
                        || stack.is(Items.WRITTEN_BOOK)
                        || stack.is(Items.ENCHANTED_BOOK)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Counts every item in the pile whose block is the given block.
         */
        private int countBlock(Block block) {
            int count = 0;
            for (ItemStack stack : books) {
                if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block) {
                    count++;
                }
            }
            return count;
        }

        // 1 = furnace panel, 2 = brewing panel, 3 = storage panel, 0 = none; the topmost matching item wins.
        private int panelType() {
            for (int i = books.size() - 1; i >= 0; i--) {
                ItemStack stack = books.get(i);
                if (stack.getItem() instanceof BlockItem blockItem) {
                    Block block = blockItem.getBlock();
                    if (block == Blocks.FURNACE || block == Blocks.BLAST_FURNACE || block == Blocks.SMOKER) {
                        return 1;
                    }
                    if (block == Blocks.BREWING_STAND) {
                        return 2;
                    }
                    if (block == Blocks.CHEST || block == Blocks.TRAPPED_CHEST || block == Blocks.BARREL) {
                        return 3;
                    }
                }
            }
            return 0;
        }

        /**
         * Adds each workstation block from a fixed list that appears in this pile to the shared
         * set. Duplicates across piles collapse in the set.
         */
        private void collectFunctionalBlocks(Set<Block> blocks) {
            for (ItemStack stack : books) {
                if (stack.getItem() instanceof BlockItem blockItem) {
                    Block block = blockItem.getBlock();
                    if (block == Blocks.CRAFTING_TABLE
                            || block == Blocks.FURNACE
                            || block == Blocks.BLAST_FURNACE
                            || block == Blocks.SMOKER
                            || block == Blocks.ANVIL
                            || block == Blocks.CHIPPED_ANVIL
                            || block == Blocks.DAMAGED_ANVIL
                            || block == Blocks.STONECUTTER
                            || block == Blocks.ENCHANTING_TABLE
                            || block == Blocks.GRINDSTONE
                            || block == Blocks.SMITHING_TABLE
                            || block == Blocks.LOOM
                            || block == Blocks.BREWING_STAND
                            || block == Blocks.CAULDRON
                            || block == Blocks.BARREL
                            || block == Blocks.CHEST
                            || block == Blocks.TRAPPED_CHEST) {
                        blocks.add(block);
                    }
                }
            }
        }

        /**
         * The brightest default-state light emission among the pile's block items. Non-block items
         * add nothing.
         */
        private int lightLevel(Level level, BlockPos pos) {
            int light = 0;
            for (ItemStack stack : books) {
                if (stack.getItem() instanceof BlockItem blockItem) {
                    light = Math.max(light, blockItem.getBlock().defaultBlockState().getLightEmission(level, pos));
                }
            }
            return light;
        }

        public int cauldronWaterLevel() {
            return cauldronWaterLevel;
        }

        /**
         * Clamps to 0..3 and returns true only when the stored level actually changed.
         */
        public boolean setCauldronWaterLevel(int waterLevel) {
            int clamped = Math.max(0, Math.min(3, waterLevel));
            if (cauldronWaterLevel == clamped) {
                return false;
            }
            cauldronWaterLevel = clamped;
            return true;
        }

        /**
         * Maps a height relative to the desk block to an item index. For example, 1.12 is 0.12
         * above the desk, giving floor(0.12 / 0.05) = 2. Heights below 1.0 give the bottom item,
         * and higher ones are capped at the top item.
         */
        private int indexFromY(double localY) {
            double aboveDesk = Math.max(0.0D, localY - 1.0D);
            int index = (int) Math.floor(aboveDesk / BOOK_HEIGHT);
            return Math.max(0, Math.min(books.size() - 1, index));
        }

        /**
         * Writes everything needed to rebuild the pile. Empty items are skipped, each saved item
         * keeps its own rotation, and all timers, the tone and the wear are stored.
         */
        private CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("X", x);
            tag.putDouble("Z", z);

            ListTag booksTag = new ListTag();
            for (int i = 0; i < books.size(); i++) {
                ItemStack stack = books.get(i);
                if (!stack.isEmpty()) {
                    CompoundTag entry = new CompoundTag();
                    entry.put("Item", stack.save(registries));
                    entry.putFloat("Rotation", rotation(i));
                    booksTag.add(entry);
                }
            }
            tag.put("Books", booksTag);

            CompoundTag furnaceTag = new CompoundTag();
            ContainerHelper.saveAllItems(furnaceTag, furnaceItems, registries);
            furnaceTag.putInt("BurnTime", burnTime);
            furnaceTag.putInt("BurnDuration", burnDuration);
            furnaceTag.putInt("CookTime", cookTime);
            furnaceTag.putInt("CookTimeTotal", cookTimeTotal);
            tag.put("Furnace", furnaceTag);

            CompoundTag brewingTag = new CompoundTag();
            ContainerHelper.saveAllItems(brewingTag, brewingItems, registries);
            brewingTag.putInt("BrewTime", brewTime);
            brewingTag.putInt("Fuel", brewingFuel);
            tag.put("Brewing", brewingTag);
            tag.putInt("CauldronWaterLevel", cauldronWaterLevel);

            CompoundTag storageTag = new CompoundTag();
            ContainerHelper.saveAllItems(storageTag, storageItems, registries);
            tag.put("Storage", storageTag);
            if (!jukeboxRecord.isEmpty()) {
                tag.put("JukeboxRecord", jukeboxRecord.save(registries));
            }
            if (!noteShell.isEmpty()) {
                tag.put("NoteShell", noteShell.save(registries));
            }
            tag.putInt("Note", note);
            tag.putInt("AlarmTime", alarmTime);
            tag.putInt("AlarmRemaining", alarmRemaining);
            tag.putInt("AlarmRingingTicks", alarmRingingTicks);
            tag.putInt("AlarmSoundCooldown", alarmSoundCooldown);
            tag.putBoolean("AlarmArmed", alarmArmed);
            tag.putBoolean("AlarmRinging", alarmRinging);
            // Stored by ordinal, so reordering AlarmTone changes what saved desks load as.
            tag.putInt("AlarmTone", alarmTone.ordinal());
            tag.putInt("AnvilWear", anvilWear);
            return tag;
        }

        /**
         * Rebuilds a pile from its tag, clamping the centre and every counter back into its valid
         * range.
         */
        private static BookStack load(CompoundTag tag, HolderLookup.Provider registries) {
            BookStack stack = new BookStack(clampBookCenter(tag.getDouble("X"), BOOK_WIDTH), clampBookCenter(tag.getDouble("Z"), BOOK_DEPTH));
            ListTag booksTag = tag.getList("Books", Tag.TAG_COMPOUND);
            for (int i = 0; i < booksTag.size(); i++) {
                CompoundTag entry = booksTag.getCompound(i);
                // Accepts an entry either as a wrapper holding an Item compound or as the item tag
                // itself.
                CompoundTag itemTag = entry.contains("Item", Tag.TAG_COMPOUND) ? entry.getCompound("Item") : entry;
                ItemStack book = ItemStack.parseOptional(registries, itemTag);
                if (!book.isEmpty()) {
                    // Desk items go to the recovered list and their rotations are skipped, so
                    // books and rotations stay the same length.
                    if (isSchoolDeskStackStatic(book)) {
                        stack.recoveredNestedDesks.add(book);
                    } else {
                        stack.books.add(book);
                        stack.rotations.add(entry.getFloat("Rotation"));
                    }
                }
            }

            CompoundTag furnaceTag = tag.getCompound("Furnace");
            ContainerHelper.loadAllItems(furnaceTag, stack.furnaceItems, registries);
            sanitizeNoNestedDesks(stack.furnaceItems, stack.recoveredNestedDesks);
            stack.burnTime = furnaceTag.getInt("BurnTime");
            stack.burnDuration = furnaceTag.getInt("BurnDuration");
            stack.cookTime = furnaceTag.getInt("CookTime");
            // The cooking total is kept at least 1.
            stack.cookTimeTotal = Math.max(1, furnaceTag.getInt("CookTimeTotal"));

            CompoundTag brewingTag = tag.getCompound("Brewing");
            ContainerHelper.loadAllItems(brewingTag, stack.brewingItems, registries);
            sanitizeNoNestedDesks(stack.brewingItems, stack.recoveredNestedDesks);
            stack.brewTime = brewingTag.getInt("BrewTime");
            stack.brewingFuel = brewingTag.getInt("Fuel");
            // The brewing ingredient is not saved, so an interrupted brew takes it from slot 3.
            // Otherwise tickBrewing would see a mismatch and cancel the brew.
            if (stack.brewTime > 0) {
                stack.brewingIngredient = stack.brewingItems.get(3).getItem();
            }
            stack.cauldronWaterLevel = Math.max(0, Math.min(3, tag.getInt("CauldronWaterLevel")));

            ContainerHelper.loadAllItems(tag.getCompound("Storage"), stack.storageItems, registries);
            sanitizeNoNestedDesks(stack.storageItems, stack.recoveredNestedDesks);
            if (tag.contains("JukeboxRecord", Tag.TAG_COMPOUND)) {
                stack.jukeboxRecord = ItemStack.parseOptional(registries, tag.getCompound("JukeboxRecord"));
            }
            if (tag.contains("NoteShell", Tag.TAG_COMPOUND)) {
                stack.noteShell = ItemStack.parseOptional(registries, tag.getCompound("NoteShell"));
            }
            stack.note = Math.max(0, Math.min(24, tag.getInt("Note")));
            stack.alarmTime = Math.max(0, Math.min(24000, tag.getInt("AlarmTime")));
            stack.alarmRemaining = Math.max(0, tag.getInt("AlarmRemaining"));
            stack.alarmRingingTicks = Math.max(0, tag.getInt("AlarmRingingTicks"));
            stack.alarmSoundCooldown = Math.max(0, tag.getInt("AlarmSoundCooldown"));
            stack.alarmArmed = tag.getBoolean("AlarmArmed");
            stack.alarmRinging = tag.getBoolean("AlarmRinging");
            // When AlarmTone is missing, the older boolean AppleAlarmTone is read instead, mapping
            // true to APPLE and false to DEFAULT.
            int toneIndex = tag.contains("AlarmTone")
                    ? tag.getInt("AlarmTone")
                    : tag.getBoolean("AppleAlarmTone") ? AlarmTone.APPLE.ordinal() : AlarmTone.DEFAULT.ordinal();
            // An out-of-range ordinal is clamped to the first or last tone instead of throwing.
            stack.alarmTone = AlarmTone.values()[Math.max(0, Math.min(AlarmTone.values().length - 1, toneIndex))];
            stack.anvilWear = Math.max(0, Math.min(2, tag.getInt("AnvilWear")));
            return stack;
        }

        /**
         * Advances the pile's furnace for one tick, or more with Efficiency, and returns whether
         * anything visible changed. It does nothing when the pile has no furnace, blast furnace or
         * smoker.
         */
        private boolean tickFurnace(Level level, SchoolDeskBlockEntity blockEntity) {
            RecipeType<? extends AbstractCookingRecipe> recipeType = cookingRecipeType();
            if (recipeType == null) {
                return false;
            }

            boolean wasBurning = burnTime > 0;
            boolean changed = false;

            int efficiency = blockEntity.enchantmentLevel(Enchantments.EFFICIENCY);
            // Efficiency speeds burning and cooking together by the same tick count.
            int furnaceTicks = acceleratedTicks(level, efficiency);

            // Fuel burns down even when nothing can be smelted.
            burnTime = Math.max(0, burnTime - furnaceTicks);

            RecipeHolder<? extends AbstractCookingRecipe> recipe = getCookingRecipe(level, recipeType, furnaceItems.get(0));
            // Work continues only while a recipe fits the input and output. New fuel is lit only
            // at that point, so fuel is never spent without something to cook.
            if ((burnTime > 0 || !furnaceItems.get(1).isEmpty()) && canSmelt(level, recipe, furnaceItems)) {
                if (burnTime <= 0) {
                    // A non-fuel item in slot 1 gives a burn time of 0, so nothing is lit and
                    // nothing is consumed.
                    burnTime = furnaceItems.get(1).getBurnTime(recipeType);
                    burnDuration = burnTime;
                    if (burnTime > 0) {
                        ItemStack fuel = furnaceItems.get(1);
                        // A fuel with a leftover item, such as a lava bucket, is replaced by that
                        // leftover. Other fuel shrinks by one.
                        if (fuel.hasCraftingRemainingItem()) {
                            furnaceItems.set(1, fuel.getCraftingRemainingItem());
                        } else {
                            fuel.shrink(1);
                            if (fuel.isEmpty()) {
                                furnaceItems.set(1, fuel.getCraftingRemainingItem());
                            }
                        }
                        changed = true;
                    }
                }

                if (burnTime > 0) {
                    cookTime += furnaceTicks;
                    // The total is refreshed each tick from the current recipe, so swapping inputs
                    // mid-cook uses the new recipe's time.
                    cookTimeTotal = recipe == null ? 200 : recipe.value().getCookingTime();
                    // On completion progress resets to 0, including any overshoot from accelerated
                    // ticks, before smelting and the Fortune roll.
                    if (cookTime >= cookTimeTotal) {
                        cookTime = 0;
                        smelt(level, recipe, furnaceItems);
                        tryDuplicateOutput(level, blockEntity, furnaceItems, 2);
                    }
                    changed = true;
                }
            } else if (cookTime > 0) {
                // Without fuel or a valid recipe, progress falls back by 2 per tick rather than
                // resetting.
                cookTime = Math.max(0, cookTime - 2);
                changed = true;
            }

            // Also reports a change when the fire simply goes out.
            return changed || wasBurning != burnTime > 0;
        }

        /**
         * The topmost cooking block decides the recipe type. A smoker above a furnace smokes.
         */
        @Nullable
        private RecipeType<? extends AbstractCookingRecipe> cookingRecipeType() {
            for (int i = books.size() - 1; i >= 0; i--) {
                ItemStack stack = books.get(i);
                if (stack.getItem() instanceof BlockItem blockItem) {
                    if (blockItem.getBlock() == Blocks.BLAST_FURNACE) {
                        return RecipeType.BLASTING;
                    }
                    if (blockItem.getBlock() == Blocks.SMOKER) {
                        return RecipeType.SMOKING;
                    }
                    if (blockItem.getBlock() == Blocks.FURNACE) {
                        return RecipeType.SMELTING;
                    }
                }
            }
            return null;
        }

        /**
         * BLASTING and SMOKING are matched directly. Any other type falls back to SMELTING
         * recipes.
         */
        @Nullable
        private static RecipeHolder<? extends AbstractCookingRecipe> getCookingRecipe(
                Level level,
                RecipeType<? extends AbstractCookingRecipe> type,
                ItemStack input
        ) {
            if (type == RecipeType.BLASTING) {
                return level.getRecipeManager().getRecipeFor(RecipeType.BLASTING, new SingleRecipeInput(input), level).orElse(null);
            }
            if (type == RecipeType.SMOKING) {
                return level.getRecipeManager().getRecipeFor(RecipeType.SMOKING, new SingleRecipeInput(input), level).orElse(null);
            }
            return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level).orElse(null);
        }

        /**
         * Advances the pile's brewing for one tick, or more with Efficiency, whenever a brewing
         * stand is anywhere in the pile.
         */
        private boolean tickBrewing(Level level, BlockPos owner, SchoolDeskBlockEntity blockEntity) {
            if (!hasBlock(Blocks.BREWING_STAND)) {
                return false;
            }
            boolean changed = false;
            // One blaze powder refills 20 fuel charges, and only once the charges reach 0.
            ItemStack fuel = brewingItems.get(4);
            if (brewingFuel <= 0 && fuel.is(Items.BLAZE_POWDER)) {
                brewingFuel = 20;
                fuel.shrink(1);
                changed = true;
            }

            PotionBrewing brewing = level.potionBrewing();
            // Checked every tick so that swapping bottles or the ingredient mid-brew is noticed.
            boolean brewable = isBrewable(brewing, brewingItems);
            boolean brewingNow = brewTime > 0;
            ItemStack ingredient = brewingItems.get(3);
            // A running brew counts down. It finishes only if the mix is still valid when the
            // timer hits 0, and it cancels as soon as the mix breaks or the ingredient item
            // changes.
            if (brewingNow) {
                int brewSpeed = acceleratedTicks(level, blockEntity.enchantmentLevel(Enchantments.EFFICIENCY));
                brewTime = Math.max(0, brewTime - brewSpeed);
                if (brewTime == 0 && brewable) {
                    doBrew(level, owner, brewingItems);
                    tryDuplicateBrewingOutputs(level, blockEntity);
                } else if (!brewable || !ingredient.is(brewingIngredient)) {
                    brewTime = 0;
                }
                changed = true;
            } else if (brewable && brewingFuel > 0) {
                // Starting a brew costs one fuel charge and takes 400 ticks, with the starting
                // ingredient remembered.
                brewingFuel--;
                brewTime = 400;
                brewingIngredient = ingredient.getItem();
                changed = true;
            }
            return changed;
        }

        /**
         * Converts Efficiency into whole ticks with a random rounding step. Level 3 gives a speed
         * of 1.75, so 1 tick plus a 75% chance of a second, about 1.75 on average. Level 4 always
         * gives exactly 2.
         */
        private static int acceleratedTicks(Level level, int efficiency) {
            double speed = 1.0D + Math.max(0, efficiency) * 0.25D;
            int ticks = Math.max(1, (int) Math.floor(speed));
            if (level.random.nextDouble() < speed - Math.floor(speed)) {
                ticks++;
            }
            return ticks;
        }

        /**
         * Reads only stored enchantments, the kind enchanted books hold, and returns the highest
         * level in this pile.
         */
        private int enchantmentLevel(Holder<Enchantment> enchantment) {
            int level = 0;
            for (ItemStack stack : books) {
                ItemEnchantments enchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
                level = Math.max(level, enchantments.getLevel(enchantment));
            }
            return level;
        }

        /**
         * merge with Math::max keeps the highest level per enchantment across every item.
         */
        private void collectEnchantments(Map<Holder<Enchantment>, Integer> levels) {
            for (ItemStack stack : books) {
                ItemEnchantments enchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
                for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
                    levels.merge(entry.getKey(), entry.getIntValue(), Math::max);
                }
            }
        }

        /**
         * Rolls Fortune once for a single output slot and adds one bonus item if it hits. The
         * output must be non-empty and below its stack limit.
         */
        private void tryDuplicateOutput(
                Level level,
                SchoolDeskBlockEntity blockEntity,
                NonNullList<ItemStack> items,
                int outputSlot
        ) {
            int fortune = blockEntity.enchantmentLevel(Enchantments.FORTUNE);
            if (fortune <= 0) {
                return;
            }

            // The chance is a base plus a per-level amount from config, capped at 1. With a base
            // of 0.1 and 0.05 per level, Fortune III gives 0.25.
            double chance = Math.min(
                    1.0D,
                    SoldarelConfig.COMMON.schoolDeskFortuneBaseChance.get()
                            + fortune * SoldarelConfig.COMMON.schoolDeskFortuneChancePerLevel.get()
            );
            ItemStack output = items.get(outputSlot);
            if (!output.isEmpty() && output.getCount() < output.getMaxStackSize() && level.random.nextDouble() < chance) {
                output.grow(1);
                blockEntity.playFortuneBonusFeedback(this);
            }
        }

        /**
         * Rolls Fortune separately for each of the three bottle slots, so several bottles can gain
         * a bonus in one brew.
         */
        private void tryDuplicateBrewingOutputs(Level level, SchoolDeskBlockEntity blockEntity) {
            int fortune = blockEntity.enchantmentLevel(Enchantments.FORTUNE);
            if (fortune <= 0) {
                return;
            }

            double chance = Math.min(
                    1.0D,
                    SoldarelConfig.COMMON.schoolDeskFortuneBaseChance.get()
                            + fortune * SoldarelConfig.COMMON.schoolDeskFortuneChancePerLevel.get()
            );
            for (int i = 0; i < 3; i++) {
                ItemStack output = brewingItems.get(i);
                if (!output.isEmpty() && output.getCount() < output.getMaxStackSize() && level.random.nextDouble() < chance) {
                    output.grow(1);
                    blockEntity.playFortuneBonusFeedback(this);
                }
            }
        }

        /**
         * True if the block appears anywhere in the pile, not only on top.
         */
        private boolean hasBlock(Block block) {
            for (ItemStack stack : books) {
                if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Needs a valid ingredient in slot 3 and at least one bottle in slots 0 to 2 that it can
         * mix with.
         */
        private static boolean isBrewable(PotionBrewing brewing, NonNullList<ItemStack> items) {
            ItemStack ingredient = items.get(3);
            if (ingredient.isEmpty() || !brewing.isIngredient(ingredient)) {
                return false;
            }
            for (int i = 0; i < 3; i++) {
                ItemStack input = items.get(i);
                if (!input.isEmpty() && brewing.hasMix(input, ingredient)) {
                    return true;
                }
            }
            return false;
        }

        private static void doBrew(Level level, BlockPos pos, NonNullList<ItemStack> items) {
            // If the NeoForge brew-attempt hook cancels, nothing is mixed or consumed.
            if (EventHooks.onPotionAttemptBrew(items)) {
                return;
            }
            ItemStack ingredient = items.get(3);
            PotionBrewing brewing = level.potionBrewing();
            for (int i = 0; i < 3; i++) {
                items.set(i, brewing.mix(ingredient, items.get(i)));
            }

            EventHooks.onPotionBrewed(items);
            // If the ingredient is used up, its leftover item takes the slot. Otherwise the
            // leftover is dropped at the desk block's corner position.
            if (ingredient.hasCraftingRemainingItem()) {
                ItemStack remainder = ingredient.getCraftingRemainingItem();
                ingredient.shrink(1);
                if (ingredient.isEmpty()) {
                    ingredient = remainder;
                } else {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), remainder);
                }
            } else {
                ingredient.shrink(1);
            }
            items.set(3, ingredient);
            level.levelEvent(1035, pos, 0);
        }

        /**
         * True only when a recipe exists, the input is present, the result is non-empty and passes
         * ItemAvailability.canCraft, and the output slot is empty or holds the same item and
         * components with room for the whole result.
         */
        private static boolean canSmelt(
                Level level,
                @Nullable RecipeHolder<? extends AbstractCookingRecipe> recipe,
                NonNullList<ItemStack> items
        ) {
            if (recipe == null || items.get(0).isEmpty()) {
                return false;
            }

            ItemStack result = recipe.value().assemble(new SingleRecipeInput(items.get(0)), level.registryAccess());
            if (result.isEmpty() || !ItemAvailability.canCraft(result)) {
                return false;
            }

            ItemStack output = items.get(2);
            // Room is judged against the smaller stack limit of the output and the result.
            return output.isEmpty()
                    || ItemStack.isSameItemSameComponents(output, result)
                    && output.getCount() + result.getCount() <= Math.min(output.getMaxStackSize(), result.getMaxStackSize());
        }

        /**
         * Re-checks canSmelt, so calling it when the output is full does nothing.
         */
        private static void smelt(
                Level level,
                @Nullable RecipeHolder<? extends AbstractCookingRecipe> recipe,
                NonNullList<ItemStack> items
        ) {
            if (!canSmelt(level, recipe, items)) {
                return;
            }

            ItemStack result = recipe.value().assemble(new SingleRecipeInput(items.get(0)), level.registryAccess());
            ItemStack output = items.get(2);
            if (output.isEmpty()) {
                items.set(2, result.copy());
            } else {
                output.grow(result.getCount());
            }

            ItemStack input = items.get(0);
            // A wet sponge smelted with an empty bucket in the fuel slot turns that bucket into a
            // water bucket.
            if (input.is(Blocks.WET_SPONGE.asItem()) && !items.get(1).isEmpty() && items.get(1).is(Items.BUCKET)) {
                items.set(1, new ItemStack(Items.WATER_BUCKET));
            }
            input.shrink(1);
        }
    }

    /**
     * A pile with a panel, where type 1 is furnace, 2 brewing and 3 storage.
     */
    public record SurfacePanel(int type, BookStack stack) {
    }

    public record DeskEnchantment(Holder<Enchantment> enchantment, int level) {
    }

    /**
     * Container over a list it does not own. Edits go straight into that list, and desk items are
     * refused in every slot.
     */
    private static class ListBackedContainer implements Container {
        private final NonNullList<ItemStack> items;

        private ListBackedContainer(NonNullList<ItemStack> items) {
            this.items = items;
        }

        @Override
        public int getContainerSize() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            for (ItemStack stack : items) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
            if (!stack.isEmpty()) {
                setChanged();
            }
            return stack;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ContainerHelper.takeItem(items, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (!canPlaceItem(slot, stack)) {
                return;
            }
            items.set(slot, stack);
            stack.limitSize(getMaxStackSize(stack));
            setChanged();
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return !isSchoolDeskStackStatic(stack);
        }

        /**
         * Deliberately empty. The per-pile containers override it to forward to the desk.
         */
        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            items.clear();
            setChanged();
        }
    }
}

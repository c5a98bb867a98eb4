/*
 * Block entity for a ring-toss table that holds 27 storage slots plus two template slots per row
 * (an emerald price and a ring lot) and sells those lots for emeralds through a bound trader.
 * Server-side tables are indexed per level in a static weak map so find can return the nearest
 * active table within 16 blocks of a point. tick runs once per second per table; when the table is
 * open, owned, unbound and holds an emerald, it walks the nearest wandering trader over and
 * converts it into a RingTrader bound here. Sales are planned on a copy of the inventory and
 * committed only if the whole lot and the full payment fit.
 */
package com.soldarel.content.ringtoss;

import com.soldarel.content.amusement.ParkData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RingTableBlockEntity extends BaseContainerBlockEntity {
    /**
     * SIZE is 27 storage slots plus 6 rows of two template slots, so row r keeps its price
     * emeralds in slot 27 + 2r and its ring in 28 + 2r (row 2 uses 31 and 32). RANGE is a radius
     * in blocks that the code compares against as a squared distance (256).
     */
    public static final int STORAGE = 27, SIZE = 39, MAX_ROWS = 6, RANGE = 16, EXPAND_LEVELS = 5;
    /**
     * Keyed weakly by level; positions are added in onLoad and removed when the entity is removed
     * or its chunk unloads, and a level's set is dropped once it empties.
     */
    private static final Map<ServerLevel, Set<BlockPos>> LOADED = new WeakHashMap<>();
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * tableId starts random and is replaced from saved data on load; owner stays null until
     * setOwner; merchantId is the entity UUID of the bound trader.
     */
    private UUID tableId = UUID.randomUUID(), owner, merchantId;
    private int rows = 1;
    /**
     * foreign and defaults start true and also load as true when their keys are absent from saved
     * data.
     */
    private boolean foreign = true, defaults = true, publicAccess;
    /**
     * Per-row values cached by templateEdited from the template slots; sales read these caches,
     * not the live slots.
     */
    private final int[] prices = new int[MAX_ROWS], lots = new int[MAX_ROWS];
    private final ItemStack[] templates = new ItemStack[MAX_ROWS];
    /**
     * Per-player streak of wins, holding the tick of the first win and the count within a 600-tick
     * window.
     */
    private final Map<UUID, WinWindow> wins = new HashMap<>();
    /**
     * revision rises on every setChanged and on load; turnover saturates at Long.MAX_VALUE instead
     * of overflowing.
     */
    private long revision, turnover;

    private record WinWindow(long start, int count) {}

    public RingTableBlockEntity(BlockPos pos, BlockState state) { this(RingContent.TABLE_ENTITY.get(), pos, state); }

    protected RingTableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Arrays.fill(templates, ItemStack.EMPTY);
    }

    /**
     * Clamps into 1..6, so 0 becomes 1 and 9 becomes 6.
     */
    protected void setInitialRows(int count) { rows = Mth.clamp(count, 1, MAX_ROWS); }
    protected boolean validSaleItem(ItemStack stack) { return RingContent.isRing(stack); }
    public boolean isRingGame() { return true; }

    public boolean isTradingOpen() {
        return level instanceof ServerLevel server && ParkData.get(server).isOpen(tableId, server.getDayTime())
                && !ParkData.get(server).suspended(tableId);
    }

    /**
     * Folds the table's own revision, the park settings revision and the open flag into one
     * number, so a change to any of them changes the result; revision 5, settings 2 and open give
     * 5*31 + 2*2 + 1 = 160.
     */
    public long commercialRevision() {
        return level instanceof ServerLevel server
                ? revision * 31L + ParkData.get(server).settingsRevision() * 2L + (isTradingOpen() ? 1 : 0)
                : revision;
    }

    public UUID tableId() { return tableId; }
    public UUID ownerId() { return owner; }
    public int rows() { return rows; }
    public long revision() { return revision; }
    public long turnover() { return turnover; }
    /**
     * On the server, authorization is decided by the park data; on the client only the owner UUID
     * is compared.
     */
    public boolean isManager(Player player) { return level instanceof ServerLevel server
            ? ParkData.get(server).authorized(owner, player) : isOwner(player); }

    public void recordRevenue(int emeralds) {
        if (!(level instanceof ServerLevel server) || emeralds <= 0) return;
        // Saturating add: when fewer than emeralds remain below the maximum, turnover is pinned at
        // Long.MAX_VALUE.
        turnover = turnover > Long.MAX_VALUE - emeralds ? Long.MAX_VALUE : turnover + emeralds;
        setChanged(); ParkData.get(server).register(this);
    }

    public boolean allowForeignRings() { return foreign; }
    public boolean allowDefaultTrades() { return defaults; }
    public boolean publicAccess() { return publicAccess; }
    public boolean isOwner(Player player) { return owner != null && owner.equals(player.getUUID()); }

    public void setOwner(Player player) {
        // Ownership is claimed once; later calls, and any call on the client, leave the owner
        // unchanged.
        if (owner == null && level instanceof ServerLevel server) {
            owner = player.getUUID();
            changed();
            ParkData.get(server).register(this);
        }
    }

    public boolean canAccess(Player player) { return !player.isSpectator() && (isManager(player) || publicAccess); }

    /**
     * Returns null unless the stored UUID resolves to a loaded, living RingTrader whose own
     * tableId points back at this table, so a stale merchantId yields no trader.
     */
    public RingTrader trader() {
        return level instanceof ServerLevel server && merchantId != null
                && server.getEntity(merchantId) instanceof RingTrader trader && trader.isAlive()
                && tableId.equals(trader.tableId()) ? trader : null;
    }

    public boolean isGameActive() {
        RingTrader trader = trader();
        // 256 is 16 squared, so the game counts as active only while the trader is within 16
        // blocks of the block centre.
        return trader != null && trader.distanceToSqr(worldPosition.getCenter()) <= 256;
    }

    /**
     * Links both sides: the table records the trader's UUID and the trader is told its table.
     */
    public void bind(RingTrader trader) {
        merchantId = trader.getUUID();
        trader.bind(this);
        changed();
        if (level instanceof ServerLevel server) ParkData.get(server).register(this);
    }

    public void unbind(UUID id) {
        // Only clears when the id matches the current merchant, so an unbind from an older trader
        // leaves a newer binding intact.
        if (id.equals(merchantId)) {
            merchantId = null;
            changed();
            if (level instanceof ServerLevel server) ParkData.get(server).register(this);
        }
    }

    public static RingTableBlockEntity find(ServerLevel level, BlockPos at) {
        RingTableBlockEntity nearest = null;
        double distance = RANGE * RANGE;
        // Iterates a snapshot, so the set may change while block entities are looked up. The chunk
        // check comes before getBlockEntity, and with <= a later table at an equal distance
        // replaces an earlier one.
        for (BlockPos pos : List.copyOf(LOADED.getOrDefault(level, Set.of()))) {
            double d = pos.distSqr(at);
            if (d <= distance && level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof RingTableBlockEntity table
                    && table.isRingGame() && !table.isRemoved() && table.isGameActive()) {
                nearest = table; distance = d;
            }
        }
        return nearest;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Stores an immutable copy so a mutable position passed in cannot later change the
            // key.
            LOADED.computeIfAbsent(server, l -> new HashSet<>()).add(worldPosition.immutable());
            ParkData.get(server).register(this);
        }
    }

    private void unregister() {
        if (level instanceof ServerLevel server) {
            Set<BlockPos> set = LOADED.get(server);
            if (set != null) {
                set.remove(worldPosition);
                if (set.isEmpty()) LOADED.remove(server);
            }
        }
    }

    @Override public void setRemoved() { unregister(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { unregister(); super.onChunkUnloaded(); }
    @Override public int getContainerSize() { return SIZE; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> list) { items = list; }
    @Override protected Component getDefaultName() { return Component.translatable("block.soldarel.ringtoss_table"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inv) {
        // Returning null opens no screen for players without access.
        return canAccess(inv.player) ? new RingTableMenu(id, inv, this) : null;
    }
    /**
     * Sends the block position so the client menu can locate this block entity.
     */
    public void writeClientSideData(AbstractContainerMenu menu, net.minecraft.network.RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }
    /**
     * Both return false, so automation such as hoppers can neither insert nor extract items.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }
    @Override public boolean canTakeItem(Container hopper, int slot, ItemStack stack) { return false; }

    /**
     * Every change bumps revision, which feeds commercialRevision.
     */
    @Override
    public void setChanged() { super.setChanged(); revision++; }

    public void changed() {
        setChanged();
        // Flag 2 sends the block update to clients so the data from getUpdateTag reaches them.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * Rebuilds a row's cached offer from its two template slots: 5 emeralds and 3 rings give price
     * 5 and lot 3, while a non-emerald price slot gives price 0 and so leaves the row
     * unconfigured.
     */
    public void templateEdited(int row) {
        if (row < 0 || row >= rows || level == null || level.isClientSide) return;
        ItemStack emerald = items.get(STORAGE + row * 2), ring = items.get(STORAGE + row * 2 + 1);
        prices[row] = emerald.is(Items.EMERALD) ? Mth.clamp(emerald.getCount(), 0, 64) : 0;
        lots[row] = validSaleItem(ring) ? Math.min(ring.getCount(), ring.getMaxStackSize()) : 0;
        templates[row] = lots[row] > 0 ? stockKey(ring) : ItemStack.EMPTY;
        changed();
    }

    public int price(int row) { return row >= 0 && row < rows ? prices[row] : 0; }
    public int lot(int row) { return row >= 0 && row < rows ? lots[row] : 0; }
    /**
     * Returns a copy so callers cannot alter the cached template.
     */
    public ItemStack template(int row) { return row >= 0 && row < rows ? templates[row].copy() : ItemStack.EMPTY; }

    /**
     * Builds a one-item comparison key with the offer, table, source and park-name tags stripped,
     * so rings that differ only in those tags count as the same stock.
     */
    private static ItemStack stockKey(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack key = stack.copyWithCount(1);
        CompoundTag data = key.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.remove("RingOffer"); data.remove("RingTable");
        CompoundTag ring = data.getCompound("soldarel:ringtoss").copy();
        ring.remove("Source"); ring.remove("ParkName");
        // Empty compounds are removed so a stripped stack compares equal to a plain stack with no
        // custom data.
        if (ring.isEmpty()) data.remove("soldarel:ringtoss"); else data.put("soldarel:ringtoss", ring);
        if (data.isEmpty()) key.remove(DataComponents.CUSTOM_DATA); else key.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return key;
    }

    private static boolean sameStock(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(stockKey(a), stockKey(b));
    }

    public boolean configured(int row) { return price(row) > 0 && lot(row) > 0 && validSaleItem(template(row)); }
    /**
     * Rejects a sale whose expected price, lot or template no longer matches the current
     * configuration, for example after the row was edited.
     */
    public boolean matches(int row, int price, int lot, ItemStack template) {
        return configured(row) && prices[row] == price && lots[row] == lot
                && ItemStack.isSameItemSameComponents(templates[row], template);
    }

    /**
     * Takes the lot first from the row's ring slot and then from storage slots 0..26, then pays
     * into plain emerald stacks up to 64 and finally into empty storage slots. Lot 3 with 1 ring
     * in the row slot and 5 in storage takes 1 and then 2; price 10 with a stack of 60 emeralds
     * adds 4 to it and puts 6 in the first empty slot.
     */
    private NonNullList<ItemStack> planSale(int row, int price, int lot, ItemStack template) {
        if (level == null || level.isClientSide || isRemoved() || !matches(row, price, lot, template)) return null;
        // A deep copy is used so a plan that fails leaves the real inventory untouched.
        NonNullList<ItemStack> next = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (int i = 0; i < SIZE; i++) next.set(i, items.get(i).copy());
        int remaining = lot, stockSlot = STORAGE + row * 2 + 1;
        if (sameStock(next.get(stockSlot), template)) {
            int take = Math.min(remaining, next.get(stockSlot).getCount()); next.get(stockSlot).shrink(take); remaining -= take;
        }
        for (int i = 0; i < STORAGE && remaining > 0; i++) if (sameStock(next.get(i), template)) {
            int take = Math.min(remaining, next.get(i).getCount()); next.get(i).shrink(take); remaining -= take;
        }
        if (remaining > 0) return null;
        int money = price;
        for (int i = 0; i < STORAGE && money > 0; i++) {
            ItemStack stack = next.get(i);
            // Only emeralds with default components receive payment.
            if (ItemStack.isSameItemSameComponents(stack, new ItemStack(Items.EMERALD))) {
                int room = Math.min(money, 64 - stack.getCount()); stack.grow(room); money -= room;
            }
        }
        // Empty slots include any emptied by taking stock above.
        for (int i = 0; i < STORAGE && money > 0; i++) if (next.get(i).isEmpty()) {
            int room = Math.min(money, 64); next.set(i, new ItemStack(Items.EMERALD, room)); money -= room;
        }
        return money == 0 ? next : null;
    }

    /**
     * Dry run of the same plan; nothing is changed.
     */
    public boolean canSell(int row, int price, int lot, ItemStack template) { return planSale(row, price, lot, template) != null; }

    public boolean sell(int row, int price, int lot, ItemStack template) {
        NonNullList<ItemStack> next = planSale(row, price, lot, template);
        if (next == null) return false;
        // The planned list replaces the inventory wholesale; recordRevenue then marks the entity
        // changed.
        items = next; recordRevenue(price); return true;
    }

    /**
     * Hands out one item from the first storage slot whose item and components exactly equal the
     * template; template slots are never searched.
     */
    public ItemStack takePrize(ItemStack template) {
        if (!(level instanceof ServerLevel) || template.isEmpty()) return ItemStack.EMPTY;
        for (int i = 0; i < STORAGE; i++) if (ItemStack.isSameItemSameComponents(items.get(i), template)) {
            ItemStack result = items.get(i).split(1); setChanged(); return result;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Manager-only controls usable within 8 blocks (64 is 8 squared). Action 0 adds a row, and
     * actions 1 to 3 toggle foreign rings, default trades and public access.
     */
    public boolean button(Player player, int action) {
        if (level == null || level.isClientSide || !isManager(player) || player.isSpectator()
                || player.distanceToSqr(worldPosition.getCenter()) > 64) return false;
        switch (action) {
            case 0 -> {
                // Because && binds tighter than ||, this fails at the row limit, or when a player
                // without infinite materials has fewer than 5 levels; such players pay the 5
                // levels.
                if (rows >= MAX_ROWS || !player.hasInfiniteMaterials() && player.experienceLevel < EXPAND_LEVELS) return false;
                if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-EXPAND_LEVELS);
                rows++;
            }
            case 1 -> foreign = !foreign;
            case 2 -> defaults = !defaults;
            case 3 -> publicAccess = !publicAccess;
            default -> { return false; }
        }
        changed();
        level.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F);
        return true;
    }

    /**
     * Only storage slots are scanned; template slots are excluded.
     */
    public boolean hasFirework() {
        for (int i = 0; i < STORAGE; i++) if (items.get(i).is(Items.FIREWORK_ROCKET)) return true;
        return false;
    }

    public ItemStack takeFirework() {
        if (level == null || level.isClientSide) return ItemStack.EMPTY;
        for (int i = 0; i < STORAGE; i++) if (items.get(i).is(Items.FIREWORK_ROCKET)) {
            ItemStack result = items.get(i).split(1); setChanged(); return result;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Counts a player's wins within 600 ticks of the first win and, on the third, resets the
     * streak and lets the trader celebrate if a firework is in storage. Wins at ticks 100, 300 and
     * 650 trigger it, since 650 - 100 = 550; a third win at 750 instead starts a new streak at 1.
     */
    public void celebrate(ServerPlayer player) {
        if (!isGameActive()) return;
        // level is a server level here, since isGameActive needs a resolved trader.
        long now = level.getGameTime();
        WinWindow old = wins.get(player.getUUID());
        int count = old == null || now - old.start > 600 ? 1 : old.count + 1;
        long start = count == 1 ? now : old.start;
        if (count >= 3) {
            wins.remove(player.getUUID());
            RingTrader trader = trader();
            if (trader != null && hasFirework()) trader.celebrate(player);
        } else wins.put(player.getUUID(), new WinWindow(start, count));
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RingTableBlockEntity table) {
        // Each table runs once per second, offset by its position to spread the work over ticks.
        if (!(level instanceof ServerLevel server) || server.getGameTime() % 20 != Math.floorMod(pos.asLong(), 20)) return;
        // Housekeeping runs even when trading is closed; a suspended, removed or closed table
        // stops here.
        if (!housekeeping(server, table) || !table.isTradingOpen()) return;
        // Hiring applies only to owned tables that have no bound merchant yet.
        if (table.owner == null || table.merchantId != null || table.isRemoved()) return;
        boolean emerald = false;
        // The scan covers all 39 slots, so a price emerald in a template slot also counts.
        for (ItemStack stack : table.items) if (stack.is(Items.EMERALD)) { emerald = true; break; }
        if (!emerald) return;
        // Searches a box of 16 blocks around the table, skipping traders already converted and
        // those that are trading, leashed or riding.
        List<WanderingTrader> candidates = server.getEntitiesOfClass(WanderingTrader.class, new AABB(pos).inflate(RANGE),
                t -> !(t instanceof RingTrader) && t.isAlive() && !t.isTrading() && !t.isLeashed() && !t.isPassenger());
        WanderingTrader nearest = null; double d = RANGE * RANGE;
        // The strict < against 256 keeps only traders closer than 16 blocks, choosing the closest.
        for (WanderingTrader trader : candidates) if (trader.distanceToSqr(pos.getCenter()) < d) {
            nearest = trader; d = trader.distanceToSqr(pos.getCenter());
        }
        if (nearest == null) return;
        // Beyond 3 blocks (9 squared) the trader is only told to walk to the table at speed 0.7,
        // and the next run a second later checks again.
        if (d > 9) { nearest.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.7); return; }
        // When conversion returns null, the table stays unbound and a later run can try again.
        RingTrader hired = nearest.convertTo(RingContent.TRADER.get(), true);
        if (hired != null) { table.bind(hired); server.playSound(null, pos, SoundEvents.WANDERING_TRADER_YES, net.minecraft.sounds.SoundSource.NEUTRAL, 1, 1.1F); }
    }

    protected static boolean housekeeping(ServerLevel server, RingTableBlockEntity table) {
        // Drops win streaks older than 600 ticks so the map does not keep players who stopped
        // winning.
        table.wins.entrySet().removeIf(e -> server.getGameTime() - e.getValue().start > 600);
        ParkData.get(server).register(table);
        return !ParkData.get(server).suspended(table.tableId) && !table.isRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putUUID("TableId", tableId);
        if (owner != null) tag.putUUID("Owner", owner);
        if (merchantId != null) tag.putUUID("Merchant", merchantId);
        tag.putLong("ParkTurnover", turnover);
        tag.putInt("Rows", rows);
        tag.putBoolean("ForeignRings", foreign); tag.putBoolean("DefaultTrades", defaults); tag.putBoolean("PublicAccess", publicAccess);
        tag.putIntArray("Prices", prices); tag.putIntArray("Lots", lots);
        ListTag saved = new ListTag();
        // Every row is written, empty ones included, so a template's list index stays equal to its
        // row number.
        for (ItemStack template : templates) saved.add(template.saveOptional(registries));
        tag.put("Templates", saved);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list is filled so slots missing from the tag load as empty rather than keeping
        // old stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        tableId = tag.hasUUID("TableId") ? tag.getUUID("TableId") : UUID.randomUUID();
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        merchantId = tag.hasUUID("Merchant") ? tag.getUUID("Merchant") : null;
        turnover = Math.max(0, tag.getLong("ParkTurnover"));
        // A missing Rows key reads as 0 and is clamped to 1.
        rows = Mth.clamp(tag.getInt("Rows"), 1, MAX_ROWS);
        foreign = !tag.contains("ForeignRings") || tag.getBoolean("ForeignRings");
        defaults = !tag.contains("DefaultTrades") || tag.getBoolean("DefaultTrades");
        publicAccess = tag.getBoolean("PublicAccess");
        int[] savedPrices = tag.getIntArray("Prices"), savedLots = tag.getIntArray("Lots");
        // 10 is the NBT compound tag type, so entries of any other type are skipped.
        ListTag savedTemplates = tag.getList("Templates", 10);
        for (int i = 0; i < MAX_ROWS; i++) {
            prices[i] = i < savedPrices.length ? Mth.clamp(savedPrices[i], 0, 64) : 0;
            lots[i] = i < savedLots.length ? Mth.clamp(savedLots[i], 0, 64) : 0;
            templates[i] = i < savedTemplates.size() ? ItemStack.parseOptional(registries, savedTemplates.getCompound(i)) : ItemStack.EMPTY;
            // An invalid template clears the whole row, so configured stays false for it; valid
            // ones are reduced to stock keys as templateEdited would make them.
            if (!validSaleItem(templates[i])) { templates[i] = ItemStack.EMPTY; prices[i] = lots[i] = 0; }
            else templates[i] = stockKey(templates[i]);
        }
        // Win streaks are not saved, and revision is bumped so anything comparing revisions sees
        // the load.
        wins.clear(); revision++;
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putUUID("TableId", tableId);
        tag.putBoolean("PublicAccess", publicAccess);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        // A missing owner clears it on the client, while a missing table id keeps the current one.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.hasUUID("TableId")) tableId = tag.getUUID("TableId");
        publicAccess = tag.getBoolean("PublicAccess");
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection connection,
            net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet,
            net.minecraft.core.HolderLookup.Provider registries) {
        // Block data packets are handled exactly like the initial update tag.
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}

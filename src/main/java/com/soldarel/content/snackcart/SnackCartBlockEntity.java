/*
 * A ring table variant that sells food and drink in two offer rows. It keeps a cached sign, one
 * icon and one price per row, for clients, and hires a nearby unemployed villager as its vendor.
 * The server tick checks each cart once every 20 game ticks, offset by its position. It picks the
 * closest hireable villager, walks it behind the cart, then converts it into a SnackVendor bound
 * to the table. Each setChanged recomputes the sign and sends a block update only if something
 * visible changed. Update tags carry the icons and prices, which the receiver passes through
 * signIcon and a clamp again.
 */
package com.soldarel.content.snackcart;

import com.soldarel.content.ringtoss.RingTableBlock;
import com.soldarel.content.ringtoss.RingTableBlockEntity;
import com.soldarel.content.ringtoss.RingTrader;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SnackCartBlockEntity extends RingTableBlockEntity {
    /**
     * Cached sign icons, one per offer row, paired with signPrices by index.
     */
    private final ItemStack[] signItems = { ItemStack.EMPTY, ItemStack.EMPTY };
    private final int[] signPrices = new int[SnackCartContent.OFFER_ROWS];
    /**
     * While set, the tick does no hiring. It is cleared only by unbinding this exact id.
     */
    private UUID boundVendor;
    /**
     * signOwner, signTable and signPublic record what the sign last reflected, so refreshSign can
     * tell whether visible state changed.
     */
    private UUID signOwner;
    private UUID signTable;
    private boolean signPublic;

    public SnackCartBlockEntity(BlockPos pos, BlockState state) {
        super(SnackCartContent.TABLE_ENTITY.get(), pos, state);
        setInitialRows(SnackCartContent.OFFER_ROWS);
    }

    @Override
    public boolean isRingGame() {
        return false;
    }

    @Override
    public int rows() {
        return SnackCartContent.OFFER_ROWS;
    }

    @Override
    protected boolean validSaleItem(ItemStack stack) {
        return SnackCartContent.isFoodOrDrink(stack);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.soldarel.snack_cart");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // Returning null refuses the menu to players without access.
        return this.canAccess(inventory.player) ? new SnackCartMenu(id, inventory, this) : null;
    }

    @Override
    public boolean button(Player player, int action) {
        // Action 0 is always refused here; every other action goes to the ring table logic.
        return action != 0 && super.button(player, action);
    }

    @Override
    public void bind(RingTrader trader) {
        // Only snack vendors can bind. Any other trader is ignored and the parent bind is not
        // called.
        if (!(trader instanceof SnackVendor)) {
            return;
        }
        this.boundVendor = trader.getUUID();
        super.bind(trader);
    }

    @Override
    public void unbind(UUID id) {
        // Clears the field only when the unbound id is this vendor, but always forwards to the
        // parent.
        if (id.equals(this.boundVendor)) {
            this.boundVendor = null;
        }
        super.unbind(id);
    }

    public Vec3 vendorPosition() {
        Direction behind = getBlockState().getValue(RingTableBlock.FACING).getOpposite();
        // A spot 1.3 blocks behind the cart's front. For example, facing north gives south (z step
        // +1), so the point is bottom-centre plus 1.3 on z.
        return Vec3.atBottomCenterOf(this.worldPosition).add(behind.getStepX() * 1.3, 0.0, behind.getStepZ() * 1.3);
    }

    public ItemStack getSignItem(int row) {
        // Returns a copy so callers cannot change the cached icon. Out-of-range rows give EMPTY.
        return row >= 0 && row < this.signItems.length ? this.signItems[row].copy() : ItemStack.EMPTY;
    }

    public int getSignPrice(int row) {
        return row >= 0 && row < this.signPrices.length ? this.signPrices[row] : 0;
    }

    public boolean defaultOfferAvailable(int offerRow, ItemStack template) {
        // Offer rows use negative ids for defaults: -1 maps to row 0 and -2 to row 1. A
        // non-negative offerRow gives a negative row and is rejected.
        int row = -1 - offerRow;
        return allowDefaultTrades()
                && row >= 0
                && row < SnackCartContent.OFFER_ROWS
                && !configured(row)
                && ItemStack.isSameItemSameComponents(SnackCartContent.defaultSnack(row), template);
    }

    /**
     * Copies the component only when present, so an absent one leaves the target's default.
     */
    private static <T> void copyComponent(ItemStack from, ItemStack to, DataComponentType<T> type) {
        T value = from.get(type);
        if (value != null) {
            to.set(type, value);
        }
    }

    /**
     * Builds a display-only icon: a fresh single stack of the same item with just five visual
     * components copied over. If the saved form exceeds 4096 bytes, the bare item is used instead.
     * Non-food input gives EMPTY.
     */
    private static ItemStack signIcon(ItemStack stack, HolderLookup.Provider registries) {
        if (!SnackCartContent.isFoodOrDrink(stack)) {
            return ItemStack.EMPTY;
        }
        ItemStack icon = new ItemStack(stack.getItem());
        copyComponent(stack, icon, DataComponents.FOOD);
        copyComponent(stack, icon, DataComponents.CUSTOM_MODEL_DATA);
        copyComponent(stack, icon, DataComponents.DYED_COLOR);
        copyComponent(stack, icon, DataComponents.POTION_CONTENTS);
        copyComponent(stack, icon, DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return icon.saveOptional(registries).sizeInBytes() <= 4096 ? icon : new ItemStack(stack.getItem());
    }

    private void refreshSign(boolean notify) {
        // Only the server computes the sign. Clients keep what the update tag delivered.
        if (!(this.level instanceof ServerLevel server)) {
            return;
        }
        boolean visibleChanged = !Objects.equals(this.signOwner, ownerId())
                || !Objects.equals(this.signTable, tableId())
                || this.signPublic != publicAccess();
        for (int row = 0; row < SnackCartContent.OFFER_ROWS; ++row) {
            boolean custom = configured(row);
            // A configured row shows its template. An unconfigured row shows the default snack
            // when default trades are allowed, otherwise nothing.
            ItemStack item = custom
                    ? template(row)
                    : allowDefaultTrades() ? SnackCartContent.defaultSnack(row) : ItemStack.EMPTY;
            // Price comes from the row if configured, DEFAULT_PRICE for a default snack, or 0 for
            // an empty row.
            int price = custom ? price(row) : item.isEmpty() ? 0 : SnackCartContent.DEFAULT_PRICE;
            ItemStack icon = signIcon(item, server.registryAccess());
            // Comparison covers item, count and components, so any icon or price change marks the
            // sign dirty.
            visibleChanged |= !ItemStack.matches(this.signItems[row], icon) || this.signPrices[row] != price;
            this.signItems[row] = icon;
            this.signPrices[row] = price;
        }
        this.signOwner = ownerId();
        this.signTable = tableId();
        this.signPublic = publicAccess();
        // The load paths pass notify false. Flag 2 sends the update to clients without neighbour
        // updates.
        if (notify && visibleChanged && !this.isRemoved()) {
            server.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Every inventory or settings change goes through here, keeping the sign current.
        refreshSign(true);
    }

    @Override
    public void changed() {
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        refreshSign(false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        setInitialRows(SnackCartContent.OFFER_ROWS);
        // A missing Merchant UUID clears any bound vendor.
        this.boundVendor = tag.hasUUID("Merchant") ? tag.getUUID("Merchant") : null;
        refreshSign(false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Refreshes first so the tag never carries a stale sign.
        refreshSign(false);
        CompoundTag tag = super.getUpdateTag(registries);
        ListTag icons = new ListTag();
        for (ItemStack icon : this.signItems) {
            icons.add(icon.saveOptional(registries));
        }
        tag.put("SignItems", icons);
        tag.putIntArray("SignPrices", this.signPrices);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.handleUpdateTag(tag, registries);
        ListTag icons = tag.getList("SignItems", Tag.TAG_COMPOUND);
        int[] prices = tag.getIntArray("SignPrices");
        for (int row = 0; row < SnackCartContent.OFFER_ROWS; ++row) {
            // Received icons pass through signIcon again, so the same food check and size cap
            // apply. Missing entries become EMPTY.
            this.signItems[row] = row < icons.size()
                    ? signIcon(ItemStack.parseOptional(registries, icons.getCompound(row)), registries)
                    : ItemStack.EMPTY;
            // Prices are clamped to 0..64, so 100 shows as 64 and -5 as 0.
            this.signPrices[row] = row < prices.length ? Mth.clamp(prices[row], 0, 64) : 0;
        }
    }

    /**
     * Hireable means a living adult with no profession and AI enabled, which is not trading,
     * leashed, riding or being ridden.
     */
    public static boolean canHire(Villager villager) {
        return villager.isAlive()
                && !villager.isBaby()
                && !villager.isTrading()
                && !villager.isLeashed()
                && !villager.isPassenger()
                && !villager.isVehicle()
                && !villager.isNoAi()
                && villager.getVillagerData().getProfession() == VillagerProfession.NONE;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SnackCartBlockEntity table) {
        // Runs when game time mod 20 equals the position's floorMod offset, spreading carts across
        // the second. It also needs housekeeping to pass, trading open, an owner, and no vendor or
        // trader yet.
        if (!(level instanceof ServerLevel server) || server.getGameTime() % 20L != Math.floorMod(pos.asLong(), 20)
                || !housekeeping(server, table) || !table.isTradingOpen() || table.ownerId() == null
                || table.boundVendor != null || table.trader() != null) {
            return;
        }
        boolean funded = false;
        // Hiring needs at least one emerald anywhere in the cart's container.
        for (int slot = 0; slot < table.getContainerSize(); ++slot) {
            if (table.getItem(slot).is(Items.EMERALD)) {
                funded = true;
                break;
            }
        }
        if (!funded) {
            return;
        }
        Villager nearest = null;
        // Squared distance of 256 is 16 blocks. It trims the corners of the 16-inflated search
        // box, and ties go to the later villager.
        double distance = 256.0;
        for (Villager villager : server.getEntitiesOfClass(Villager.class, new AABB(pos).inflate(16.0), SnackCartBlockEntity::canHire)) {
            double next = villager.distanceToSqr(pos.getCenter());
            if (next <= distance) {
                nearest = villager;
                distance = next;
            }
        }
        if (nearest == null) {
            return;
        }
        // More than 2 blocks away (squared 4): the villager walks toward the vendor spot at speed
        // 0.7, only if that chunk is loaded, and is hired on a later pass.
        if (distance > 4.0) {
            Vec3 target = table.vendorPosition();
            if (server.hasChunkAt(BlockPos.containing(target))) {
                nearest.getNavigation().moveTo(target.x, target.y, target.z, 0.7);
            }
            return;
        }
        // Snapshot taken before conversion. Null aborts the hire.
        CompoundTag original = SnackVendor.captureVillager(nearest);
        if (original == null) {
            return;
        }
        // The true flag keeps equipment. A null result leaves the table unbound, so a later tick
        // can retry.
        SnackVendor hired = nearest.convertTo(SnackCartContent.VENDOR.get(), true);
        if (hired != null) {
            hired.rememberVillager(original);
            table.bind(hired);
            server.playSound(null, pos, SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, 1.1F);
        }
    }
}

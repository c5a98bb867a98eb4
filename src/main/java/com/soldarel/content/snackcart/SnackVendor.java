/*
 * Runs a trading vendor bound to a snack cart table. It sells up to two offers, taken from the
 * cart's configured rows or from default snacks, and a movement goal keeps it standing at the
 * cart's vendor position while trading is open. It also holds a trimmed villager snapshot given
 * through rememberVillager, and saves that snapshot with the entity. When it reverts, it converts
 * into a villager and loads the snapshot, with the new entity's own per-entity keys written back
 * over it.
 */
package com.soldarel.content.snackcart;

import com.soldarel.ItemAvailability;
import com.soldarel.content.ringtoss.RingOffer;
import com.soldarel.content.ringtoss.RingTableBlockEntity;
import com.soldarel.content.ringtoss.RingTrader;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SnackVendor extends RingTrader {
    /**
     * Byte cap on a stored snapshot: 256 * 1024 = 262144 bytes.
     */
    private static final int MAX_ORIGINAL_BYTES = 256 * 1024;
    /**
     * Keys stripped from every snapshot and, on restore, taken from the freshly converted villager
     * instead. This lets identity, position, motion, riders and table binding belong to the live
     * entity. The list includes the snapshot's own key, so a snapshot can never nest inside
     * another.
     */
    private static final List<String> TRANSIENT_KEYS = List.of("id", "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation",
            "Dimension", "Passengers", "Leash", "FallDistance", "OnGround", "PortalCooldown", "RingTableId", "RingTablePos",
            "SnackOriginalVillager");
    /**
     * An empty tag means there is no snapshot, and revert then skips loading one.
     */
    private CompoundTag originalVillager = new CompoundTag();

    public SnackVendor(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override protected void registerGoals() {
        super.registerGoals();
        goalSelector.addGoal(3, new CartHomeGoal());
    }
    @Override public void bind(RingTableBlockEntity table) {
        // Any table that is not a snack cart is ignored without binding. After binding, the wander
        // target is cleared so the vendor stays with the cart.
        if (!(table instanceof SnackCartBlockEntity)) return;
        super.bind(table);
        setWanderTarget(null);
    }
    @Override public Component getName() { return hasCustomName() ? getCustomName() : Component.translatable("entity.soldarel.snack_vendor"); }
    /**
     * Overrides that turn off trade XP, the level bar, celebrating and frame refills for this
     * vendor.
     */
    @Override protected void rewardTradeXp(MerchantOffer offer) {}
    @Override public boolean showProgressBar() { return false; }
    @Override public void celebrate(ServerPlayer player) {}
    @Override public void queueRefill(ItemFrame frame, ItemStack original) {}

    @Override protected void refreshOffers() {
        RingTableBlockEntity table = table();
        MerchantOffers next = new MerchantOffers();
        // Offers exist only for a bound snack cart that is open; otherwise the list stays empty.
        // Rows 0 and 1 are checked in order.
        if (table instanceof SnackCartBlockEntity && table.isTradingOpen())
            for (int row = 0; row < 2; row++) {
                if (table.configured(row)) next.add(new RingOffer(this, row, table.price(row), table.template(row), table.lot(row)));
                else if (table.allowDefaultTrades()) {
                    ItemStack food = SnackCartContent.defaultSnack(row);
                    // Default offers use index -1 - row, giving -1 for row 0 and -2 for row 1, so
                    // they never match configured rows 0 and 1. They cost 1 for a lot of 1, and
                    // are offered only when the snack can be obtained.
                    if (ItemAvailability.canObtain(food)) next.add(new RingOffer(this, -1 - row, 1, food, 1));
                }
            }
        // The table's commercial revision is recorded only when a table is bound, even if trading
        // is closed.
        if (table != null) offerRevision = table.commercialRevision();
        offers = next;
    }

    // Copy without per-entity keys, or null when the snapshot is too large.
    private static CompoundTag safeOriginal(CompoundTag source) {
        // A snapshot is rejected when it is over the byte cap, or has more than 64 recipes, 8
        // inventory entries or 256 gossip entries.
        if (source.sizeInBytes() > MAX_ORIGINAL_BYTES
                || source.getCompound("Offers").getList("Recipes", Tag.TAG_COMPOUND).size() > 64
                || source.getList("Inventory", Tag.TAG_COMPOUND).size() > 8
                || source.getList("Gossips", Tag.TAG_COMPOUND).size() > 256) return null;
        // The copy is trimmed, so the source tag keeps its per-entity keys.
        CompoundTag snapshot = source.copy(); TRANSIENT_KEYS.forEach(snapshot::remove); return snapshot;
    }

    /**
     * Returns null when the villager's data is over the bounds.
     */
    public static CompoundTag captureVillager(Villager villager) { return safeOriginal(villager.saveWithoutId(new CompoundTag())); }

    public void rememberVillager(CompoundTag snapshot) {
        CompoundTag safe = safeOriginal(snapshot);
        // An oversized snapshot throws and leaves the previous snapshot in place.
        if (safe == null) throw new IllegalArgumentException("Villager snapshot exceeds snack vendor bounds");
        originalVillager = safe;
    }
    @Override protected void revertToWanderingTrader() {
        if (!(level() instanceof ServerLevel) || !isAlive()) return;
        // The table is fetched before conversion and unbound only after conversion succeeds.
        RingTableBlockEntity table = loadedTable();
        if (getTradingPlayer() instanceof ServerPlayer player) player.closeContainer();
        setTradingPlayer(null); getNavigation().stop();
        // If conversion returns null, the vendor stays as it is and remains bound.
        Villager ordinary = convertTo(EntityType.VILLAGER, true);
        if (ordinary == null) return;
        if (!originalVillager.isEmpty()) {
            ordinary.setDeltaMovement(getDeltaMovement());
            CompoundTag current = ordinary.saveWithoutId(new CompoundTag()), restored = originalVillager.copy();
            // Current values win. For example, the new villager's Pos and UUID replace whatever
            // the snapshot held.
            for (String key : TRANSIENT_KEYS) {
                Tag value = current.get(key);
                if (value != null) restored.put(key, value.copy());
            }
            // The snapshot had no name, so any name carried over by conversion is cleared.
            if (!originalVillager.contains("CustomName", Tag.TAG_STRING)) ordinary.setCustomName(null);
            ordinary.load(restored);
        }
        if (table != null) table.unbind(getUUID());
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!originalVillager.isEmpty()) tag.put("SnackOriginalVillager", originalVillager.copy());
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saved data is checked against the same bounds. A missing or oversized snapshot becomes
        // empty.
        CompoundTag safe = safeOriginal(tag.getCompound("SnackOriginalVillager"));
        originalVillager = safe == null ? new CompoundTag() : safe;
        setWanderTarget(null);
    }

    /**
     * Moves the vendor to the cart's vendor position and holds it there while the cart is open.
     */
    private final class CartHomeGoal extends Goal {
        private int nextPathTick;
        private CartHomeGoal() { setFlags(EnumSet.of(Goal.Flag.MOVE)); }
        @Override public boolean canUse() { return isAlive() && table() instanceof SnackCartBlockEntity cart && cart.isTradingOpen(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void start() { setWanderTarget(null); nextPathTick = 0; }
        @Override public void stop() { getNavigation().stop(); }
        @Override public void tick() {
            if (!(table() instanceof SnackCartBlockEntity cart) || !(level() instanceof ServerLevel level)) return;
            Vec3 target = cart.vendorPosition();
            // If the target chunk is not loaded, the goal stops pathing instead of pathing toward
            // it.
            if (!level.hasChunkAt(BlockPos.containing(target))) { getNavigation().stop(); return; }
            // 0.16 is 0.4 squared, so the vendor counts as arrived within 0.4 blocks.
            if (distanceToSqr(target) > 0.16d) {
                // Re-paths at most every 10 ticks, at speed 0.65.
                if (tickCount >= nextPathTick) { nextPathTick = tickCount + 10; getNavigation().moveTo(target.x, target.y, target.z, 0.65d); }
            } else {
                getNavigation().stop();
                // Looks at the cart's block centre at its own eye height, but only while not
                // trading.
                if (!isTrading()) getLookControl().setLookAt(cart.getBlockPos().getX() + 0.5d, getEyeY(), cart.getBlockPos().getZ() + 0.5d);
            }
        }
    }
}

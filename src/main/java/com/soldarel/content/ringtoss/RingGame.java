/*
 * Holds the server-side rules of the ring-toss game: whether a thrown ring may catch an item
 * frame's display or a dropped item, turning a catch into a RingPrizeEntity, and shielding
 * table-linked frames, their support blocks and owned tables from players, damage and explosions.
 * A catch runs through accepts and acceptsAt, spawns the prize, rechecks the target, clears it,
 * then celebrates. The protection handlers are static @SubscribeEvent methods that init registers
 * once on the NeoForge game bus. insert and loadedPath are helpers for inventory delivery and
 * loaded-chunk checks.
 */
package com.soldarel.content.ringtoss;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class RingGame {
    /**
     * Set by init so that the class is registered on the game bus at most once.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.register(RingGame.class);
    }

    public static boolean accepts(Player player, ItemStack ring, ItemFrame frame) {
        // Rejects client-side frames, throwers in another level, dead or empty frames, and fixed,
        // invulnerable or tagged frames before the shared position rules are applied.
        if (!(frame.level() instanceof ServerLevel level) || player.level() != level
                || !frame.isAlive() || frame.getItem().isEmpty() || protectedFrame(frame)) return false;
        return acceptsAt(player, ring, level, frame.getPos());
    }

    public static boolean acceptsAt(Player player, ItemStack ring, ServerLevel level, BlockPos pos) {
        // Spectators, dead players, non-ring stacks and positions the player may not interact with
        // are always refused.
        if (player.level() != level || !player.isAlive() || player.isSpectator()
                || !RingContent.isRing(ring) || !level.mayInteract(player, pos)) return false;
        RingTableBlockEntity table = RingTableBlockEntity.find(level, pos);
        // Away from any table, only a player allowed to build can catch things, so an
        // adventure-mode player cannot.
        if (table == null) return player.getAbilities().mayBuild;
        // Near a table, catching needs a manager, a table that allows foreign rings, or a ring
        // stamped with this table's id. An unstamped ring gives a null source, which never equals
        // the id.
        return table.isManager(player) || table.allowForeignRings()
                || table.tableId().equals(RingData.source(ring));
    }

    private static boolean protectedFrame(ItemFrame frame) {
        // The frame's Fixed flag is read by writing its save data into a scratch tag.
        CompoundTag tag = new CompoundTag();
        frame.addAdditionalSaveData(tag);
        return tag.getBoolean("Fixed") || frame.isInvulnerable()
                || frame.getPersistentData().getBoolean("soldarel:ringtoss_protected");
    }

    public static boolean accepts(Player player, ItemStack ring, ItemEntity item) {
        // Prize entities, empty, invulnerable or tagged items are never caught, and the drop's
        // position must pass acceptsAt.
        if (!(item.level() instanceof ServerLevel level) || !item.isAlive()
                || item instanceof RingPrizeEntity || item.getItem().isEmpty() || item.isInvulnerable()
                || item.getPersistentData().getBoolean("soldarel:ringtoss_protected")
                || !acceptsAt(player, ring, level, item.blockPosition())) return false;
        UUID target = item.getTarget();
        // A drop reserved for one player through its target UUID can only be caught by that
        // player; a null target means anyone may catch it.
        return target == null || target.equals(player.getUUID());
    }

    public static boolean catchFrame(ServerPlayer player, ItemStack ring, ItemFrame frame) {
        if (!accepts(player, ring, frame)) return false;
        ServerLevel level = player.serverLevel();
        ItemStack displayed = frame.getItem().copy();
        RingPrizeEntity prize = RingPrizeEntity.fromFrame(level, frame, player, displayed);
        // The prize is spawned before the frame is cleared, so a refused spawn leaves the frame
        // untouched.
        if (!level.addFreshEntity(prize)) return false;
        // If the frame has died or shows something different once the prize exists, the prize is
        // discarded. This keeps the displayed item from ending up both in the frame and in the
        // prize.
        if (!frame.isAlive() || !ItemStack.matches(displayed, frame.getItem())) {
            prize.discard();
            return false;
        }
        // For a framed map, the map data drops this frame's marker and is marked dirty before the
        // map leaves the frame.
        if (frame.hasFramedMap()) {
            MapItemSavedData data = MapItem.getSavedData(frame.getItem(), level);
            if (data != null) {
                data.removedFromFrame(frame.getPos(), frame.getId());
                data.setDirty();
            }
        }
        // Detaches the stack from this frame before the slot is emptied.
        frame.getItem().setEntityRepresentation(null);
        frame.setItem(ItemStack.EMPTY);
        RingTableBlockEntity table = RingTableBlockEntity.find(level, frame.blockPosition());
        // When the table found for this frame has a trader, the trader is asked to restock this
        // frame with a copy of what was displayed.
        if (table != null && table.trader() != null) table.trader().queueRefill(frame, displayed);
        celebrate(player, frame.blockPosition());
        return true;
    }

    public static boolean catchItem(ServerPlayer player, ItemStack ring, ItemEntity item) {
        if (!accepts(player, ring, item)) return false;
        ServerLevel level = player.serverLevel();
        ItemStack displayed = item.getItem().copy();
        RingPrizeEntity prize = RingPrizeEntity.fromItem(level, item, player);
        // Follows the same order as catchFrame: spawn first, then recheck and discard the prize if
        // the drop changed or died.
        if (!level.addFreshEntity(prize)) return false;
        if (!item.isAlive() || !ItemStack.matches(displayed, item.getItem())) {
            prize.discard();
            return false;
        }
        // The drop is emptied before it is discarded, so the entity no longer holds the item the
        // prize now carries.
        item.setItem(ItemStack.EMPTY);
        item.discard();
        celebrate(player, item.blockPosition());
        return true;
    }

    private static void celebrate(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // A null player makes the sound audible to everyone nearby, including the catcher.
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.65F, 1.35F);
        RingTableBlockEntity table = RingTableBlockEntity.find(level, pos);
        if (table != null) table.celebrate(player);
    }

    /**
     * Moves as much of the stack as fits into the main inventory list, shrinking the argument and
     * returning how many items moved. Pass 0 tops up matching stacks and pass 1 fills empty slots.
     * For example, 70 rings with one slot holding 60 move 4 there, then 64 and 2 into the next two
     * empty slots, returning 70.
     */
    public static int insert(Player player, ItemStack stack) {
        int before = stack.getCount();
        Inventory inventory = player.getInventory();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < inventory.items.size() && !stack.isEmpty(); slot++) {
                ItemStack current = inventory.getItem(slot);
                // The slot limit is the smaller of the item's own stack size and the inventory's
                // limit.
                int max = Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize(stack));
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    // Math.max keeps an over-full slot from producing a negative move.
                    int moved = Math.min(stack.getCount(), Math.max(0, max - current.getCount()));
                    current.grow(moved);
                    stack.shrink(moved);
                } else if (pass == 1 && current.isEmpty()) {
                    int moved = Math.min(stack.getCount(), max);
                    inventory.setItem(slot, stack.split(moved));
                }
            }
        }
        int moved = before - stack.getCount();
        // Clients are only notified when at least one item moved.
        if (moved > 0) {
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        return moved;
    }

    /**
     * Returns false for non-finite bounds or a box wider than 16 blocks on X or Z; otherwise every
     * chunk column the box overlaps must be loaded, while Y is ignored. The floor comes before the
     * shift so that negatives round down: minX -0.5 gives block -1 and chunk -1, and maxX 15.9
     * gives chunk 0. The 16-block cap limits the check to at most two chunks per axis.
     */
    public static boolean loadedPath(ServerLevel level, AABB path) {
        if (!Double.isFinite(path.minX) || !Double.isFinite(path.maxX)
                || !Double.isFinite(path.minZ) || !Double.isFinite(path.maxZ)
                || path.getXsize() > 16.0D || path.getZsize() > 16.0D) return false;
        int minX = Mth.floor(path.minX) >> 4;
        int maxX = Mth.floor(path.maxX) >> 4;
        int minZ = Mth.floor(path.minZ) >> 4;
        int maxZ = Mth.floor(path.maxZ) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    private static boolean protectedFrom(Player player, ItemFrame frame) {
        if (!(frame.level() instanceof ServerLevel level)) return false;
        RingTableBlockEntity table = RingTableBlockEntity.find(level, frame.blockPosition());
        // A frame counts as protected whenever a table is found for its position, unless a manager
        // is acting. A null player, meaning no player acted, is never exempt.
        return table != null && (player == null || !table.isManager(player));
    }

    /**
     * HIGHEST priority lets these checks cancel before lower handlers act. Hitting a thrown ring
     * is always cancelled, so the ring takes no hit, and on the server the ring is offered back to
     * the attacker instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getTarget() instanceof ThrownRing ring) {
            if (!event.getEntity().level().isClientSide) ring.tryRetrieve(event.getEntity());
            event.setCanceled(true);
        } else if (event.getTarget() instanceof ItemFrame frame && protectedFrom(event.getEntity(), frame)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof ItemFrame frame && protectedFrom(event.getEntity(), frame)) {
            // The FAIL result with cancellation stops a protected frame's item from being taken,
            // placed or rotated by a non-manager.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget() instanceof ItemFrame frame && protectedFrom(event.getEntity(), frame)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority lets this decision come after other handlers have set theirs. Only a player
     * as the direct entity counts, so a projectile fired by a manager is treated as a non-player
     * source and the frame stays protected.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(EntityInvulnerabilityCheckEvent event) {
        if (event.getEntity() instanceof ItemFrame frame) {
            Player player = event.getSource().getDirectEntity() instanceof Player p ? p : null;
            if (protectedFrom(player, frame)) event.setInvulnerable(true);
        }
    }

    private static boolean ownedTable(ServerLevel level, BlockPos pos, Player player) {
        // Only loaded positions are checked, and only tables with an owner are protected. Managers
        // may still break their own table.
        return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof RingTableBlockEntity table
                && table.ownerId() != null && (player == null || !table.isManager(player));
    }

    /**
     * Finds frames hanging on the block at pos by stepping from each nearby frame against its
     * facing. For example, a north-facing frame at 0,64,0 hangs on 0,64,1. The one-block inflation
     * covers every frame that could hang on any face.
     */
    private static boolean protectedSupport(ServerLevel level, BlockPos pos, Player player) {
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class, new AABB(pos).inflate(1.0D))) {
            if (frame.getPos().relative(frame.getDirection().getOpposite()).equals(pos)
                    && protectedFrom(player, frame)) return true;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Cancels breaking an owned table, or a block that holds a protected frame, for anyone but
        // a manager.
        if (event.getLevel() instanceof ServerLevel level && (ownedTable(level, event.getPos(), event.getPlayer())
                || protectedSupport(level, event.getPos(), event.getPlayer()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        event.getAffectedEntities().removeIf(entity -> entity instanceof ItemFrame frame && protectedFrom(null, frame));
        event.getAffectedBlocks().removeIf(pos -> ownedTable(level, pos, null)
                || protectedSupport(level, pos, null));
    }

    private RingGame() {}
}

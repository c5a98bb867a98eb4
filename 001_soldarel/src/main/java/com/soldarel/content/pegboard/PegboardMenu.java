/*
 * Provides the server-authoritative menu for a pegboard table, carrying the player's 36 inventory
 * slots and client-side copies of the canvas state. Numbered actions from the client go through
 * action(), which checks sequence numbers, makes the shared canvas reserve, place, erase, pack or
 * pen, then marks the table changed and sends the full State payload back. broadcastChanges
 * advances the player's pegboard time once per game tick while the menu is open. It resends state
 * when the canvas revision moves or every 20 player ticks. Closing the menu cancels whatever this
 * player holds on the canvas.
 */
package com.soldarel.content.pegboard;

import com.soldarel.ItemAvailability;
import com.soldarel.network.PegboardPayloads;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PegboardMenu extends AbstractContainerMenu {
    public final Player player;
    public final PegboardTableBlockEntity table;
    /**
     * These public fields start as a copy of the canvas at construction.
     */
    public int size;
    public int[] pixels = new int[0];
    public int[] colors = emptyColors();
    /**
     * Stock and color arrays have 24 entries; emptyColors fills colors with -1 until a table
     * supplies real values.
     */
    public int[] counts = new int[24];
    public boolean box;
    public boolean paper;
    public boolean busy;
    public int reservedColor = -1;
    public int acknowledgedSequence;
    public boolean penTool;
    public int[] pen = new int[0];
    public int minutes;

    private static int[] emptyColors() {
        int[] v = new int[24];
        Arrays.fill(v, -1);
        return v;
    }

    public PegboardMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client-side constructor reads the table position from the open packet; if no
        // pegboard table is there, table is null and stillValid fails.
        this(id, inv, inv.player.level().getBlockEntity(buf.readBlockPos()) instanceof PegboardTableBlockEntity be ? be : null);
    }

    public PegboardMenu(int id, Inventory inv, PegboardTableBlockEntity table) {
        super(PegboardContent.MENU.get(), id);
        this.player = inv.player;
        this.table = table;
        this.minutes = PegboardProgress.minutes(player);
        // Opening the menu on the server re-syncs the minute advancements against time already
        // spent.
        if (player instanceof ServerPlayer serverPlayer) PegboardProgress.sync(serverPlayer);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Slots 0..26 map to main inventory indices 9..35 and slots 27..35 to hotbar
                // indices 0..8; layoutInventory and quickMoveStack depend on this order.
                addSlot(new Slot(inv, 9 + r * 9 + c, 8 + c * 18, 0));
            }
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 0));
        if (table != null) {
            size = table.canvas.size();
            pixels = table.canvas.pixels();
            counts = table.canvas.availableStock();
            colors = table.canvas.colors();
            box = table.canvas.box();
            paper = table.canvas.paper();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the same block entity to still sit at its position and the player to be within
        // 8 blocks of the block's center, since 64 is compared to the squared distance.
        return table != null && !table.isRemoved() && player.level().getBlockEntity(table.getBlockPos()) == table &&
                player.distanceToSqr(Vec3.atCenterOf(table.getBlockPos())) <= 64;
    }

    public void layoutInventory(int screenWidth, int screenHeight) {
        // Runs on the client only and swaps in slots at screen coordinates while keeping each
        // slot's index. With width 176, index 30 becomes hotbar slot 3 at x 7 + 54 = 61 and y
        // height - 24.
        if (!player.level().isClientSide) return;
        for (int index = 0; index < 36; index++) {
            Slot slot = new Slot(player.getInventory(), index < 27 ? index + 9 : index - 27,
                    (screenWidth - 162) / 2 + (index % 9) * 18, screenHeight - 82 + (index < 27 ? index / 9 * 18 : 58));
            slot.index = index;
            slots.set(index, slot);
        }
    }

    // Action types: 0 drag start, 1 drag end, 2 drag cancel, 3 erase, 4 pack into bag,
    // 5 pen mode, 6 pen take, 7 pen place, 8 pen cancel.
    public void action(int type, int sequence, int x, int y) {
        // Spectators, non-server players and invalid menus are ignored, which also ensures table
        // is non-null below.
        if (!(player instanceof ServerPlayer) || player.isSpectator() || !stillValid(player)) return;
        PegboardCanvas canvas = table.canvas;

        // Pen actions share the sequence counter with drag starts and accept only strictly
        // increasing numbers, so resent or out-of-order packets are dropped.
        if (type >= 5 && type <= 8) {
            if (sequence <= this.sequence) return;
            this.sequence = sequence;
            boolean colorsChanged = false;
            if (type == 5) {
                if (x != 0 && x != 1) return;
                canvas.cancelDrag(player.getUUID());
                // Switching pen mode drops any drag in progress, so a later drag end with the old
                // sequence number no longer matches.
                activeSequence = -1;
                penTool = x == 1;
            }
            else if (type == 8) {
                canvas.cancel(player.getUUID());
                table.sound(SoundEvents.BUNDLE_INSERT, 0.3f, 1.3f);
            }
            else if (penTool && !table.ironing() && getCarried().isEmpty()) {
                long now = player.level().getGameTime();
                // Pen take and place are limited to one per 2 game ticks. Starting lastPenAction
                // at Long.MIN_VALUE >> 1 makes the first check pass without overflow, which now
                // minus Long.MIN_VALUE would cause.
                if (now - lastPenAction >= 2) {
                    lastPenAction = now;
                    boolean done = type == 6 ? canvas.suck(player.getUUID(), x) :
                            canvas.penPlace(player.getUUID(), x, y);
                    if (done) {
                        // Only a successful pen placement sets the flag to mark the table changed;
                        // pen take, mode switches and cancels send state without that call.
                        colorsChanged = type == 7;
                        table.sound(type == 6 ? SoundEvents.BUNDLE_REMOVE_ONE :
                                SoundEvents.BAMBOO_PLACE, 0.2f, 1.5f);
                    }
                }
            }
            if (colorsChanged) table.changed();
            sendState();
            return;
        }
        // While the pen tool is on, every drag, erase and pack action is ignored.
        if (penTool) return;

        if (type == 0) {
            if (sequence <= this.sequence) return;
            this.sequence = sequence;
            // A drag start records its sequence number, and drag end, cancel and pack (types 1, 2
            // and 4) only act when their number matches it.
            activeSequence = sequence;
            canvas.cancelDrag(player.getUUID());
            // Reserving is refused while the table is ironing or the cursor holds an item, but a
            // refused reservation still leaves the new drag active.
            boolean take = !table.ironing() && getCarried().isEmpty() && canvas.reserve(player.getUUID(), x);
            if (take) {
                table.sound(SoundEvents.BUNDLE_REMOVE_ONE, 0.3f, 1.5f);
                table.particles();
            }
        }
        else if (type == 1) {
            if (sequence != activeSequence) return;
            boolean place = false;
            if (!table.ironing() && getCarried().isEmpty()) place = canvas.place(player.getUUID(), x, y);
            canvas.cancelDrag(player.getUUID());
            activeSequence = -1;
            table.sound(place ? SoundEvents.BAMBOO_PLACE : SoundEvents.BUNDLE_INSERT, 0.35f, 1.5f);
            if (place) table.particles();
        }
        else if (type == 2) {
            if (sequence != activeSequence) return;
            canvas.cancelDrag(player.getUUID());
            activeSequence = -1;
            table.sound(SoundEvents.BUNDLE_INSERT, 0.3f, 1.3f);
            table.particles();
        }
        else if (type == 3) {
            // Erasing needs the player to hold no reservation. When erase fails on a filled cell
            // of a box board, the player is told the box is full.
            if (!table.ironing() && getCarried().isEmpty() && canvas.reserved(player.getUUID()) < 0) {
                if (canvas.erase(x, y)) {
                    table.sound(SoundEvents.BUNDLE_INSERT, 0.3f, 1.2f);
                    table.particles();
                } else if (canvas.box() && !canvas.paper() && x >= 0 && y >= 0 && x < canvas.size() &&
                        y < canvas.size() && canvas.pixel(y * canvas.size() + x) != 0) {
                    PegboardTableBlockEntity.message(player, "return_full");
                }
            }
        }
        else if (type == 4) {
            // Packing counts only during the current drag, and the drag ends afterward whether
            // packing worked or not.
            if (sequence != activeSequence) return;
            if (!table.ironing() && !canvas.paper() && getCarried().isEmpty() && x >= 0 && x < slots.size()) {
                Slot slot = slots.get(x);
                ItemStack target = slot.getItem();
                int color = canvas.reserved(player.getUUID());
                if (target.is(PegboardContent.EMPTY_BAG.get()) && color >= 0 && slot.mayPickup(player) &&
                        ItemAvailability.canObtain(PegboardContent.BAG.get())) {
                    int amount = canvas.packReserved(player.getUUID());
                    if (amount > 0) {
                        ItemStack filled = PegboardItem.bag(color, amount);
                        target.shrink(1);
                        // When a single empty bag is used, the filled bag takes its slot; from a
                        // larger stack the filled bag is handed to the player instead.
                        if (target.isEmpty()) slot.setByPlayer(filled);
                        else {
                            slot.setChanged();
                            PegboardTableBlockEntity.give(player, filled);
                        }
                        table.sound(SoundEvents.BUNDLE_INSERT, 0.5f, 1.1f);
                        table.particles();
                    }
                }
            }
            canvas.cancelDrag(player.getUUID());
            activeSequence = -1;
            // Slot contents may have changed here, so changes are broadcast at once rather than
            // waiting for the next menu tick.
            broadcastChanges();
        }
        else {
            return;
        }
        table.changed();
        sendState();
    }

    private void sendState() {
        if (table == null || !(player instanceof ServerPlayer serverPlayer)) return;
        PegboardCanvas canvas = table.canvas;
        PacketDistributor.sendToPlayer(serverPlayer, new PegboardPayloads.State(containerId, canvas.size(),
                canvas.box(), canvas.paper(), table.ironing(), sequence, canvas.reserved(player.getUUID()),
                canvas.pixels(), canvas.colors(), canvas.availableStock(), penTool,
                canvas.pen(player.getUUID()), PegboardProgress.minutes(player)));
        // Recording the revision lets broadcastChanges skip resends until the canvas changes
        // again.
        sentRevision = canvas.revision;
    }

    private long lastPenAction = Long.MIN_VALUE >> 1;
    /**
     * These sentinels make the first time and revision checks differ from any real value, so the
     * first tick and first send always happen.
     */
    private long lastClockTick = Long.MIN_VALUE;
    private long sentRevision = Long.MIN_VALUE;
    private int sequence;
    private int activeSequence = -1;

    @Override
    public void broadcastChanges() {
        if (player instanceof ServerPlayer serverPlayer && table != null) {
            long now = player.level().getGameTime();
            // Progress advances only while this menu is the player's open container and the player
            // is alive, in range and not spectating; comparing game time keeps repeated calls
            // within one tick from counting twice.
            if (now != lastClockTick && player.containerMenu == this && stillValid(player) &&
                    player.isAlive() && !player.isSpectator()) {
                PegboardProgress.tick(serverPlayer);
            }
            lastClockTick = now;
        }
        super.broadcastChanges();
        // Even without a revision change, state is sent every 20 player ticks, which refreshes
        // values such as the minutes count.
        if (table != null && (sentRevision != table.canvas.revision || player.tickCount % 20 == 0)) sendState();
    }

    @Override
    public void removed(Player player) {
        if (!player.level().isClientSide && table != null) {
            // Frees anything this player holds on the shared canvas, so the player's reservation
            // does not outlive the menu.
            table.canvas.cancel(player.getUUID());
            table.changed();
        }
        super.removed(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int quickIndex) {
        if (quickIndex < 0 || quickIndex >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(quickIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack copy = source.copy();
        boolean from = quickIndex < 27;
        // Shift-click only moves between main inventory (slots 0..26) and hotbar (27..35). Index 5
        // tries slots 27..35, index 30 tries 0..26, and a failed move returns EMPTY.
        if ((from ? !moveItemStackTo(source, 27, 36, false) : !moveItemStackTo(source, 0, 27, false))) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, source);
        return copy;
    }
}

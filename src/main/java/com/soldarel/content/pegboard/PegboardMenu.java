/*
 * A pegboard table's menu applies numbered player actions to the table's canvas under the player's
 * UUID and returns the result to that player as a State payload. Actions carry sequence numbers:
 * action 0 starts a drag whose number actions 1, 2 and 4 must match, and actions 5 to 8 drive a
 * separate pen tool. sendState sends at most once per game tick and leaves a pending flag that
 * broadcastChanges clears later. broadcastChanges also advances the progress clock once per tick
 * and resends when the canvas revision moves or every 20 player ticks.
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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PegboardMenu extends AbstractContainerMenu {
    /**
     * 100,000,000 ns is 0.1 s, the shortest gap allowed between two accepted pen suck or place
     * actions.
     */
    private static final long PEN_ACTION_INTERVAL_NANOS = 100_000_000L;

    public final Player player;
    public final PegboardTableBlockEntity table;
    /**
     * These public fields are copied from the table's canvas in the constructor and keep their
     * defaults when no table is found.
     */
    public int size;
    public int[] pixels = new int[0];
    public int[] colors = emptyColors();
    public int[] counts = new int[24];
    public boolean box;
    public boolean paper;
    public boolean busy;
    public int reservedColor = -1;
    public int acknowledgedSequence;
    public boolean penTool;
    public int[] pen = new int[0];
    public int minutes;
    /**
     * Long.MIN_VALUE means no pen action has run yet, so the first one always passes the interval
     * check.
     */
    private long lastPenActionNanos = Long.MIN_VALUE;
    private static int[] emptyColors() {
        var palette = new int[24];
        Arrays.fill(palette, -1);
        return palette;
    }

    private long lastClockTick = Long.MIN_VALUE;
    /**
     * The canvas revision in the last State sent; broadcastChanges resends when the live revision
     * differs.
     */
    private long sentRevision = Long.MIN_VALUE;
    private long lastStateTick = Long.MIN_VALUE;
    private boolean statePending;
    /**
     * The highest action sequence accepted so far, shared by pen and touch actions so stale or
     * repeated packets are dropped.
     */
    private int sequence;
    /**
     * The sequence of the drag opened by action 0, or -1 when no drag is open.
     */
    private int activeSequence = -1;

    public PegboardMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // If the position read from the buffer holds no pegboard table, table is null and
        // stillValid is false.
        this(id, inventory, inventory.player.level().getBlockEntity(buffer.readBlockPos()) instanceof PegboardTableBlockEntity table ? table : null);
    }

    public PegboardMenu(int id, Inventory inventory, PegboardTableBlockEntity table) {
        super(PegboardContent.MENU.get(), id);
        player = inventory.player;
        this.table = table;
        minutes = PegboardProgress.minutes(player);
        if (player instanceof ServerPlayer server) PegboardProgress.sync(server);
        // Menu slots 0 to 26 hold inventory slots 9 to 35 and slots 27 to 35 hold the hotbar; all
        // start at y 0 until layoutInventory repositions them.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 0));
        for (int col = 0; col < 9; ++col) addSlot(new Slot(inventory, col, 8 + col * 18, 0));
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
        // 64.0 is a squared distance, so the player must stay within 8 blocks of the table's
        // centre.
        return table != null && !table.isRemoved()
                && player.level().getBlockEntity(table.getBlockPos()) == table
                && player.distanceToSqr(Vec3.atCenterOf(table.getBlockPos())) <= 64.0D;
    }

    public void layoutInventory(int width, int height) {
        if (!player.level().isClientSide) return;
        // 162 is nine 18-pixel slots; for a 400 by 300 screen the row starts at x 119, the hotbar
        // at y 276 and the inventory at y 218.
        int first = (width - 162) / 2, hotbar = height - 24, inventoryY = hotbar - 58;
        for (int index = 0; index < 36; ++index) {
            int container = index < 27 ? index + 9 : index - 27;
            var slot = new Slot(player.getInventory(), container, first + index % 9 * 18, index < 27 ? inventoryY + index / 9 * 18 : hotbar);
            // Slot keeps its menu index after replacement, since the new Slot would not carry it
            // otherwise.
            slot.index = index;
            slots.set(index, slot);
        }
    }

    public void action(int action, int sequence, int x, int y) {
        if (!(player instanceof ServerPlayer) || player.isSpectator() || !stillValid(player)) return;
        var canvas = table.canvas;
        long beforeRevision = canvas.revision;

        // Actions 5-8 drive the pen tool: 5 toggles it, 6 sucks a color, 7 places, 8 cancels.
        if (action >= 5 && action <= 8) {
            if (sequence <= this.sequence) return;
            this.sequence = sequence;
            boolean changedCanvas = false;
            if (action == 5) {
                // The sequence is already consumed here, so a bad toggle value still blocks older
                // packets.
                if (x != 0 && x != 1) return;
                canvas.cancelDrag(player.getUUID()); activeSequence = -1;
                penTool = x == 1;
            } else if (action == 8) {
                canvas.cancel(player.getUUID());
                table.sound(SoundEvents.BUNDLE_INSERT, .3F, 1.3F);
            } else if (penTool && !table.ironing() && getCarried().isEmpty()) {
                long nowNanos = System.nanoTime();
                // At 0.1 s spacing, a pen action 60 ms after the last one is dropped without a
                // sound, but state is still sent.
                if (lastPenActionNanos == Long.MIN_VALUE || nowNanos - lastPenActionNanos >= PEN_ACTION_INTERVAL_NANOS) {
                    lastPenActionNanos = nowNanos;
                    boolean success = action == 6 ? canvas.suck(player.getUUID(), x) : canvas.penPlace(player.getUUID(), x, y);
                    if (success) {
                        // Only a successful place (7) marks the table changed; a suck (6) alters
                        // only the player's pen.
                        changedCanvas = action == 7;
                        table.sound(action == 6 ? SoundEvents.BUNDLE_REMOVE_ONE : SoundEvents.BAMBOO_PLACE, .2F, 1.5F);
                    }
                }
            }
            if (changedCanvas) table.changed();
            // State goes back even when nothing changed, so the client learns of rejected actions.
            sendState();
            return;
        }

        if (penTool) return; // Drawing tools are mutually exclusive with touch actions.
        boolean changed = false;
        switch (action) {
            case 0 -> {
                if (sequence <= this.sequence) return;
                // Any old drag is cancelled before the new reservation, so one player holds at
                // most the newest drag.
                this.sequence = sequence; activeSequence = sequence; canvas.cancelDrag(player.getUUID());
                changed = !table.ironing() && getCarried().isEmpty() && canvas.reserve(player.getUUID(), x);
                if (changed) {
                    table.sound(SoundEvents.BUNDLE_REMOVE_ONE, .3F, 1.5F);
                    table.particles();
                }
            }
            case 1 -> {
                // A release whose sequence does not match the open drag is ignored, which drops a
                // release left over from a replaced drag.
                if (sequence != activeSequence) return;
                changed = !table.ironing() && getCarried().isEmpty() && canvas.place(player.getUUID(), x, y);
                canvas.cancelDrag(player.getUUID()); activeSequence = -1;
                table.sound(changed ? SoundEvents.BAMBOO_PLACE : SoundEvents.BUNDLE_INSERT, .35F, 1.5F);
                if (changed) table.particles();
            }
            case 2 -> {
                if (sequence != activeSequence) return;
                canvas.cancelDrag(player.getUUID()); activeSequence = -1;
                table.sound(SoundEvents.BUNDLE_INSERT, .3F, 1.3F);
                table.particles();
            }
            case 3 -> {
                // Erasing is allowed only while the player holds no reserved color, since reserved
                // returns a negative value when none is held.
                if (!table.ironing() && getCarried().isEmpty() && canvas.reserved(player.getUUID()) < 0) {
                    changed = canvas.erase(x, y);
                    if (changed) {
                        table.sound(SoundEvents.BUNDLE_INSERT, .3F, 1.2F);
                        table.particles();
                    } else if (canvas.box() && !canvas.paper() && x >= 0 && y >= 0
                            && x < canvas.size() && y < canvas.size()
                            && canvas.pixel(y * canvas.size() + x) != 0) {
                        PegboardTableBlockEntity.message(player, "return_full");
                    }
                }
            }
            case 4 -> {
                if (sequence != activeSequence) return;
                if (!table.ironing() && !canvas.paper() && getCarried().isEmpty()
                        && x >= 0 && x < slots.size()) {
                    var slot = slots.get(x); var stack = slot.getItem(); int color = canvas.reserved(player.getUUID());
                    if (stack.is(PegboardContent.EMPTY_BAG.get()) && color >= 0
                            && slot.mayPickup(player)
                            && ItemAvailability.canObtain(PegboardContent.BAG.get())) {
                        // packReserved returns how many pegs went into the bag; a count of 0
                        // leaves the empty bag untouched.
                        int count = canvas.packReserved(player.getUUID());
                        if (count > 0) {
                            var bag = PegboardItem.bag(color, count);
                            stack.shrink(1);
                            // A single empty bag is swapped for the filled one in place; from a
                            // larger stack one is removed and the filled bag is given separately.
                            if (stack.isEmpty()) slot.setByPlayer(bag);
                            else { slot.setChanged(); PegboardTableBlockEntity.give(player, bag); }
                            table.sound(SoundEvents.BUNDLE_INSERT, .5F, 1.1F);
                            table.particles();
                        }
                    }
                }
                // The drag ends whether or not packing succeeded, and broadcastChanges pushes the
                // changed slot to the client.
                canvas.cancelDrag(player.getUUID()); activeSequence = -1; broadcastChanges();
            }
            // Unknown actions return before any state is sent or the table is marked changed.
            default -> { return; }
        }
        // Comparing revisions catches any canvas change, including one made by cancelDrag.
        if (canvas.revision != beforeRevision) table.changed();
        sendState();
    }

    private void sendState() {
        if (table == null || !(player instanceof ServerPlayer server)) return;
        statePending = true;
        long gameTime = player.level().getGameTime();
        // A second call in the same tick only leaves statePending set, and broadcastChanges sends
        // it on a later tick.
        if (lastStateTick == gameTime) return;
        lastStateTick = gameTime;
        var canvas = table.canvas;
        PacketDistributor.sendToPlayer(server, new PegboardPayloads.State(containerId, canvas.size(), canvas.box(), canvas.paper(), table.ironing(), sequence, canvas.reserved(player.getUUID()), canvas.pixels(), canvas.colors(), canvas.availableStock(), penTool, canvas.pen(player.getUUID()), PegboardProgress.minutes(player)));
        sentRevision = canvas.revision; statePending = false;
    }

    @Override
    public void broadcastChanges() {
        if (player instanceof ServerPlayer server && table != null) {
            long gameTime = player.level().getGameTime();
            // Tick the persistent clock at most once per game tick while the table is open.
            if (gameTime != lastClockTick && player.containerMenu == this
                    && stillValid(player) && player.isAlive() && !player.isSpectator()) {
                PegboardProgress.tick(server);
            }
            // Recorded even when the clock did not tick, so each game time is handled only once.
            lastClockTick = gameTime;
        }
        super.broadcastChanges();
        // A send occurs when a state is pending, the canvas revision moved, or every 20 player
        // ticks so the minutes value stays current.
        if (table != null && (statePending || sentRevision != table.canvas.revision
                // Also resend periodically so the clock stays current.
                || player.tickCount % 20 == 0)) sendState();
    }

    @Override
    public void removed(Player player) {
        if (!player.level().isClientSide && table != null) {
            // Closing the menu cancels the player's hold on the canvas so reserved pegs are not
            // left held.
            table.canvas.cancel(player.getUUID());
            table.changed();
        }
        super.removed(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var original = slot.getItem(); var copy = original.copy();
        // Items move from the main inventory (0 to 26) into the hotbar (27 to 35) and back; the
        // copy taken before the move is returned when anything moved.
        boolean moved = index < 27 ? moveItemStackTo(original, 27, 36, false) : moveItemStackTo(original, 0, 27, false);
        if (!moved) return ItemStack.EMPTY;
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, original); return copy;
    }
}

/*
 * Runs the menu for a ring table with 27 shared storage slots, then 12 trade slots in six rows,
 * each with an emerald price and a template, then the player's 36 inventory slots. On the server,
 * six table settings are read live through a ContainerData that the menu syncs to the client. The
 * client starts with an empty container and zeroed data, which that sync fills. Slot access, row
 * visibility and button clicks all read those synced values, plus the table's own access check
 * when the container is the block entity.
 */
package com.soldarel.content.ringtoss;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public class RingTableMenu extends AbstractContainerMenu {
    public final Container inventory;
    public final ContainerData data;
    private final ContainerLevelAccess access;

    // CLIENT
    public RingTableMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client gets a blank 39-slot container and six zeroed values, and reads only the
        // table position from the buffer.
        this(id, inv, new SimpleContainer(39), new SimpleContainerData(6), buf.readBlockPos());
    }

    // SERVER
    public RingTableMenu(int id, Inventory inv, RingTableBlockEntity table) {
        // Each get asks the table afresh, so changes appear at the next sync. Index 4 is computed
        // for this menu's player. The empty set means nothing written here reaches the table.
        this(id, inv, table, new ContainerData() {
            @Override
            public int get(int i) {
                return switch (i) {
                    case 0 -> table.rows();
                    case 1 -> table.allowForeignRings() ? 1 : 0;
                    case 2 -> table.allowDefaultTrades() ? 1 : 0;
                    case 3 -> table.publicAccess() ? 1 : 0;
                    case 4 -> table.isManager(inv.player) ? 1 : 0;
                    case 5 -> table.isGameActive() ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int i, int v) {
            }

            @Override
            public int getCount() {
                return 6;
            }
        }, table.getBlockPos());
    }

    private RingTableMenu(int id, Inventory inv, Container inventory, ContainerData data, BlockPos pos) {
        this(RingContent.MENU.get(), id, inv, inventory, data, pos);
    }

    protected RingTableMenu(MenuType<?> type, int id, Inventory inv, Container container, ContainerData data, BlockPos pos) {
        super(type, id);
        this.inventory = container;
        this.data = data;
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        // Slot indexes 0–38 and data indexes 0–5 used below depend on these minimum sizes.
        checkContainerSize(container, 39);
        checkContainerDataCount(data, 6);
        addDataSlots(data);

        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                this.addSlot(new Slot(container, row * 9 + column, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return permitted(inv.player);
                    }

                    @Override
                    public boolean mayPickup(Player player) {
                        return permitted(player);
                    }
                });

        for (int row = 0; row < 6; row++)
            for (int column = 0; column < 2; column++) {
                final int currentRow = row;
                final int currentColumn = column;
                // Index 27+row*2+column runs from 27 to 38. Column 0 holds the emerald price and
                // column 1 the template.
                this.addSlot(new Slot(container, 27 + row * 2 + column, 204 + column * 36, 18 + row * 20) {
                    public boolean isActive() {
                        // With rows() at 3, rows 3–5 are hidden and their slots refuse all placing
                        // and taking.
                        return currentRow < rows();
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // Editing trades also needs the manager flag (data index 4), not just
                        // table access.
                        return isActive() && ownerView() && permitted(inv.player)
                                && (currentColumn == 0 ? stack.is(Items.EMERALD) : allowedTemplate(stack));
                    }

                    @Override
                    public boolean mayPickup(Player player) {
                        return isActive() && ownerView() && permitted(player);
                    }

                    @Override
                    public void setChanged() {
                        super.setChanged();

                        // This holds only on the server, where the container is the block entity,
                        // so the table learns which row was edited.
                        if (container instanceof RingTableBlockEntity table)
                            table.templateEdited(currentRow);
                    }
                });
            }

        // Main inventory indexes 9–35 become menu slots 39–65, and the hotbar (0–8) becomes 66–74.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                this.addSlot(new Slot(inv, 9 + row * 9 + column, 8 + column * 18, 134 + row * 18));

        for (int column = 0; column < 9; column++)
            this.addSlot(new Slot(inv, column, 8 + column * 18, 192));
    }

    protected boolean allowedTemplate(ItemStack stack) {
        return RingContent.isRing(stack);
    }

    protected Block menuBlock() {
        return RingContent.TABLE.get();
    }

    public int rows() {
        // Clamped to 1..6, so a raw 0 gives 1 and a raw 9 gives 6.
        return Math.max(1, Math.min(6, data.get(0)));
    }

    public boolean ownerView() {
        return data.get(4) != 0;
    }

    public boolean allowForeign() {
        return data.get(1) != 0;
    }

    public boolean allowDefaults() {
        return data.get(2) != 0;
    }

    public boolean allowPublic() {
        return data.get(3) != 0;
    }

    private boolean permitted(Player player) {
        // On the client the container is not the block entity, so only the spectator check and
        // stillValid apply.
        return !player.isSpectator()
                && (!(inventory instanceof RingTableBlockEntity table) || table.canAccess(player))
                && stillValid(player);
    }

    public boolean stillValid(Player player) {
        return stillValid(access, player, menuBlock())
                && (!(inventory instanceof RingTableBlockEntity table) || table.canAccess(player));
    }

    public boolean clickMenuButton(Player player, int id) {
        // This always returns false on the client, because its container is not the block entity.
        if (!stillValid(player) || !(inventory instanceof RingTableBlockEntity table))
            return false;

        boolean changed = table.button(player, id);
        // Broadcasting right away pushes the updated settings to the client.
        if (changed)
            broadcastChanges();

        return changed;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size() || !permitted(player))
            return ItemStack.EMPTY;

        Slot slot = this.slots.get(index);

        if (!slot.hasItem() || !slot.mayPickup(player))
            return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Any table slot (0–38) moves to player slots 39–74, filling from the end, so the hotbar
        // comes first. Player items go only to storage 0–26, never to trade slots.
        if (index < 39) {
            if (!this.moveItemStackTo(stack, 39, 75, true))
                return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(stack, 0, 27, false))
            return ItemStack.EMPTY;

        // When nothing moved, returning EMPTY ends the shift-click repeat loop.
        if (stack.getCount() == original.getCount())
            return ItemStack.EMPTY;

        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();

        slot.onTake(player, stack);
        return original;
    }
}

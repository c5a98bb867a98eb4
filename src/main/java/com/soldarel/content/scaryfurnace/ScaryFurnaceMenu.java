/*
 * Builds the container screen for a furnace-like block: an input slot, a result slot that pays out
 * stored experience when taken, then the player's 27 backpack slots and 9 hotbar slots. The buffer
 * constructor builds a copy from a block position read off the network, with an empty two-slot
 * container and three data values; the other constructor wraps a ScaryFurnaceBlockEntity and its
 * data. The three values feed progress() and fuel(). stillValid also closes the menu once the
 * furnace's state leaves 0, and quickMoveStack moves stacks between the furnace slots and the
 * player inventory.
 */
package com.soldarel.content.scaryfurnace;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ScaryFurnaceMenu extends AbstractContainerMenu {
    private final Container inventory;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    public final BlockPos pos;

    public ScaryFurnaceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buffer) {
        this(id, inv, new SimpleContainer(2), new SimpleContainerData(3), buffer.readBlockPos());
    }

    public ScaryFurnaceMenu(int id, Inventory inv, ScaryFurnaceBlockEntity furnace, ContainerData data) {
        this(id, inv, furnace, data, furnace.getBlockPos());
    }

    private ScaryFurnaceMenu(int id, Inventory inv, Container items, ContainerData values, BlockPos blockPos) {
        super(ScaryFurnaceContent.MENU.get(), id);
        this.inventory = items;
        this.data = values;
        this.pos = blockPos;
        this.access = ContainerLevelAccess.create(inv.player.level(), blockPos);
        // These checks throw if the container has fewer than 2 slots or the data has fewer than 3
        // values, so a wrong block entity fails here rather than in a slot lookup.
        checkContainerSize(items, 2);
        checkContainerDataCount(values, 3);
        // Registering the values as data slots syncs them to the client, which is where progress()
        // and fuel() are read.
        addDataSlots(values);
        addSlot(new Slot(items, 0, 56, 15));
        // Menu slot 1. The award runs only on the server and only when the container is the real
        // block entity; the client's SimpleContainer fails the instanceof test.
        addSlot(new FurnaceResultSlot(inv.player, items, 1, 116, 33) {
            @Override
            protected void checkTakeAchievements(ItemStack stack) {
                super.checkTakeAchievements(stack);
                if (inv.player instanceof ServerPlayer player && items instanceof ScaryFurnaceBlockEntity furnace) {
                    furnace.awardExperience(player.serverLevel(), player.position(), player);
                }
            }
        });
        // Menu slots 2 to 28 map to inventory indices 9 to 35. For example, row 1, col 0 is
        // inventory 18, drawn at x 8, y 102.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // Menu slots 29 to 37 are the hotbar, inventory indices 0 to 8.
        for (int col = 0; col < 9; ++col) {
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
        }
    }

    public float progress() {
        // Reads value 0 as an unsigned 16-bit number over 2000, capped at 1. For example, 500
        // gives 0.25.
        return Math.min(1.0F, (this.data.get(0) & 0xffff) / 2000.0F);
    }

    public float fuel() {
        // Divides value 1 by value 2, with a denominator of at least 1 so a zero total cannot
        // divide by zero. For example, 150 over 300 gives 0.5.
        return Math.min(1.0F, (float) (this.data.get(1) & 0xffff) / Math.max(1, this.data.get(2) & 0xffff));
    }

    @Override
    public boolean stillValid(Player player) {
        // The state check applies only where the container is the block entity. On the client only
        // the distance and block check runs.
        return stillValid(this.access, player, ScaryFurnaceContent.BLOCK.get())
                && (!(this.inventory instanceof ScaryFurnaceBlockEntity furnace) || furnace.state() == 0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Furnace slots empty into menu slots 2 to 37, starting from the hotbar end. Player slots
        // move only into input slot 0.
        if (index < 2) {
            if (!this.moveItemStackTo(stack, 2, 38, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        // When nothing moved, returning EMPTY ends the caller's repeated quick-move loop.
        if (stack.getCount() == before.getCount()) {
            return ItemStack.EMPTY;
        }
        // Credits the moved amount to the result slot, so its take hooks, including the experience
        // award, count it.
        if (index == 1) {
            slot.onQuickCraft(stack, before);
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return before;
    }
}

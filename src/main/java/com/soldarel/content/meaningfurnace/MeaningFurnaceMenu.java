/*
 * Builds the furnace screen's slot layout and keeps fifteen integer data slots in sync between
 * server and client. The same private constructor serves both sides: on the server it wraps the
 * real block entity and its data, and on the client it uses a blank three-slot container whose
 * contents and data the server fills in. The busy flag in data slot 0 locks the fuel and input
 * slots during an operation, and several of the accessors read values split across two data slots.
 * Shift-clicks route stacks between the furnace slots, the main inventory and the hotbar.
 */
package com.soldarel.content.meaningfurnace;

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
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Server + client furnace menu with fuel, input and output slots. */
public final class MeaningFurnaceMenu extends AbstractContainerMenu {
    /**
     * Top-left pixel of the 3×9 main inventory grid; each slot is 18 pixels wide and tall.
     */
    public static final int INVENTORY_X = 47;
    public static final int INVENTORY_Y = 191;
    /**
     * The hotbar shares INVENTORY_X but sits on its own row.
     */
    public static final int HOTBAR_Y = 249;

    private final Container inventory;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client constructor: reads the block position and uses a surrogate container. */
    public MeaningFurnaceMenu(int id, Inventory player, RegistryFriendlyByteBuf buffer) {
        this(id, player, new SimpleContainer(3), new SimpleContainerData(15), buffer.readBlockPos());
    }

    /** Server constructor. */
    public MeaningFurnaceMenu(int id, Inventory player, MeaningFurnaceBlockEntity furnace,
                              ContainerData data) {
        this(id, player, furnace, data, furnace.getBlockPos());
    }

    private MeaningFurnaceMenu(int id, Inventory player, Container inventory, ContainerData data,
                               BlockPos pos) {
        super(MeaningFurnaceContent.MENU.get(), id);
        checkContainerSize(inventory, 3);
        checkContainerDataCount(data, 15);
        this.inventory = inventory;
        this.data = data;
        // Only the client surrogate gets these defaults, so busy() is false and cookTime() reads
        // 200 until the first sync arrives.
        if (!(inventory instanceof MeaningFurnaceBlockEntity)) {
            data.set(0, -1);
            data.set(10, -1);
            data.set(8, 200);
        }
        // Used by stillValid to check the player is still near a block of the furnace type at this
        // position.
        access = ContainerLevelAccess.create(player.player.level(), pos);
        addDataSlots(data);

        // Fuel slot: holds one item at a time, is hidden while busy, and takes only items with a
        // positive burn time.
        addSlot(new Slot(inventory, 0, 163, 21) {
            @Override public int getMaxStackSize() { return 1; }

            @Override public boolean isActive() { return !busy(); }

            @Override public boolean mayPlace(ItemStack stack) {
                return !busy() && !hasItem() && MeaningFurnaceBlockEntity.burnTime(stack) > 0;
            }

            @Override public boolean mayPickup(Player player) { return !busy(); }
        });
        addSlot(new Slot(inventory, 1, 157, 105) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !busy() && MeaningFurnaceBlockEntity.smeltable(player.player.level(), stack);
            }

            @Override public boolean mayPickup(Player player) { return !busy(); }
        });
        // Output slot: players can only take from it.
        addSlot(new Slot(inventory, 2, 218, 104) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }

            @Override public void onTake(Player player, ItemStack stack) {
                if (player instanceof ServerPlayer serverPlayer
                        && inventory instanceof MeaningFurnaceBlockEntity furnace) {
                    furnace.awardExperience(serverPlayer.serverLevel(), player.position(), serverPlayer);
                }
                super.onTake(player, stack);
            }
        });

        // Player inventory indices 9–35 become menu slots 3–29, in row-major order.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(player, 9 + row * 9 + col,
                        INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        // Hotbar indices 0–8 become menu slots 30–38.
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(player, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }
    }

    /** Combines a full-precision scalar using two synchronised shorts. */
    private int fullInt(int low) {
        return (data.get(low) & 0xffff) | ((data.get(low + 1) & 0xffff) << 16);
    }

    /** True while an operation is running; the fuel and input slots are locked meanwhile. */
    public boolean busy() { return data.get(0) >= 0; }

    /**
     * Derived from data slot 14 through GaltonBoard.tier.
     */
    public int tier() { return GaltonBoard.tier(data.get(14)); }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (player.isSpectator() || !stillValid(player)
                || !(inventory instanceof MeaningFurnaceBlockEntity furnace)) return false;
        boolean changed = furnace.changeTier(button);
        if (changed) broadcastChanges();
        return changed;
    }

    public int age() { return data.get(0); }

    public int path() { return data.get(1); }

    public int fuelTime() { return fullInt(2); }

    public int heat() { return fullInt(4); }

    /**
     * Never below 1, even when the synced value is zero or negative.
     */
    public int heatCapacity() { return Math.max(1, fullInt(12)); }

    public int progress() { return fullInt(6); }

    public int cookTime() { return Math.max(1, fullInt(8)); }

    public int lastBin() { return data.get(10); }

    /** Percentages stay visible while busy or while data slot 11 is still positive. */
    public boolean showPercentages() { return busy() || data.get(11) > 0; }

    public ItemStack fuel() { return inventory.getItem(0); }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, MeaningFurnaceContent.BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // While busy, the fuel and input slots refuse pickup, so they cannot be shift-clicked out.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Stacks from furnace slots 0–2 go to the player slots 3–38, trying the hotbar end first.
        if (index < 3) {
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
        } else if (MeaningFurnaceBlockEntity.smeltable(player.level(), stack)) {
            if (!getSlot(1).mayPlace(stack) || !moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (MeaningFurnaceBlockEntity.burnTime(stack) > 0) {
            if (!getSlot(0).mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 30) {
            if (!moveItemStackTo(stack, 30, 39, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 3, 30, false)) return ItemStack.EMPTY;

        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Runs the output slot's experience award when the stack came from slot 2.
        slot.onTake(player, stack);
        return original;
    }
}

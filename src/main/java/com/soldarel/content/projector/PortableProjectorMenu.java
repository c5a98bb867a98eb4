/*
 * A container menu for editing a portable projector item that sits in one fixed player inventory
 * slot. It shows a rune slot and two upgrade slots, backed by a three-slot container, followed by
 * the player's 36 inventory slots. The constructor loads the rune and upgrades from the device
 * stack. After that, every container change, click, quick move and close writes them back to the
 * device through persist. Edits are allowed only while stillValid holds and, on the server, while
 * no projection from this device is active.
 */
package com.soldarel.content.projector;

import com.soldarel.ItemAvailability;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PortableProjectorMenu extends AbstractContainerMenu {
    public final int lockedSlot;
    private final Player owner;
    private final ItemStack device;
    private final UUID token;
    /**
     * Keeps persist from writing while the constructor fills the container, so the first setItem
     * calls cannot overwrite the device with a half-loaded state.
     */
    private boolean loading = true;
    /**
     * Each change to the container writes the current rune and upgrades back to the device.
     */
    private final SimpleContainer contents = new SimpleContainer(3) {
        @Override public void setChanged() { super.setChanged(); persist(); }
    };

    public PortableProjectorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // On the client, the slot index arrives as a var int in the opening buffer.
        this(id, inventory, buffer.readVarInt());
    }

    public PortableProjectorMenu(int id, Inventory inventory, int slot) {
        super(ProjectorContent.PORTABLE_MENU.get(), id);
        owner = inventory.player;
        lockedSlot = slot;
        // An out-of-range slot gives an empty device, and stillValid then fails, so nothing can be
        // edited.
        device = slot >= 0 && slot < inventory.getContainerSize() ? inventory.getItem(slot) : ItemStack.EMPTY;
        // The token read at open is compared in stillValid on the server, so a device whose token
        // changes makes the menu invalid.
        token = PortableProjectorData.token(device);
        contents.setItem(0, PortableProjectorData.rune(device, owner.registryAccess()));
        List<ItemStack> installed = PortableProjectorData.upgrades(device, owner.registryAccess());
        for (int i = 0; i < installed.size(); i++) contents.setItem(i + 1, installed.get(i));
        addSlot(new Slot(contents, 0, 80, 35) {
            @Override public boolean mayPlace(ItemStack stack) {
                // A rune is accepted only if it is filled, carries entity data, and fits the
                // device alongside both current upgrades.
                return editable() && RuneData.isFilled(stack) && !RuneData.entityData(stack).isEmpty()
                        && ItemAvailability.canObtain(stack.getItem())
                        && PortableProjectorData.canWrite(device, stack, List.of(contents.getItem(1), contents.getItem(2)), owner.registryAccess());
            }
            @Override public boolean mayPickup(Player player) { return editable(); }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int i = 0; i < 2; i++) {
            int contentSlot = i + 1;
            addSlot(new Slot(contents, contentSlot, 62 + i * 36, 65) {
                // The menu index of an upgrade slot equals its container slot (1 or 2).
                @Override public boolean mayPlace(ItemStack stack) {
                    // The same upgrade item is refused if it is already in the other slot.
                    // canWrite is checked with the candidate put in this slot; for menu index 2
                    // the list is (contents slot 1, stack).
                    return editable() && stack.getItem() instanceof ProjectorUpgradeItem && ItemAvailability.canObtain(stack.getItem())
                            && !contents.getItem(index == 1 ? 2 : 1).is(stack.getItem())
                            && PortableProjectorData.canWrite(device, contents.getItem(0), List.of(index == 1 ? stack : contents.getItem(1), index == 2 ? stack : contents.getItem(2)), owner.registryAccess());
                }
                @Override public boolean mayPickup(Player player) { return editable(); }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        // Main inventory slots 9 to 35 become menu indexes 3 to 29, and hotbar slots 0 to 8 become
        // indexes 30 to 38.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 113 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 171));
        loading = false;
    }

    private boolean editable() {
        // On the client a valid menu is always editable. The server also refuses edits while a
        // projection from this device is active.
        return stillValid(owner) && (owner.level().isClientSide || (owner instanceof ServerPlayer player && !PortableProjectionManager.active(player, device)));
    }

    private void persist() {
        // Writes happen only on the server, after loading, and while the menu is still valid.
        if (loading || owner == null || owner.level().isClientSide || !stillValid(owner)) return;
        PortableProjectorData.write(device, contents.getItem(0), List.of(contents.getItem(1), contents.getItem(2)), owner.registryAccess());
        owner.getInventory().setChanged();
    }

    @Override public boolean stillValid(Player player) {
        return player == owner && player.isAlive() && !player.isSpectator() && lockedSlot >= 0
                && lockedSlot < player.getInventory().getContainerSize()
                && player.getInventory().getItem(lockedSlot).is(ProjectorContent.PORTABLE.get())
                && (player.level().isClientSide || (player.getInventory().getItem(lockedSlot) == device && Objects.equals(token, PortableProjectorData.token(device))));
    }

    private boolean deviceSlot(int index) {
        // Only player inventory slots (index 3 and up) can hold the device, so only the menu slot
        // backed by lockedSlot matches.
        return index >= 3 && index < slots.size() && slots.get(index).container == owner.getInventory() && slots.get(index).getContainerSlot() == lockedSlot;
    }

    @Override public void clicked(int slotIndex, int button, ClickType type, Player player) {
        if (!stillValid(player) || deviceSlot(slotIndex)) return;
        // For SWAP, button is the hotbar number or 40 for the offhand. This blocks a number key
        // from swapping the device out of its slot.
        if (type == ClickType.SWAP && (button == lockedSlot || (button == 40 && lockedSlot == 40))) return;
        // Pickup-all is blocked while a projector is carried.
        if (type == ClickType.PICKUP_ALL && getCarried().is(ProjectorContent.PORTABLE.get())) return;
        super.clicked(slotIndex, button, type, player);
        persist();
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size() || deviceSlot(index)) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = source.getItem(), original = stack.copy();
        boolean moved;
        // Items leaving the device slots go to the player inventory, and with reverse set the
        // hotbar is tried first.
        if (index < 3) moved = moveItemStackTo(stack, 3, slots.size(), true);
        else if (RuneData.isFilled(stack) && slots.get(0).mayPlace(stack)) moved = moveItemStackTo(stack, 0, 1, false);
        else if (stack.getItem() instanceof ProjectorUpgradeItem) {
            moved = false;
            // Upgrade slot 1 is tried before slot 2, and the loop stops at the first slot that
            // takes the item.
            for (int i = 1; i <= 2 && !moved; i++) if (slots.get(i).mayPlace(stack)) moved = moveItemStackTo(stack, i, i + 1, false);
        } else moved = false;
        if (!moved) return ItemStack.EMPTY;
        // An empty source is cleared through setByPlayer; otherwise marking it changed lets a
        // container-backed slot persist.
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY); else source.setChanged();
        source.onTake(player, stack);
        persist();
        return original;
    }

    @Override public boolean clickMenuButton(Player player, int id) {
        if (id != 0 || !(player instanceof ServerPlayer server) || !stillValid(player)) return false;
        // Button id 0 cancels this device's active projection, which makes the slots editable
        // again on the server.
        PortableProjectionManager.cancel(server, device);
        broadcastChanges();
        return true;
    }

    /**
     * Writes a final time before the menu closes.
     */
    @Override public void removed(Player player) { persist(); super.removed(player); }
}

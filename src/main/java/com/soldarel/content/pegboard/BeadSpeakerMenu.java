/*
 * Provides the container menu for editing a Bead Speaker item held in a given inventory slot.
 * Items cannot be placed into or taken from the five ghost slots that show artwork. Clicks only
 * select a slot and copy a canonical form of an item into it, so no items ever move. save and
 * toggle run on the server. Each one validates its input, writes through BeadSpeakerData onto the
 * same stack the menu was opened with, sets a response code and calls sync, which sends the names,
 * enabled flag and response to the client in a payload.
 */
package com.soldarel.content.pegboard;

import com.soldarel.network.BeadSpeakerPayloads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-authoritative edit GUI for a Bead Speaker stack. */
public final class BeadSpeakerMenu extends AbstractContainerMenu {
    public final Player player;
    private final int speakerSlot;
    private final ItemStack speaker;
    /**
     * These are display-only copies of each entry's artwork, and edits here are not stored until
     * save runs.
     */
    private final SimpleContainer ghosts = new SimpleContainer(5);
    /**
     * Holds the selected ghost index, which reaches the client through addDataSlot. A standalone
     * slot starts at 0.
     */
    private final DataSlot selected = DataSlot.standalone();
    public String[] names = {"", "", "", "", ""};
    public boolean enabled;
    /**
     * Result code sent to the client: 1 saved, 2 invalid token, 3 duplicate token, 4 nothing to
     * enable, 5 enabled, 6 disabled.
     */
    public int response;
    public int revision;

    public BeadSpeakerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, buf.readVarInt());
    }

    public BeadSpeakerMenu(int id, Inventory inventory, int speakerSlot) {
        super(PegboardContent.SPEAKER_MENU.get(), id);
        this.player = inventory.player;
        this.speakerSlot = speakerSlot;
        // An out-of-range slot yields an empty stack, and stillValid then fails for that menu.
        this.speaker = speakerSlot >= 0 && speakerSlot < inventory.getContainerSize() ? inventory.getItem(speakerSlot) : ItemStack.EMPTY;
        var entries = BeadSpeakerData.entries(speaker);
        this.enabled = BeadSpeakerData.enabled(speaker);
        for (int i = 0; i < 5; i++) {
            ghosts.setItem(i, entries.get(i).artwork());
            names[i] = entries.get(i).token();
            addSlot(new Slot(ghosts, i, 26 + i * 36, 27) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player ignored) { return false; }
            });
        }
        // Menu slots 5 to 31 map to inventory 9 to 35, so menu 5 is inventory 9. Menu slots 32 to
        // 40 map to hotbar 0 to 8.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 26 + x * 18, 139 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 26 + x * 18, 197));
        addDataSlot(selected);
    }

    public int selected() { return selected.get(); }

    /**
     * On the server, the speaker slot must still hold the very same stack object, so moving or
     * replacing the speaker makes the menu invalid.
     */
    @Override public boolean stillValid(Player candidate) {
        return candidate == player && candidate.isAlive() && !candidate.isSpectator() && speakerSlot >= 0
                && speakerSlot < candidate.getInventory().getContainerSize()
                && candidate.getInventory().getItem(speakerSlot).is(PegboardContent.SPEAKER.get())
                && (candidate.level().isClientSide || candidate.getInventory().getItem(speakerSlot) == speaker);
    }

    @Override public ItemStack quickMoveStack(Player ignored, int index) { return ItemStack.EMPTY; }

    @Override public void clicked(int slotIndex, int button, ClickType type, Player clicker) {
        if (!stillValid(clicker) || slotIndex < 0 || slotIndex >= slots.size()) return;
        if (type != ClickType.PICKUP && type != ClickType.QUICK_MOVE) return;
        // The right button clears the ghost slot, and the left button with a carried item copies
        // its canonical form there. Either way, the clicked slot becomes selected.
        if (slotIndex < 5) {
            selected.set(slotIndex);
            if (button == 1) ghosts.setItem(slotIndex, ItemStack.EMPTY);
            else if (!getCarried().isEmpty()) {
                ItemStack copy = BeadSpeakerData.canonical(getCarried());
                if (!copy.isEmpty()) ghosts.setItem(slotIndex, copy);
            }
        } else {
            // Clicking an inventory slot leaves the item in place and copies it into the selected
            // ghost slot. An item whose canonical copy is empty changes nothing.
            ItemStack copy = BeadSpeakerData.canonical(getSlot(slotIndex).getItem());
            if (!copy.isEmpty()) ghosts.setItem(selected(), copy);
        }
        broadcastChanges();
    }

    public void save(List<String> wireNames) {
        if (!(player instanceof ServerPlayer) || !stillValid(player) || wireNames.size() != 5) return;
        ArrayList<BeadSpeakerData.Entry> entries = new ArrayList<>();
        HashSet<String> used = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            ItemStack art = BeadSpeakerData.canonical(ghosts.getItem(i));
            String token = wireNames.get(i);
            // Empty artwork forces an empty token, so blank entries skip the token checks and
            // duplicate tracking. The first bad name aborts without writing anything.
            if (art.isEmpty()) token = "";
            else if (!BeadSpeakerData.validToken(token)) { response = 2; sync(); return; }
            else if (!used.add(token)) { response = 3; sync(); return; }
            entries.add(new BeadSpeakerData.Entry(token, art));
        }
        BeadSpeakerData.write(speaker, entries, enabled);
        for (int i = 0; i < 5; i++) names[i] = entries.get(i).token();
        response = 1;
        sync();
        player.getInventory().setChanged();
    }

    public void toggle() {
        if (!(player instanceof ServerPlayer) || !stillValid(player)) return;
        List<BeadSpeakerData.Entry> stored = BeadSpeakerData.entries(speaker);
        // Enabling needs at least one stored entry with artwork and a valid token, while disabling
        // goes through regardless.
        if (!enabled && stored.stream().noneMatch(entry -> !entry.artwork().isEmpty() && BeadSpeakerData.validToken(entry.token()))) {
            response = 4;
            sync();
            return;
        }
        enabled = !enabled;
        // This writes the stored entries, not the ghost slots, so unsaved edits in the menu are
        // not persisted by toggling.
        BeadSpeakerData.write(speaker, stored, enabled);
        response = enabled ? 5 : 6;
        sync();
        player.getInventory().setChanged();
    }

    public void sync() {
        if (player instanceof ServerPlayer serverPlayer) PacketDistributor.sendToPlayer(serverPlayer,
                new BeadSpeakerPayloads.State(this.containerId, List.of(names), enabled, response));
        broadcastChanges();
    }
}

/*
 * Edits the bead speaker item in one player inventory slot through five display-only slots and the
 * player's inventory. Clicks copy canonical artwork into the selected display slot and never move
 * a real item. save and toggle check the entries and the enabled flag and write them into the
 * speaker stack. Each then records a response code and calls sync, which sends the names, the flag
 * and the code to the client. The selected index reaches the client as a data slot.
 */
package com.soldarel.content.pegboard;

import com.soldarel.network.BeadSpeakerPayloads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BeadSpeakerMenu extends AbstractContainerMenu {
    public final Player player;
    private final int speakerSlot;
    /**
     * Captured once when the menu opens; on the server, stillValid compares against this exact
     * stack object, so moving or replacing the speaker closes the menu.
     */
    private final ItemStack speaker;
    private final SimpleContainer ghosts = new SimpleContainer(BeadSpeakerData.SLOTS);
    private final DataSlot selected = DataSlot.standalone();
    public String[] names = {"", "", "", "", ""};
    public boolean enabled; public int response, revision;

    /**
     * Client-side constructor: the server sends the speaker's inventory slot index as a var-int.
     */
    public BeadSpeakerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) { this(id, inventory, buffer.readVarInt()); }
    public BeadSpeakerMenu(int id, Inventory inventory, int slot) {
        super(PegboardContent.SPEAKER_MENU.get(), id); this.player = inventory.player; this.speakerSlot = slot;
        // An out-of-range index leaves the speaker empty, and stillValid then rejects the menu.
        this.speaker = slot >= 0 && slot < inventory.getContainerSize() ? inventory.getItem(slot) : ItemStack.EMPTY;
        List<BeadSpeakerData.Entry> entries = BeadSpeakerData.entries(speaker); enabled = BeadSpeakerData.enabled(speaker);
        // Ghost slots only display artwork copies; they never hold real items.
        for (int i = 0; i < BeadSpeakerData.SLOTS; i++) { ghosts.setItem(i, entries.get(i).artwork()); names[i] = entries.get(i).token(); addSlot(new Slot(ghosts, i, 26 + i * 36, 27) { @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player player) { return false; } }); }
        // Menu indices 0 to 4 are the display slots, 5 to 31 the main inventory (container slots 9
        // to 35), and 32 to 40 the hotbar.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 26 + col * 18, 139 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 26 + col * 18, 197));
        addDataSlot(selected);
    }

    public int selected() { return selected.get(); }
    @Override public boolean stillValid(Player p) { return p == player && p.isAlive() && !p.isSpectator() && speakerSlot >= 0 && speakerSlot < p.getInventory().getContainerSize() && p.getInventory().getItem(speakerSlot).is(PegboardContent.SPEAKER.get()) && (p.level().isClientSide || p.getInventory().getItem(speakerSlot) == speaker); }

    @Override
    public void clicked(int slot, int button, ClickType type, Player p) {
        // Only plain clicks and shift-clicks are handled, and super.clicked is never called, so no
        // stack is ever moved.
        if (!stillValid(p) || slot < 0 || slot >= slots.size() || type != ClickType.PICKUP && type != ClickType.QUICK_MOVE) return;
        // Clicking an inventory slot instead copies that slot's artwork into whichever display
        // slot was selected last; non-artwork items change nothing.
        if (slot < BeadSpeakerData.SLOTS) {
            selected.set(slot);
            // Button 1 clears the slot; otherwise a carried item that canonicalizes to artwork is
            // copied in, and any other carried item leaves the slot as it was.
            if (button == 1) ghosts.setItem(slot, ItemStack.EMPTY);
            else if (!getCarried().isEmpty()) { ItemStack copy = BeadSpeakerData.canonical(getCarried()); if (!copy.isEmpty()) ghosts.setItem(slot, copy); }
        } else { ItemStack copy = BeadSpeakerData.canonical(getSlot(slot).getItem()); if (!copy.isEmpty()) ghosts.setItem(selected(), copy); }
        broadcastChanges();
    }

    public void save(List<String> tokens) {
        // Only the server writes, and the client must send exactly five tokens.
        if (!(player instanceof ServerPlayer) || !stillValid(player) || tokens.size() != BeadSpeakerData.SLOTS) return;
        ArrayList<BeadSpeakerData.Entry> entries = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < BeadSpeakerData.SLOTS; i++) {
            ItemStack artwork = BeadSpeakerData.canonical(ghosts.getItem(i)); String token = tokens.get(i);
            // A slot with no artwork always stores an empty token, whatever was typed. An invalid
            // token sets response 2 and a repeated one sets 3; both stop before anything is
            // written, so "[a]" typed for two filled slots fails on the second.
            if (artwork.isEmpty()) token = "";
            else if (!BeadSpeakerData.validToken(token)) { response = 2; sync(); return; }
            else if (!seen.add(token)) { response = 3; sync(); return; }
            entries.add(new BeadSpeakerData.Entry(token, artwork));
        }
        // The enabled flag is written back unchanged; only toggle changes it.
        BeadSpeakerData.write(speaker, entries, enabled);
        for (int i = 0; i < BeadSpeakerData.SLOTS; i++) names[i] = entries.get(i).token();
        response = 1; sync(); player.getInventory().setChanged();
    }

    public void toggle() {
        if (!(player instanceof ServerPlayer) || !stillValid(player)) return;
        List<BeadSpeakerData.Entry> saved = BeadSpeakerData.entries(speaker);
        // Enabling needs at least one saved entry with artwork and a valid token; unsaved
        // display-slot edits are not looked at. A refusal sets response 4; success sets 5 when
        // enabled and 6 when disabled.
        if (!enabled && saved.stream().noneMatch(e -> !e.artwork().isEmpty() && BeadSpeakerData.validToken(e.token()))) { response = 4; sync(); return; }
        enabled = !enabled; BeadSpeakerData.write(speaker, saved, enabled); response = enabled ? 5 : 6; sync(); player.getInventory().setChanged();
    }

    public void sync() {
        // The payload is tagged with this menu's container id; broadcastChanges then pushes slot
        // and data-slot changes.
        if (player instanceof ServerPlayer server) PacketDistributor.sendToPlayer(server, new BeadSpeakerPayloads.State(containerId, List.of(names), enabled, response));
        broadcastChanges();
    }

    /**
     * Shift-clicks are handled in clicked, so this transfers nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}

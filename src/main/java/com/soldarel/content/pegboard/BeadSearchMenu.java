/*
 * A slotless menu bound to the hand that holds the search tool. It syncs a single response code to
 * the client. search runs on the server: it looks up a colour code in the palette and gives a bag
 * of that colour when obtainable. Otherwise it sets a response code and shows a matching message.
 * broadcastChanges then pushes the new code to the client.
 */
package com.soldarel.content.pegboard;

import com.soldarel.ItemAvailability;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/** The handheld bag query screen; it stays valid only while the search tool is held in the same hand. */
public final class BeadSearchMenu extends AbstractContainerMenu {
    public final Player player;
    private final InteractionHand hand;
    /**
     * Holds the value reported by response(); registered in the constructor so it reaches the
     * client.
     */
    private final DataSlot response = DataSlot.standalone();
    /**
     * Game time before which further requests are ignored; it is kept per menu instance.
     */
    private long nextRequest;

    public BeadSearchMenu(final int id, final Inventory inventory, final RegistryFriendlyByteBuf buffer) {
        // The client-side constructor reads the hand from the buffer, so opening the menu must
        // write that hand.
        this(id, inventory, buffer.readEnum(InteractionHand.class));
    }

    public BeadSearchMenu(final int id, final Inventory inventory, final InteractionHand hand) {
        super(PegboardContent.SEARCH_MENU.get(), id);
        player = inventory.player;
        this.hand = hand;
        addDataSlot(response);
    }

    /** 0 = idle, 1 = invalid colour, 2 = bag given, 3 = bag cannot be obtained. */
    public int response() {
        return response.get();
    }

    public void search(final String code) {
        // Ignored on the client instance, and also once the tool has left the bound hand.
        if (!(player instanceof ServerPlayer) || !stillValid(player)) return;
        final long now = player.level().getGameTime();
        // For example, a request at tick 100 sets 105, so requests at ticks 101 to 104 are
        // dropped.
        if (now < nextRequest) return; // At most one request every 5 ticks.
        nextRequest = now + 5L;
        final int color = BeadPalette.find(code);
        // A negative index means the code matched no palette colour.
        if (color < 0) {
            response.set(1);
            player.displayClientMessage(Component.translatable("message.soldarel.bead_search.invalid"), true);
        } else {
            final ItemStack bag = PegboardItem.bag(color, 160);
            // Availability is checked before giving, so a bag that cannot be obtained is never
            // handed out.
            if (!ItemAvailability.canObtain(bag)) {
                response.set(3);
                player.displayClientMessage(Component.translatable("message.soldarel.bead_search.disabled"), true);
                // This early return skips the broadcast at the end, so it sends its own.
                broadcastChanges();
                return;
            }
            response.set(2);
            PegboardTableBlockEntity.give(player, bag);
            player.displayClientMessage(Component.translatable(
                    "message.soldarel.bead_search.success", BeadPalette.code(color)), true);
        }
        broadcastChanges();
    }

    @Override
    public boolean stillValid(final Player player) {
        // Closes the menu when the player dies, becomes a spectator, or no longer holds the tool
        // in the bound hand.
        return player.isAlive() && !player.isSpectator()
                && player.getItemInHand(hand).is(PegboardContent.SEARCH.get());
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY; // This menu exposes no inventory slots.
    }
}

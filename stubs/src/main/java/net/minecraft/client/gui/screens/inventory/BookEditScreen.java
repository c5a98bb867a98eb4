// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Edits a writable book held in a hand. */
public class BookEditScreen extends Screen {
    private final Player owner;
    private final ItemStack book;
    private final InteractionHand hand;

    public BookEditScreen(Player owner, ItemStack book, InteractionHand hand) {
        super(Component.empty());
        this.owner = owner;
        this.book = book;
        this.hand = hand;
    }
}

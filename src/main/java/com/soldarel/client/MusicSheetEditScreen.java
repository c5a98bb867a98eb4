package com.soldarel.client;

import com.soldarel.content.MusicSheetItem;

import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

/**
 * The book editor for an unsigned music sheet. Saving and signing go through the vanilla book packet,
 * which {@code ServerGamePacketListenerImplMixin} turns into {@link MusicSheetItem#savePages}/{@code sign}.
 */
public class MusicSheetEditScreen extends BookEditScreen {
    /**
     * withPages runs before the superclass reads the stack, so the editor opens with the sheet's
     * pages.
     */
    public MusicSheetEditScreen(LocalPlayer player, ItemStack stack, InteractionHand hand) {
        super(player, withPages(stack), hand);
    }

    // A sheet keeps its pages in custom data; hand them to the editor when the book component is missing.
    private static ItemStack withPages(ItemStack stack) {
        // The stack is changed in place. An existing book component is kept as it is and not
        // replaced from custom data.
        if (!stack.has(DataComponents.WRITABLE_BOOK_CONTENT)) {
            // Pages enter unfiltered.
            stack.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(
                    MusicSheetItem.pages(stack).stream().map(Filterable::passThrough).toList()));
        }
        return stack;
    }
}

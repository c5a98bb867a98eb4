// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;

/** Shows the pages of a book. */
public class BookViewScreen extends Screen {
    private BookAccess bookAccess;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.empty());
        this.bookAccess = bookAccess;
    }

    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }

        /** The pages of a written or writable book, or null for another item. */
        public static BookAccess fromItem(ItemStack stack) {
            WrittenBookContent written = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (written != null) {
                return new BookAccess(written.pages().stream().map(Filterable::raw).toList());
            }
            WritableBookContent writable = stack.get(DataComponents.WRITABLE_BOOK_CONTENT);
            if (writable != null) {
                return new BookAccess(writable.pages().stream().map(page -> (Component) Component.literal(page.raw())).toList());
            }
            return null;
        }
    }
}

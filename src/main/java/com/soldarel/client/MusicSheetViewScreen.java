package com.soldarel.client;

import net.minecraft.client.gui.screens.inventory.BookViewScreen;

/** Reads a signed music sheet page by page, as a written book. */
public class MusicSheetViewScreen extends BookViewScreen {
    /**
     * Pages come from the given access; display is the vanilla book's.
     */
    public MusicSheetViewScreen(BookViewScreen.BookAccess access) {
        super(access);
    }
}

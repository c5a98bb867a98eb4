/*
 * Drives the bead search tool from start to finish. Using the item opens a BeadSearchMenu, and a
 * Search payload is passed through its registered codec and handler to ask for a palette code. The
 * test checks the menu's response value and the bag put into the player's inventory. It also
 * checks the code table itself: each colour round-trips through code and find, and the 24 legacy
 * slots map into the palette.
 */
package com.soldarel.content.pegboard;

import static com.soldarel.content.pegboard.PegboardTableTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.ItemAvailability;
import com.soldarel.TestBoot;
import com.soldarel.network.PegboardPayloads;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

class BeadSearchTest {
    private final ServerPlayer player = TestBoot.player(TestBoot.area());

    /**
     * Puts the tool in the main hand, uses it, then sends the code for the menu that opened. It
     * returns that menu so the test can read its response.
     */
    private BeadSearchMenu search(String code) {
        ItemStack tool = new ItemStack(PegboardContent.SEARCH.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        tool.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        BeadSearchMenu menu = assertInstanceOf(BeadSearchMenu.class, player.containerMenu);
        receive(player, new PegboardPayloads.Search(menu.containerId, code));
        return menu;
    }

    private ItemStack bag() {
        return player.getInventory().items.stream().filter(stack -> stack.is(PegboardContent.BAG.get())).findFirst().orElse(ItemStack.EMPTY);
    }

    @Test
    void aColourCodeGetsA160BeadBagOfThatColour() {
        // The code is sent padded with spaces and in lower case, yet it still finds colour B5.
        assertEquals(2, search(" b5 ").response());
        assertEquals("B5", BeadPalette.code(PegboardItem.color(bag())));
        assertEquals(160, PegboardItem.beadCount(bag()));
    }

    @Test
    void unknownCodesAndSwitchedOffBagsGetNothing() {
        assertEquals(1, search("B99").response());
        // The config value lives outside this test, so it is switched back on in finally even when
        // the assertion fails.
        ModConfigSpec.BooleanValue bags = ItemAvailability.ITEMS.get(PegboardContent.BAG.getId());
        bags.set(false);
        try {
            assertEquals(3, search("A1").response());
        } finally {
            bags.set(true);
        }
        // Neither refused search left a bag in the inventory.
        assertTrue(bag().isEmpty());
    }

    @Test
    void everyColourHasItsOwnCodeAndOldSlotsMapIntoThePalette() {
        assertEquals(291, BeadPalette.CODES.length, "the villager trades and bag colours roll among 291 colours");
        for (int color = 0; color < BeadPalette.CODES.length; color++) {
            // find is given each code in lower case, so this also covers case-insensitive lookup.
            assertEquals(color, BeadPalette.find(BeadPalette.code(color).toLowerCase()));
        }
        assertEquals(-1, BeadPalette.find("Q9"));
        assertEquals("?", BeadPalette.code(-1));
        // Legacy slots 0 to 23 each map to a valid palette colour, while slot 24 falls outside and
        // maps to -1.
        for (int slot = 0; slot < 24; slot++) {
            assertTrue(BeadPalette.valid(BeadPalette.legacyColor(slot)));
        }
        assertEquals(-1, BeadPalette.legacyColor(24));
    }
}

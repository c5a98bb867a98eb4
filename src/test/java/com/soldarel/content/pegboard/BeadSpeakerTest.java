/*
 * Tests the bead speaker, a held item with a menu. In the menu the player picks an artwork into an
 * entry, names each entry's chat token and switches the speaker on. These changes arrive as Edit
 * payloads, and the newest State payload carries the response. When the speaker is on, a server
 * chat event swaps the token for a glyph code point, an Icons payload names that code point, and a
 * preview request is answered with the artwork's pixels. The helpers receive and sent are shared
 * with PegboardTableTest.
 */
package com.soldarel.content.pegboard;

import static com.soldarel.content.pegboard.PegboardTableTest.receive;
import static com.soldarel.content.pegboard.PegboardTableTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;
import com.soldarel.network.BeadSpeakerPayloads;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.Test;

class BeadSpeakerTest {
    private final ServerPlayer player = TestBoot.player(TestBoot.area());
    private final ItemStack speaker = new ItemStack(PegboardContent.SPEAKER.get());

    /** Opens the speaker held in the first hotbar slot, with an artwork of two beads in the second one picked for its first entry. */
    private BeadSpeakerMenu open() {
        player.getInventory().setItem(0, speaker);
        int[] pixels = new int[256];
        pixels[0] = 4;
        pixels[1] = 9;
        player.getInventory().setItem(1, PegboardItem.artwork(16, pixels));
        speaker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        BeadSpeakerMenu menu = assertInstanceOf(BeadSpeakerMenu.class, player.containerMenu);
        menu.clicked(33, 0, ClickType.PICKUP, player);
        return menu;
    }

    /**
     * Sends one Edit with the toggle flag and five token names, which is what every test passes,
     * and returns the response of the newest State payload sent back.
     */
    private int edit(BeadSpeakerMenu menu, boolean toggle, String... names) {
        receive(player, new BeadSpeakerPayloads.Edit(menu.containerId, toggle, List.of(names)));
        return sent(player, BeadSpeakerPayloads.State.class).getLast().response();
    }

    @Test
    void aSpeakerTokenInChatBecomesTheArtworksGlyph() {
        BeadSpeakerMenu menu = open();
        // The first edit sets a bracketed token, [cat], on the first entry; a second edit then
        // switches the speaker on.
        assertEquals(1, edit(menu, false, "[cat]", "", "", "", ""));
        assertEquals("[cat]", BeadSpeakerData.entries(speaker).getFirst().token());
        assertEquals(5, edit(menu, true, "", "", "", "", ""));
        assertTrue(BeadSpeakerData.enabled(speaker));

        // Posting the event on the NeoForge bus lets the mod's listener rewrite the message. "hi
        // [cat]!" becomes "hi ", one code point and "!", so the glyph is read at char index 3.
        ServerChatEvent chat = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, "hi [cat]!", Component.literal("hi [cat]!")));
        String shown = chat.getMessage().getString();
        int glyph = shown.codePointAt(3);
        assertEquals("hi " + Character.toString(glyph) + "!", shown);
        assertEquals(glyph, sent(player, BeadSpeakerPayloads.Icons.class).getLast().icons().getFirst().codepoint());
        // The preview for that code point is expected to be 3 wide, with the second bead's value 9
        // at index 1.
        receive(player, new BeadSpeakerPayloads.PreviewRequest(glyph));
        BeadSpeakerPayloads.Preview preview = sent(player, BeadSpeakerPayloads.Preview.class).getLast();
        assertEquals(3, preview.width());
        assertEquals(9, preview.pixels()[1]);
    }

    @Test
    void badOrRepeatedTokensAndAnEmptySpeakerAreRefused() {
        BeadSpeakerMenu menu = open();
        // Switching the speaker on before any token is set gives 4, and a token without brackets
        // gives 2.
        assertEquals(4, edit(menu, true, "", "", "", "", ""));
        assertEquals(2, edit(menu, false, "cat", "", "", "", ""));
        menu.clicked(1, 0, ClickType.PICKUP, player);
        menu.clicked(33, 0, ClickType.PICKUP, player);
        // The same token on two entries gives 3, and the first entry's token stays empty, so
        // nothing from the refused edit is stored.
        assertEquals(3, edit(menu, false, "[a]", "[a]", "", "", ""));
        assertTrue(BeadSpeakerData.entries(speaker).getFirst().token().isEmpty());
    }
}

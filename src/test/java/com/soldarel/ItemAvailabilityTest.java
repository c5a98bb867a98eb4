/*
 * Checks two effects of a disabled item switch besides obtaining: a line added to the item's
 * tooltip, and the item left out of the creative tab and its search. Each test turns off the chalk
 * box switch, and enableAgain turns it back on after each test so the shared config returns to its
 * default.
 */
package com.soldarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemAvailabilityTest {
    /**
     * Creating the test instance boots the mod and takes the player it provides.
     */
    private final ServerPlayer player = TestBoot.mod().player;
    /**
     * Switch keyed by the chalk box's id; only this one item's switch is changed here.
     */
    private final ModConfigSpec.BooleanValue chalk = ItemAvailability.ITEMS.get(Soldarel.id("chalk_box"));

    @AfterEach
    void enableAgain() {
        chalk.set(true);
    }

    private List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Posts a real tooltip event with an empty line list, so the lines are whatever handlers
        // on the game bus add. Each line is compared as the string it renders to, here the
        // translation key.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines, () -> false, () -> player.registryAccess()));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void disabledItemsSayItInTheirTooltip() {
        ItemStack box = new ItemStack(Soldarel.CHALK_BOX.get());
        // While the switch is on, no handler adds a line.
        assertTrue(tooltip(box).isEmpty());
        chalk.set(false);
        assertTrue(ItemAvailability.hasDisabledItems());
        assertEquals(List.of("message.soldarel.item_disabled"), tooltip(box));
        assertTrue(tooltip(new ItemStack(Items.BREAD)).isEmpty(), "items without a switch are always obtainable");
    }

    @Test
    void creativeTabsAndSearchLeaveOutDisabledItems() {
        chalk.set(false);
        // The event is built for the mod's own tab. Every stack is accepted into both the tab and
        // search lists, and then the mod bus gets the event so its handler can remove disabled
        // entries.
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(Soldarel.SOLDAREL_TAB.get(), Soldarel.SOLDAREL_TAB.getKey());
        for (ItemStack stack : List.of(new ItemStack(Soldarel.CHALK_BOX.get()), new ItemStack(Soldarel.CHALK.get()), new ItemStack(Items.BREAD))) {
            event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        TestBoot.mod().modBus.post(event);
        assertFalse(event.getParentEntries().stream().anyMatch(stack -> stack.is(Soldarel.CHALK_BOX.get())));
        assertFalse(event.getSearchEntries().stream().anyMatch(stack -> stack.is(Soldarel.CHALK_BOX.get())));
        // Chalk has its own switch, which stays on, so only the chalk box leaves the lists.
        assertTrue(event.getParentEntries().stream().anyMatch(stack -> stack.is(Soldarel.CHALK.get())));
        assertTrue(event.getSearchEntries().stream().anyMatch(stack -> stack.is(Items.BREAD)));
    }
}

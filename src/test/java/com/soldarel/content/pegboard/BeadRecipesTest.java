/*
 * Checks the pegboard crafting and smithing recipes by filling real CraftingMenu and SmithingMenu
 * instances and reading the result slot that each menu computes. The tests cover merging two empty
 * bead boxes into a box plus, copying a coloured bead bag with a mystery bag that takes wear,
 * hanging an artwork on gear with a chain, and taking the artwork off again with shears. The
 * helpers crafting and put hide the slot layouts, so each test only lists its input stacks.
 */
package com.soldarel.content.pegboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BeadRecipesTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);

    /**
     * Opens a crafting table menu bound to the test level and area, with the two stacks in the
     * first two grid cells.
     */
    private CraftingMenu crafting(ItemStack first, ItemStack second) {
        CraftingMenu menu = new CraftingMenu(1, player.getInventory(), ContainerLevelAccess.create(level, pos));
        return put(menu, first, second);
    }

    /**
     * Fills consecutive slots with the given stacks. A CraftingMenu's slot 0 is its result, so its
     * grid starts at slot 1. The smithing menu's template, base and addition are slots 0 to 2, and
     * its result is slot 3.
     */
    private static <M extends AbstractContainerMenu> M put(M menu, ItemStack... stacks) {
        for (int i = 0; i < stacks.length; i++) {
            menu.getSlot(menu instanceof CraftingMenu ? i + 1 : i).set(stacks[i]);
        }
        return menu;
    }

    /**
     * Builds a 16 by 16 artwork with two beads side by side in row 1, at indexes 17 = 1 * 16 + 1
     * and 18, with pixel values 30 and 31.
     */
    private static ItemStack artwork() {
        int[] pixels = new int[256];
        pixels[17] = 30;
        pixels[18] = 31;
        return PegboardItem.artwork(16, pixels);
    }

    @Test
    void twoEmptyBeadBoxesMakeABoxPlusButFilledOnesDoNot() {
        CraftingMenu menu = crafting(new ItemStack(PegboardContent.BOX.get()), new ItemStack(PegboardContent.BOX.get()));
        assertTrue(menu.getSlot(0).getItem().is(PegboardContent.BOX_PLUS.get()));
        // Grid slot 2 is swapped for a box whose first slot holds 3 beads of colour 12, with the
        // unused slots set to -1. The result must then clear, so only empty boxes combine.
        int[] colors = new int[24];
        Arrays.fill(colors, -1);
        colors[0] = 12;
        int[] counts = new int[24];
        counts[0] = 3;
        menu.getSlot(2).set(PegboardItem.box(new PegboardCanvas.BoxContents(colors, counts)));
        assertTrue(menu.getSlot(0).getItem().isEmpty());
    }

    @Test
    void aMysteryBagCopiesABeadBagAndWearsOneUse() {
        // A bag of colour 12 with 30 beads yields two bags of the same colour and count.
        CraftingMenu menu = crafting(PegboardItem.bag(12, 30), new ItemStack(PegboardContent.MYSTERY_BAG.get()));
        ItemStack result = menu.getSlot(0).getItem();
        assertEquals(2, result.getCount());
        assertEquals(12, PegboardItem.color(result));
        assertEquals(30, PegboardItem.beadCount(result));
        // Taking the result through onTake is what uses up the ingredients. The bag's slot
        // empties, while the mystery bag stays behind with one point of damage.
        menu.getSlot(0).onTake(player, result);
        assertTrue(menu.getSlot(1).getItem().isEmpty());
        assertEquals(1, menu.getSlot(2).getItem().getDamageValue());
        // A bag with no colour has nothing to copy, so no result appears.
        assertTrue(crafting(new ItemStack(PegboardContent.BAG.get()), new ItemStack(PegboardContent.MYSTERY_BAG.get()))
                .getSlot(0).getItem().isEmpty(), "an uncoloured bag is not copied");
    }

    @Test
    void aChainHangsAnArtworkOnGearAndShearsTakeItOffAgain() {
        ItemStack artwork = artwork();
        // The chain template, iron sword base and artwork addition produce the sword itself,
        // carrying the decoration. The decoration records chain as its Connector and starts in the
        // item's default pose.
        SmithingMenu menu = put(new SmithingMenu(1, player.getInventory(), ContainerLevelAccess.create(level, pos)),
                new ItemStack(Items.CHAIN), new ItemStack(Items.IRON_SWORD), artwork);
        ItemStack decorated = menu.getSlot(3).getItem();
        assertTrue(decorated.is(Items.IRON_SWORD));
        assertTrue(BeadDecoration.has(decorated));
        assertEquals("chain", BeadDecoration.data(decorated).getString("Connector"));
        assertEquals(BeadDecoration.defaults(decorated), BeadDecoration.pose(decorated));

        // Shears as the template, the decorated sword as the base and an empty addition give back
        // the bare sword. The decorated copy still holds the artwork, and the artwork taken from
        // it must keep the original pixels.
        put(menu, new ItemStack(Items.SHEARS), decorated, ItemStack.EMPTY);
        ItemStack bare = menu.getSlot(3).getItem();
        assertTrue(bare.is(Items.IRON_SWORD));
        assertFalse(BeadDecoration.has(bare));
        ItemStack returned = BeadDecoration.artwork(decorated, level.registryAccess());
        assertArrayEquals(PegboardData.pixels(PegboardItem.data(artwork)), PegboardData.pixels(PegboardItem.data(returned)));

        put(menu, new ItemStack(Items.CHAIN), new ItemStack(Items.APPLE), artwork);
        // An apple is not gear, so the chain recipe gives no result.
        assertTrue(menu.getSlot(3).getItem().isEmpty(), "only gear takes a decoration");
    }
}

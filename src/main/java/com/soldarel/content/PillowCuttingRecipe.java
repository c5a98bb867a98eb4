/*
 * Implements a two-shape crafting recipe. Shears plus one of the sixteen wools crafts a pillow of
 * the matching color, and a pillow plus a brick or nether brick crafts a copy of that pillow with
 * a brick flag in its custom data. matches accepts a grid only when one pairing is present and
 * exactly two slots are filled. assemble tests the brick pairing first, and getRemainingItems
 * hands back the shears one point more worn. hasBrick reads the flag from any stack.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class PillowCuttingRecipe extends CustomRecipe {
    /**
     * Custom-data key of the boolean written by assemble and read by hasBrick.
     */
    public static final String BRICK_KEY = "SoldarelBrickPillow";

    public PillowCuttingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Requiring exactly two non-empty slots keeps the two shapes apart and rejects extras.
        // Shears, white wool and a stick give a count of 3, so neither branch matches.
        return findShearsSlot(input) >= 0 && findColor(input) != null && countNonEmptySlots(input) == 2
                || findPillowSlot(input) >= 0 && findBrickSlot(input) >= 0 && countNonEmptySlots(input) == 2;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // The brick shape is tried before the wool shape. Under the two-slot rule a grid can only
        // satisfy one of them.
        int pillowSlot = findPillowSlot(input);
        if (pillowSlot >= 0 && findBrickSlot(input) >= 0) {
            // The pillow is copied, so its existing components carry over, and the result is
            // always a single item.
            ItemStack result = input.getItem(pillowSlot).copyWithCount(1);
            CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putBoolean(BRICK_KEY, true));
            return result;
        }
        // Only the shears-and-wool shape reaches this point. findColor takes the first wool in
        // slot order.
        PillowBlock.PillowColor color = findColor(input);
        // A null color means no wool is present, so the empty stack is returned as "no result".
        if (color == null) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(Soldarel.PILLOW_ITEMS.get(color).get());
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Every slot defaults to empty, so the wool, pillow and brick are all consumed.
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int shearsSlot = findShearsSlot(input);
        if (shearsSlot >= 0) {
            // A one-item copy of the shears is used, so the original stack is left untouched while
            // the remainder is built.
            ItemStack shears = input.getItem(shearsSlot).copyWithCount(1);
            shears.setDamageValue(shears.getDamageValue() + 1);
            // Shears whose new damage reaches their maximum are left out, which leaves the slot
            // empty. With a maximum of 10, damage 9 becomes 10, and because 10 is not below 10 the
            // shears are used up.
            if (shears.getDamageValue() < shears.getMaxDamage()) {
                remaining.set(shearsSlot, shears);
            }
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Both shapes need two cells, so any grid of two or more cells qualifies. A 2x1 grid gives
        // 2 and passes, while a 1x1 grid gives 1 and fails.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return Soldarel.PILLOW_CUTTING_RECIPE.get();
    }

    /**
     * A missing component falls back to CustomData.EMPTY, which cannot contain the probe, so the
     * result is false. matchedBy only checks that the key is present as true and ignores other
     * keys.
     */
    public static boolean hasBrick(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag probe = new CompoundTag();
        probe.putBoolean(BRICK_KEY, true);
        return data.matchedBy(probe);
    }

    /**
     * Returns the first shears slot in grid order, or -1 if there are none. getRemainingItems
     * relies on the same index.
     */
    private static int findShearsSlot(CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            if (input.getItem(slot).is(Items.SHEARS)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Any item whose class is PillowItem counts, whatever its color. This returns the first such
     * slot, or -1.
     */
    private static int findPillowSlot(CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            if (input.getItem(slot).getItem() instanceof PillowItem) {
                return slot;
            }
        }
        return -1;
    }

    private static int findBrickSlot(CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            Item item = input.getItem(slot).getItem();
            if (item == Items.BRICK || item == Items.NETHER_BRICK) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Scans in slot order and returns the color of the first wool found, or null when there is
     * none.
     */
    private static PillowBlock.PillowColor findColor(CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            PillowBlock.PillowColor color = colorForWool(input.getItem(slot).getItem());
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    /**
     * Maps each of the sixteen wool items to its PillowColor. Any other item gives null, which
     * findColor skips.
     */
    private static PillowBlock.PillowColor colorForWool(Item item) {
        if (item == Items.WHITE_WOOL) {
            return PillowBlock.PillowColor.WHITE;
        }
        if (item == Items.ORANGE_WOOL) {
            return PillowBlock.PillowColor.ORANGE;
        }
        if (item == Items.MAGENTA_WOOL) {
            return PillowBlock.PillowColor.MAGENTA;
        }
        if (item == Items.LIGHT_BLUE_WOOL) {
            return PillowBlock.PillowColor.LIGHT_BLUE;
        }
        if (item == Items.YELLOW_WOOL) {
            return PillowBlock.PillowColor.YELLOW;
        }
        if (item == Items.LIME_WOOL) {
            return PillowBlock.PillowColor.LIME;
        }
        if (item == Items.PINK_WOOL) {
            return PillowBlock.PillowColor.PINK;
        }
        if (item == Items.GRAY_WOOL) {
            return PillowBlock.PillowColor.GRAY;
        }
        if (item == Items.LIGHT_GRAY_WOOL) {
            return PillowBlock.PillowColor.LIGHT_GRAY;
        }
        if (item == Items.CYAN_WOOL) {
            return PillowBlock.PillowColor.CYAN;
        }
        if (item == Items.PURPLE_WOOL) {
            return PillowBlock.PillowColor.PURPLE;
        }
        if (item == Items.BLUE_WOOL) {
            return PillowBlock.PillowColor.BLUE;
        }
        if (item == Items.BROWN_WOOL) {
            return PillowBlock.PillowColor.BROWN;
        }
        if (item == Items.GREEN_WOOL) {
            return PillowBlock.PillowColor.GREEN;
        }
        if (item == Items.RED_WOOL) {
            return PillowBlock.PillowColor.RED;
        }
        if (item == Items.BLACK_WOOL) {
            return PillowBlock.PillowColor.BLACK;
        }
        return null;
    }

    /**
     * Counts occupied slots regardless of item type. matches compares this count with 2.
     */
    private static int countNonEmptySlots(CraftingInput input) {
        int count = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            if (!input.getItem(slot).isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
